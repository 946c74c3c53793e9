package cz.zenrarex.justtalk.Api;

/**
 * A file part of an API request: the name it is sent under and its bytes.
 */
public class ApiFile {
    public final String name;
    public final byte[] data;

    public ApiFile(String name, byte[] data) {
        this.name = name;
        this.data = data;
    }
}

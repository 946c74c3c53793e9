/*
 * Builds a multipart/form-data POST over HttpURLConnection and returns the server's reply as text.
 * The constructor opens the connection and takes its output stream at once, so addPost and addFile
 * write their parts straight into the request body in the order they are called. finish then
 * writes the closing delimiter, closes the output, checks the status and decodes the reply with
 * the constructor's charset. Construct first, add any parts, and call finish last; after it the
 * output is closed and the connection disconnected. The static readToBytes helpers turn a file or
 * a Bitmap into the byte array an ApiFile carries.
 */
package cz.zenrarex.justtalk.Utils;

import android.graphics.Bitmap;

import cz.zenrarex.justtalk.Api.ApiFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;

/**
 * Posts string fields and file parts to one URL as multipart/form-data.
 */
public class MultipartUtility {

    /**
     * Multipart headers and part endings are separated by CRLF, not a bare newline.
     */
    private static final String LINE_END = "\r\n";

    /**
     * The same value goes into the Content-Type header and before each part, which is how the
     * server splits the body into fields.
     */
    private final String boundary = "----JustTalk" + System.currentTimeMillis();
    private final Charset charset;
    private final HttpURLConnection connection;
    private final OutputStream output;

    public MultipartUtility(String requestURL, String charset) throws IOException, URISyntaxException {
        // Charset.forName throws for an unknown or malformed name; the charset encodes every text
        // part and also decodes the reply.
        this.charset = Charset.forName(charset);
        // A malformed URL fails here with URISyntaxException; openConnection does not contact the
        // server yet.
        connection = (HttpURLConnection) new URI(requestURL).toURL().openConnection();
        // 10 seconds to connect and 30 seconds for each read before a SocketTimeoutException.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(30000);
        connection.setUseCaches(false);
        // Output must be enabled before getOutputStream, or the body cannot be written.
        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setRequestMethod("POST");
        // Request properties have to be set before the stream is taken below, because taking it
        // connects and headers can no longer change.
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        // This connects, so an unreachable server fails in the constructor with an IOException.
        output = connection.getOutputStream();
    }

    /**
     * For example addPost("page", "1") writes the boundary line, a Content-Disposition with
     * name="page", a text/plain header with the charset's canonical name, an empty line, then "1"
     * and CRLF.
     */
    public void addPost(String name, String value) throws IOException {
        write("--" + boundary + LINE_END
                + "Content-Disposition: form-data; name=\"" + name + "\"" + LINE_END
                + "Content-Type: text/plain; charset=" + charset.name() + LINE_END + LINE_END
                + value + LINE_END);
    }

    /**
     * The filename comes from the ApiFile; the content type is the generic binary one whatever the
     * data is.
     */
    public void addFile(String name, ApiFile file) throws IOException {
        write("--" + boundary + LINE_END
                + "Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + file.name + "\"" + LINE_END
                + "Content-Type: application/octet-stream" + LINE_END + LINE_END);
        // The bytes go out unchanged, without passing through the charset.
        output.write(file.data);
        write(LINE_END);
    }

    /**
     * Ends the body and returns the reply text; a reply with an error status throws.
     */
    public String finish() throws IOException {
        // The closing delimiter is the boundary followed by "--"; the server stops reading parts
        // there.
        write("--" + boundary + "--" + LINE_END);
        // Closing the output ends the body; getResponseCode then waits for the server's answer.
        output.close();
        try {
            int status = connection.getResponseCode();
            // Only 200 counts as success, so even other 2xx statuses throw.
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("Server returned status " + status);
            }
            // An empty body yields an empty string rather than an error.
            try (InputStream input = connection.getInputStream()) {
                return new String(readAll(input), charset);
            }
        } finally {
            // Runs after success, a non-200 status or a failed read alike.
            connection.disconnect();
        }
    }

    /**
     * Reads the whole file into memory; a missing file throws FileNotFoundException, and the
     * stream is closed either way.
     */
    public static byte[] readToBytes(File file) throws IOException {
        try (InputStream input = new FileInputStream(file)) {
            return readAll(input);
        }
    }

    /**
     * Encodes the bitmap as PNG; PNG is lossless, so the quality argument has no effect.
     */
    public static byte[] readToBytes(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return stream.toByteArray();
    }

    /**
     * Every header and text value is encoded with the charset given to the constructor.
     */
    private void write(String text) throws IOException {
        output.write(text.getBytes(charset));
    }

    /**
     * Copies in 8 KiB chunks until read returns -1; the caller owns and closes the stream.
     */
    private static byte[] readAll(InputStream input) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        for (int read; (read = input.read(chunk)) != -1; ) {
            buffer.write(chunk, 0, read);
        }
        return buffer.toByteArray();
    }
}

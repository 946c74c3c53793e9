/*
 * Wraps one tag name so it can appear in the same searches as users through ISearchable.
 */
package cz.zenrarex.justtalk.Api.Entity;

public class VoiceTag implements ISearchable {
    private final String name;

    public VoiceTag(String response) {
        name = response;
    }

    @Override
    public String getName() {
        return name;
    }
}

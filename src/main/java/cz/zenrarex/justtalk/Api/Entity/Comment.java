/*
 * Builds a comment from a Gson-decoded map. The author comes from a ready User or a nested map. An
 * optional reaction is built recursively as another Comment.
 */
package cz.zenrarex.justtalk.Api.Entity;

import java.util.Map;

public class Comment {
    public String id;
    public String text;
    public Comment reaction;
    public int position;
    public User author;
    public int datetime;

    public Comment(Map<String, Object> response) {

        id = (String) response.get("id");
        text = (String) response.get("text");

        // The map may already hold a User object instead of a nested map. An absent author leaves
        // the field null.
        if (response.get("author") instanceof User) {
            author = (User) response.get("author");
        } else if (response.get("author") != null) {
            author = new User((Map<String, Object>) response.get("author"));
        }

        // Gson decodes JSON numbers in an Object map as Double, so the value is cast and
        // truncated, for example 1700.0 becomes 1700. A missing time becomes 0.
        datetime = response.get("datetime") == null ? 0 : ((Double) response.get("datetime")).intValue();

        reaction = response.get("reaction") != null ? new Comment((Map<String, Object>) response.get("reaction")) : null;
    }

    /**
     * Two comments are equal when their ids match, whatever their text, author or time.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Comment)) {
            return false;
        }

        return ((Comment) o).id.equals(this.id);
    }
}

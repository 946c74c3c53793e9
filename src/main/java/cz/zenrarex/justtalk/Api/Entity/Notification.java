/*
 * Builds a notification from a server map. The author and voice may arrive as ready objects or
 * nested maps; absent ones stay null.
 */
package cz.zenrarex.justtalk.Api.Entity;

import java.util.Map;

public class Notification {
    public String title;
    public String text;
    public User author;
    public Voice voice;
    public int datetime;


    public Notification(Map<String, Object> response) {
        title = (String) response.get("title");
        text = (String) response.get("text");

        if (response.get("author") instanceof User) {
            author = (User) response.get("author");
        } else if (response.get("author") != null) {
            author = new User((Map<String, Object>) response.get("author"));
        }

        if (response.get("voice") instanceof Voice) {
            voice = (Voice) response.get("voice");
        } else if (response.get("voice") != null && ((Map<String, Object>) response.get("voice")).get("code") != null) {
            voice = new Voice((Map<String, Object>) response.get("voice"));
        }

        // Numbers come from Gson as Double; a missing time becomes 0.
        datetime = response.get("datetime") == null ? 0 : ((Double) response.get("datetime")).intValue();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Notification)) {
            return false;
        }

        Notification notification = ((Notification) o);
        // Equality uses title and text only, so author, voice and time are ignored. Both titles
        // and texts must be non-null.
        return notification.title.equals(this.title) && notification.text.equals(this.text);
    }
}

/*
 * Links a conversation and an author with a request flag. Each is built from a nested map and left
 * null when absent.
 */
package cz.zenrarex.justtalk.Api.Entity;

import java.util.Map;

public class Member {
    public Conversation conversation;
    public User author;
    public boolean request;

    public Member(Map<String, Object> response) {
        conversation = response.containsKey("conversation") && response.get("conversation") != null ? new Conversation((Map<String, Object>) response.get("conversation")) : null;
        author = response.containsKey("author") && response.get("author") != null ? new User((Map<String, Object>) response.get("author")) : null;

        // A missing key gives false. A present key is unboxed as Boolean, so its value must not be
        // null.
        request = response.containsKey("request") && (Boolean) response.get("request");
    }
}

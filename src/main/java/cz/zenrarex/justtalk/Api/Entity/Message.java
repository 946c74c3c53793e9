/*
 * A recorded message within a conversation. It is played like a voice, but its audio location
 * depends on whether the conversation is a group. The datetime, length and boxed values are
 * required and cast directly, so each must be present in the map.
 */
package cz.zenrarex.justtalk.Api.Entity;

import cz.zenrarex.justtalk.Activity.Activity;
import cz.zenrarex.justtalk.Activity.MainActivity;

import java.util.Map;

public class Message extends Playable {
    public String code;
    public boolean boxed;
    public int datetime;
    public Conversation conversation;
    public String authorPass;
    public String recipientPass;

    public Message(Map<String, Object> response, Conversation conversation) {
        this.conversation = conversation;
        // author may arrive as a ready User or as a nested map.
        author = response.get("author") instanceof User ? (User) response.get("author") : new User((Map<String, Object>) response.get("author"));

        code = (String) response.get("code");
        datetime = ((Double) response.get("datetime")).intValue();
        length = ((Double) response.get("length")).intValue();
        boxed = (Boolean) response.get("boxed");

        authorPass = (String) response.get("authorPass");
        recipientPass = (String) response.get("recipientPass");
    }

    /**
     * Compares usernames through User.equals against the signed-in user.
     */
    public boolean isUserAuthor() {
        return author.equals(MainActivity.user);
    }

    @Override
    public String getPlayURL(Activity activity) {
        return this.conversation.group ?
                MainActivity.API_URL + "/data/messages/" + conversation.id + "/" + code + ".m4a" :
                (activity.getCacheDir() + "/" + getUniqueCode() + ".m4a");
    }

    @Override
    public String getUniqueCode() {
        return "message." + code;
    }
}

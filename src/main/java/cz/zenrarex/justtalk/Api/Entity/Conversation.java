/*
 * A conversation built from a server map, with two actions that send requests about it. Each
 * action shows the loading animation, starts an ApiTask, and blocks on get() to return the reply's
 * status. Meanwhile the consumer reloads the screen through initTask on success or hides the
 * animation otherwise. When offline, no request is sent and the consumer gets the INTERNET_ERROR
 * response directly.
 */
package cz.zenrarex.justtalk.Api.Entity;

import android.content.Intent;

import com.google.gson.Gson;

import cz.zenrarex.justtalk.Activity.Activity;
import cz.zenrarex.justtalk.Activity.ConversationActivity;
import cz.zenrarex.justtalk.Activity.ConversationsActivity;
import cz.zenrarex.justtalk.Api.ApiCommunicator;
import cz.zenrarex.justtalk.Api.ApiResponse;
import cz.zenrarex.justtalk.Api.ApiTask;
import cz.zenrarex.justtalk.Api.ApiTaskMethod;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;

public class Conversation {
    public String id;
    public boolean group;
    public String title;
    public String image;
    public User creator;
    public User recipient;
    public boolean request;
    public int datetime;
    public int messageTime;

    /**
     * An empty map returns at once, leaving every field at its default, with id, title and
     * recipient null.
     */
    public Conversation(Map<String, Object> response) {
        if (response.isEmpty()) {
            return;
        }

        id = (String) response.get("id");

        title = (String) response.get("title");
        // A present value is turned into text by string concatenation. A missing key gives an
        // empty string.
        image = response.containsKey("image") ? "" + response.get("image") : "";

        // Boolean.TRUE.equals gives false for a missing or null value, so no unboxing can fail.
        group = Boolean.TRUE.equals(response.get("group"));

        creator = response.containsKey("creator") && response.get("creator") != null ? new User((Map<String, Object>) response.get("creator")) : null;
        recipient = response.containsKey("recipient") && response.get("recipient") != null ? new User((Map<String, Object>) response.get("recipient")) : null;

        request = Boolean.TRUE.equals(response.get("request"));

        datetime = response.containsKey("datetime") && response.get("datetime") != null ? ((Double) response.get("datetime")).intValue() : 0;
        messageTime = response.containsKey("messageTime") && response.get("messageTime") != null ? ((Double) response.get("messageTime")).intValue() : 0;
    }

    /**
     * Group chats use their own title. Direct chats show the recipient's name, or the username
     * when the name is null, which User sets for an empty name. recipient must be set for direct
     * chats.
     */
    public String getTitle() {
        if (group) {
            return title;
        } else {
            return recipient.name == null ? recipient.username : recipient.name;
        }
    }

    /**
     * Unread when the latest message time is after datetime, for example 100 < 120 is true. Equal
     * times count as read.
     */
    public boolean hasUnreadMessages() {
        return datetime < messageTime;
    }

    /**
     * Group chats send TOGGLE_CONVERSATION with the id; direct chats send REQUEST_CONVERSATION
     * with the recipient's username. The call blocks the calling thread until the reply arrives.
     */
    public boolean requestConversation(Activity activity) {
        activity.toggleGif(true);

        Consumer<ApiResponse> consumer = response ->
                activity.runOnUiThread(() -> {
                    // In the conversations list, success reloads it. Elsewhere, success with a
                    // returned id opens that conversation.
                    if (response.status && activity instanceof ConversationsActivity) {
                        activity.initTask();
                    } else if (response.status && response.data != null && response.data.containsKey("id")) {
                        // The id must be stored before serialising, so the opened screen receives
                        // this conversation with its new id.
                        Conversation.this.id = (String) response.data.get("id");

                        Intent intent = new Intent(activity, ConversationActivity.class);
                        intent.putExtra("conversationJson", new Gson().toJson(this));
                        intent.putExtra("isRequest", false);
                        activity.startActivity(intent);
                    } else {
                        activity.toggleGif(false);
                    }
                });

        // Offline, the consumer sees status false and hides the animation, and false is returned
        // without a request.
        if (!activity.isConnected()) {
            consumer.accept(ApiCommunicator.getDefaultResponse());
            return false;
        }

        ApiTask task = new ApiTask(activity,
                group ? ApiTaskMethod.TOGGLE_CONVERSATION : ApiTaskMethod.REQUEST_CONVERSATION,
                consumer, new HashMap<String, String>() {{
            if (group) {
                put("id", id);
            } else {
                put("recipient", recipient.username);
            }
        }});

        // get() returns once the background step is done. The consumer has run by then, but the UI
        // work it posted may still be pending.
        try {
            return task.get().status;
        } catch (ExecutionException | InterruptedException e) {
            activity.errorReport(e);
            return false;
        }
    }

    public boolean deleteConversation(Activity activity) {
        activity.toggleGif(true);

        // This consumer is not posted through runOnUiThread. It runs on the task's thread, or on
        // the caller's thread in the offline case.
        Consumer<ApiResponse> consumer = (response) -> {
            if (response.status) {
                activity.initTask();
            } else {
                activity.toggleGif(false);
            }
        };

        if (!activity.isConnected()) {
            consumer.accept(ApiCommunicator.getDefaultResponse());
            return false;
        }

        ApiTask task = new ApiTask(activity, ApiTaskMethod.DELETE_CONVERSATION, consumer,
                new HashMap<String, String>() {{
                    put("id", id);
                }});

        try {
            return task.get().status;
        } catch (ExecutionException | InterruptedException e) {
            activity.errorReport(e);
            return false;
        }
    }

    /**
     * Conversations are equal when their ids match.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Conversation)) {
            return false;
        }

        return ((Conversation) o).id.equals(id);
    }
}

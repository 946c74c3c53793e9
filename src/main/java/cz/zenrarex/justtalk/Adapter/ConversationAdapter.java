/*
 * Lists the user's conversations, or pending conversation requests when ConversationsActivity's
 * showingRequests flag is set, one row per list entry in list order. The base Adapter handles
 * counting, paging and the error row, and calls updatePosition, which fills a row from its
 * Conversation and wires the row's buttons. Tapping a row opens ConversationActivity with the
 * conversation passed as JSON. The accept and delete buttons call back into the Conversation with
 * the activity.
 */
package cz.zenrarex.justtalk.Adapter;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import cz.zenrarex.justtalk.Activity.ConversationActivity;
import cz.zenrarex.justtalk.Activity.ConversationsActivity;
import cz.zenrarex.justtalk.Api.ApiTask;
import cz.zenrarex.justtalk.Api.ApiTaskMethod;
import cz.zenrarex.justtalk.Api.Entity.Conversation;
import cz.zenrarex.justtalk.Listener.PosterImageListener;
import cz.zenrarex.justtalk.R;

import java.util.ArrayList;
import java.util.HashMap;

public class ConversationAdapter extends Adapter<ConversationAdapter.ViewHolder> {

    public ArrayList<Conversation> conversations;
    /**
     * Same object as the base field, typed as ConversationsActivity so the code can reach
     * showingRequests.
     */
    private final ConversationsActivity activity;

    public ConversationAdapter(ConversationsActivity conversationsActivity, ArrayList<Conversation> conversations) {
        super(conversationsActivity, false);
        activity = conversationsActivity;
        this.conversations = conversations;
    }

    @NonNull
    @Override
    public ConversationAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        // Offline, the error row says error_internet; online, it says no_requests or
        // no_conversations depending on the mode shown.
        View view = error ? activity.getFatalErrorTextView(viewGroup, activity.isConnected() ? activity.showingRequests ? R.string.no_requests : R.string.no_conversations : R.string.error_internet)
                : LayoutInflater.from(activity).inflate(R.layout.item_conversation, viewGroup, false);
        ViewHolder viewHolder = new ViewHolder(view);
        viewHolder.setIsRecyclable(false);
        return viewHolder;
    }

    @Override
    protected void updatePosition(@NonNull ViewHolder holder, int position) {
        holder.update(conversations.get(position));
    }

    @Override
    protected int getRealItemCount() {
        return conversations.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private final ImageView posterImage;
        private final TextView posterName;
        private final TextView posterTime;
        private final View item;
        private final ImageView itemAccept;
        private final ImageView itemDelete;

        ViewHolder(View view) {
            super(view);
            posterImage = view.findViewById(R.id.poster_image);
            posterName = view.findViewById(R.id.poster_name);
            posterTime = view.findViewById(R.id.poster_time);
            item = view;
            itemAccept = view.findViewById(R.id.item_accept);
            itemDelete = view.findViewById(R.id.item_delete);
        }

        void update(final Conversation conversation) {
            posterName.setText(conversation.getTitle());
            // One-to-one rows show the recipient's profile picture, which opens their profile;
            // group rows load an image only when one is set, found under messages plus the group's
            // id, named by the image value plus .png.
            if (!conversation.group) {
                posterImage.setOnClickListener(new PosterImageListener(activity, conversation.recipient));
                activity.setProfileImage(posterImage, conversation.recipient.getProfileImage());
            } else if (!conversation.image.isEmpty()) {
                activity.loadImage(posterImage, "messages/" + conversation.id, conversation.image + ".png");
            }
            // A conversation with no time gets the current time in seconds locally, and the server
            // is asked to sync it; the reply is not handled.
            if (conversation.datetime == 0) {
                conversation.datetime = (int) (System.currentTimeMillis() / 1000);
                new ApiTask(activity, ApiTaskMethod.CONVERSATION_TIME_SYNC, null, new HashMap<String, String>() {{
                    put("id", conversation.id);
                }});
            }
            posterTime.setText(getPosterTimeText(conversation));
            // In request mode the accept button is shown; otherwise group rows hide the delete
            // button and one-to-one rows get the delete icon.
            if (activity.showingRequests) {
                itemAccept.setVisibility(View.VISIBLE);
                itemAccept.setOnClickListener(l -> conversation.requestConversation(activity));
            } else if (conversation.group) {
                itemDelete.setVisibility(View.GONE);
            } else {
                itemDelete.setImageResource(R.drawable.voice_below_delete);
            }
            item.setOnClickListener(view -> {
                Intent intent = new Intent(activity, ConversationActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                // The conversation is sent as Gson JSON, so the opened screen works on a copy, not
                // on this object.
                intent.putExtra("conversationJson", new Gson().toJson(conversation));
                intent.putExtra("isRequest", activity.showingRequests);
                intent.putExtra("startedConversationActivity", true);
                activity.startActivity(intent);
            });

            // Delete is wired only where the button can show: one-to-one rows and request rows.
            if (!conversation.group || activity.showingRequests) {
                itemDelete.setOnClickListener(view -> conversation.deleteConversation(activity));
            }
        }

        /**
         * Picks the last message time, else the creation time, else now, all in seconds. update
         * replaces a zero datetime before calling this, so the last fallback is never reached from
         * there.
         */
        private String getPosterTimeText(Conversation conversation) {
            long messageTime = conversation.messageTime != 0 ? conversation.messageTime
                    : conversation.datetime != 0 ? conversation.datetime : System.currentTimeMillis() / 1000;

            String time_text = getDateText(messageTime);

            // A status replaces or extends the date: in request mode the row reads as a request
            // from the title, a conversation flagged request reads conversation_requested, and an
            // unread conversation keeps the date with " (unread)" added.
            if (activity.showingRequests) {
                time_text = activity.getString(R.string.conversation_request_from, conversation.getTitle());
            } else if (conversation.request) {
                time_text = activity.getString(R.string.conversation_requested);
            } else if (conversation.hasUnreadMessages()) {
                time_text += " (" + activity.getString(R.string.unread) + ")";
            }
            return time_text;
        }
    }
}

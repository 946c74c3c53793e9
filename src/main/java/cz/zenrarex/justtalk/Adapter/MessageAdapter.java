package cz.zenrarex.justtalk.Adapter;

import android.graphics.Color;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import cz.zenrarex.justtalk.Activity.ConversationActivity;
import cz.zenrarex.justtalk.Activity.MainActivity;
import cz.zenrarex.justtalk.Api.ApiResponse;
import cz.zenrarex.justtalk.Api.ApiResponseMessage;
import cz.zenrarex.justtalk.Api.ApiTask;
import cz.zenrarex.justtalk.Api.ApiTaskMethod;
import cz.zenrarex.justtalk.Api.Entity.Message;
import cz.zenrarex.justtalk.Listener.ItemPlayListener;
import cz.zenrarex.justtalk.Listener.PosterImageListener;
import cz.zenrarex.justtalk.R;
import cz.zenrarex.justtalk.Utils.UiUtils;

import java.util.HashMap;
import java.util.List;
import java.util.function.Consumer;

/**
 * MessageAdapter class represents the adapter for the RecyclerView that displays messages in a conversation.
 */
public class MessageAdapter extends Adapter<MessageAdapter.ViewHolder> {

    /**
     * List of messages to be displayed.
     */
    public List<Message> messages;

    /**
     * Adapter position of the first new message in the conversation.
     */
    public int newestMessageAdapterId = 0;

    /**
     * Constructor for the MessageAdapter class.
     * @param activity The activity where the RecyclerView is displayed.
     * @param messages The list of messages to be displayed.
     */
    public MessageAdapter(ConversationActivity activity, List<Message> messages) {
        super(activity, false);
        this.messages = messages;
    }

    /**
     * Toggles the boxed state of a message.
     * @param recyclerView The RecyclerView where the message is displayed.
     * @param position The adapter position of the message, which indexes messages.
     */
    public void boxMessage(RecyclerView recyclerView, int position) {
        Message message = messages.get(position);
        ConversationActivity activity = (ConversationActivity) this.activity;
        // The message is captured before the request, and the reply and the retry act on it
        // wherever the list has moved it meanwhile.
        Consumer<ApiResponse> onResponse = (response) -> {
            if (!response.status) {
                activity.runOnUiThread(() -> {
                    activity.showInternetErrorDialog((dialog, which) -> boxMessage(recyclerView, messages.indexOf(message)));
                });
                return;
            }
            // The boxed view lists only boxed messages, so an unboxed message leaves it. An
            // emptied list sets error, so the no_boxed_messages placeholder is shown. The list is
            // changed on the UI thread, which reads it.
            if (response.getMessage() == ApiResponseMessage.MESSAGE_UNBOXED && activity.boxed) {
                activity.runOnUiThread(() -> {
                    messages.remove(message);
                    if (messages.isEmpty())
                        error = true;
                    notifyDataSetChanged();
                });
            }
            // In the normal view the message stays and its flag follows the server reply: true
            // only for MESSAGE_BOXED, otherwise false.
            if (!activity.boxed) {
                activity.runOnUiThread(() -> {
                    message.boxed = response.getMessage() == ApiResponseMessage.MESSAGE_BOXED;
                    notifyDataSetChanged();
                });
            }
        };
        new ApiTask(activity, ApiTaskMethod.TOGGLE_BOX_MESSAGE, onResponse, new HashMap<String, String>() {
            {
                put("id", activity.conversation.id);
                put("code", message.code);
            }
        });
    }

    /**
     * Overrides the onCreateViewHolder() method of the parent Adapter class.
     * @param parent The parent ViewGroup that the ViewHolder will be attached to.
     * @param viewType The view type of the new View.
     * @return A new instance of ViewHolder that holds a View for the item.
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Offline shows error_internet. Online shows no_boxed_messages or no_messages, depending
        // on which view the activity is in.
        View view = error ? activity.getFatalErrorTextView(parent, activity.isConnected() ? (((ConversationActivity) activity).boxed ? R.string.no_boxed_messages : R.string.no_messages) : R.string.error_internet) : LayoutInflater.from(activity).inflate(R.layout.item_message, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        viewHolder.setIsRecyclable(false);
        return viewHolder;
    }

    /**
     * Overrides the updatePosition() method of the Adapter class.
     * It updates the ViewHolder at the given position with the corresponding data.
     * @param holder The ViewHolder to update.
     * @param position The position of the item in the dataset.
     */
    @Override
    protected void updatePosition(ViewHolder holder, int position) {
        Message message = messages.get(position);
        // The first row has no predecessor. Its side padding is cleared and its top padding is set
        // equal to its bottom padding.
        if (position == 0) {
            holder.itemView.setPadding(0, holder.itemView.getPaddingBottom(), 0, holder.itemView.getPaddingBottom());
            holder.update(position, message, null);
            return;
        }
        holder.update(position, message, messages.get(position - 1));
    }

    /**
     * Retrieves the number of messages in the dataset.
     * @return The number of messages in the dataset.
     */
    @Override
    public int getRealItemCount() {
        return messages.size();
    }

    /**
     * ViewHolder class represents the view holder for each message item in the RecyclerView.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        private final View view;

        private final View posterLayout;

        private final ImageView posterImage;

        private final TextView posterTime;

        private final ProgressBar progressBar;

        private final AppCompatSeekBar seekBar;

        private final ImageView posterBox;

        private final View dividerNew;

        private final TextView itemTime;

        private final ImageView itemPlay;

        /**
         * Constructor for the ViewHolder class.
         * @param view The View object representing the item view.
         */
        ViewHolder(View view) {
            super(view);
            this.view = view;
            posterLayout = view.findViewById(R.id.poster_layout);
            posterImage = view.findViewById(R.id.poster_image);
            posterTime = view.findViewById(R.id.poster_time);
            progressBar = view.findViewById(R.id.progress_bar);
            seekBar = view.findViewById(R.id.seek_bar);
            posterBox = view.findViewById(R.id.poster_box);
            dividerNew = view.findViewById(R.id.divider_new);
            itemTime = view.findViewById(R.id.item_time);
            itemPlay = view.findViewById(R.id.item_play);
        }

        /**
         * Updates the ViewHolder with the corresponding data for a message.
         * @param position The position of the item in the dataset.
         * @param message The Message object representing the message in the list.
         * @param previousMessage The Message object for the previous item in the dataset.
         */
        void update(int position, Message message, Message previousMessage) {
            ConversationActivity activity = (ConversationActivity) MessageAdapter.this.activity;

            // A time label appears on the first row and wherever two neighbours are at least 600
            // (10 * 60) datetime units apart. Math.abs makes order irrelevant: 1000 and 1600 show
            // it, 1000 and 1599 don't.
            if (previousMessage == null || Math.abs(message.datetime - previousMessage.datetime) >= 10 * 60) {
                itemTime.setText(getDateText(message.datetime));
                itemTime.setVisibility(View.VISIBLE);
            }

            // The new-messages divider goes on the first message after conversation.datetime. For
            // example, previous 100, conversation 150, message 200 puts it on the 200 message. It
            // replaces the time label and never lands on position 0.
            if (previousMessage != null && activity.conversation.datetime < message.datetime && activity.conversation.datetime >= previousMessage.datetime) {
                ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) itemTime.getLayoutParams();
                layoutParams.topMargin = UiUtils.convertDpToPixels(15);
                // This is recorded only when that row is bound, so the value can lag until the row
                // has been displayed.
                newestMessageAdapterId = position;
                activity.findViewById(R.id.spotify_pulsator).setVisibility(View.VISIBLE);
                dividerNew.setVisibility(View.VISIBLE);
                itemTime.setLayoutParams(layoutParams);
                itemTime.setText(R.string.new_messages);
                itemTime.setVisibility(View.VISIBLE);
            }

            activity.setProfileImage(posterImage, message.author.getProfileImage());
            posterImage.setOnClickListener(new PosterImageListener(activity, message.author));
            itemPlay.setOnClickListener(new ItemPlayListener(activity, itemPlay, message));

            // formatElapsedTime takes seconds, e.g. a length of 75 shows "01:15".
            posterTime.setText(DateUtils.formatElapsedTime(message.length));

            // The box icon is shown only outside the boxed view, where it tells boxed messages
            // apart.
            if (!activity.boxed && message.boxed)
                posterBox.setVisibility(View.VISIBLE);

            if (message.author.equals(MainActivity.user))
                reverseLayout();
        }

        /**
         * Reverses the layout of the message item based on the author of the message.
         */
        private void reverseLayout() {
            // The whole row is mirrored to put own messages on the other side. Playback controls
            // and duration are reset to LTR so they still read left to right.
            view.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            itemPlay.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            progressBar.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            seekBar.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            posterTime.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);

            posterLayout.setBackgroundResource(R.drawable.background_message_own);
            progressBar.setBackgroundResource(R.drawable.message_progress_own);
            // The avatar is hidden on the user's own messages.
            posterImage.setVisibility(View.GONE);
            posterTime.setTextColor(Color.rgb(94, 94, 94));
        }
    }

}

/*
 * Shows a voice's comments in a reversed RecyclerView and lets the user answer or delete them.
 * Binding goes through the base Adapter, which flips positions and calls updatePosition with a
 * list index. A long press stores the target in CommentActivity's commenting field, highlights the
 * row and sets up the delete button. Replies come in through addComment, and deletions go through
 * the delete button's API reply and then removeComment. Every change to the list also adjusts
 * voice.comments and republishes the voice in ActivityNavigation.voiceSelected.
 */
package cz.zenrarex.justtalk.Adapter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import cz.zenrarex.justtalk.Activity.ActivityNavigation;
import cz.zenrarex.justtalk.Activity.CommentActivity;
import cz.zenrarex.justtalk.Activity.MainActivity;
import cz.zenrarex.justtalk.Api.ApiTask;
import cz.zenrarex.justtalk.Api.ApiTaskMethod;
import cz.zenrarex.justtalk.Api.Entity.Comment;
import cz.zenrarex.justtalk.Api.Entity.Voice;
import cz.zenrarex.justtalk.Listener.PosterImageListener;
import cz.zenrarex.justtalk.R;
import cz.zenrarex.justtalk.Utils.UiUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class CommentListAdapter extends Adapter<CommentListAdapter.ViewHolder> {

    /**
     * List shared with the caller and changed in place; indices into it are list indices, not
     * adapter positions.
     */
    public List<Comment> comments;
    final Voice voice;

    public CommentListAdapter(Voice voice, List<Comment> comments, CommentActivity commentActivity) {
        super(commentActivity, true);
        this.comments = comments;
        this.voice = voice;
        // Publishes the voice through a static field; this adapter keeps the voice's comment count
        // in step with the list.
        ActivityNavigation.voiceSelected = voice;
    }

    /**
     * commentPosition is a list index; inserting also clears the error row, so a first comment on
     * an empty voice shows up.
     */
    public void addComment(Comment comment, int commentPosition) {
        voice.comments += 1;
        comments.add(commentPosition, comment);
        error = false;
        ActivityNavigation.voiceSelected = voice;
        notifyDataSetChanged();
    }

    private void removeComment(Comment comment) {
        voice.comments -= 1;
        comments.remove(comment);
        // Deleting the last comment turns on the error row, which reads no_comments when online.
        error = comments.size() == 0;
        ActivityNavigation.voiceSelected = voice;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        // The error row says no_comments when connected and error_internet otherwise.
        View view = error ? activity.getFatalErrorTextView(viewGroup, activity.isConnected() ? R.string.no_comments : R.string.error_internet) :
                LayoutInflater.from(activity).inflate(R.layout.item_comment, viewGroup, false);
        ViewHolder viewHolder = new ViewHolder(view);
        // Holders are never recycled, so the layout changes made in update stay with their own
        // row.
        viewHolder.setIsRecyclable(false);
        return viewHolder;
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        private final ImageView posterImage;
        private final TextView posterName;
        private final View viewPosterLayout;
        private final TextView itemName;

        ViewHolder(View viewPoster) {
            super(viewPoster);
            viewPosterLayout = viewPoster;
            posterImage = viewPoster.findViewById(R.id.poster_image);
            posterName = viewPoster.findViewById(R.id.poster_name);
            itemName = viewPoster.findViewById(R.id.item_name);
        }

        void update(Comment comment) {
            activity.setProfileImage(posterImage, comment.author.getProfileImage());
            posterName.setText(comment.author.username);
            posterImage.setOnClickListener(new PosterImageListener(activity, comment.author));

            UiUtils.applyMentionAnchors(itemName, comment.text);

            // setDate hands back the formatted time, which is appended to the name already set,
            // giving "name   ·   time".
            UiUtils.setDate(time -> posterName.setText(posterName.getText().toString() + "   ·   " + time), comment.datetime);

            // Replies are drawn mirrored: RTL direction, an inset on the start side, the text's
            // start and end padding swapped, and a separate background. Nothing resets these,
            // which holds because holders are neither recycled nor shared between positions.
            if (comment.reaction != null) {
                viewPosterLayout.setLayoutDirection(RecyclerView.LAYOUT_DIRECTION_RTL);
                viewPosterLayout.setPaddingRelative(25, 1, 0, 1);
                itemName.setPaddingRelative(itemName.getPaddingEnd(), itemName.getPaddingTop(), itemName.getPaddingStart(), itemName.getPaddingBottom());
                itemName.setBackgroundResource(R.drawable.progress_bar_holder_shape_reaction);
            }
        }
    }

    @Override
    protected void updatePosition(@NonNull CommentListAdapter.ViewHolder holder, int position) {
        holder.update(comments.get(position));
    }

    @Override
    protected int getRealItemCount() {
        return comments.size();
    }

    /**
     * itemPosition is an adapter position as the RecyclerView reports it.
     */
    public void onCommentLongPressed(RecyclerView recyclerView, int itemPosition) {
        CommentActivity commentActivity = (CommentActivity) activity;
        // Turns the adapter position back into a list index, the same way onBindViewHolder does.
        int revertedPosition = getItemCount() - (itemPosition + 1);
        final Comment comment = comments.get(revertedPosition);
        initDeleteButton(comment);
        // An earlier selection is dropped first, and its row highlight is removed through the
        // stored changer.
        if (commentActivity.commenting != null) {
            commentActivity.commenting = null;
            commentActivity.posterLayoutBackColorChanger.accept(true);
        }
        // A long press on a reply builds a new Comment with the parent's id, the reply's author
        // and text, no reaction, and a datetime one second later, so commenting always holds a
        // top-level comment id.
        if (comment.reaction != null) {
            commentActivity.commenting = new Comment(new HashMap<String, Object>() {{
                put("id", comment.reaction.id);
                put("voice", voice);
                put("author", comment.author);
                put("datetime", Double.valueOf(comment.datetime + 1));
                put("text", comment.text);
                put("reaction", null);
            }});
        } else {
            commentActivity.commenting = comment;
        }
        // Records the list index of the pressed row.
        commentActivity.commenting.position = revertedPosition;
        commentActivity.editTextHintResourceChanger.accept(R.string.write_comment_answer_hint);
        View pressedRow = recyclerView.getLayoutManager().findViewByPosition(itemPosition);
        // The pressed row stays tinted light blue until the changer set below is called.
        pressedRow.setBackgroundColor(Color.rgb(202, 240, 250));
        // Removes the highlight later from the same row, wherever the list has scrolled it.
        commentActivity.posterLayoutBackColorChanger = b -> pressedRow.setBackground(null);
    }

    /**
     * Only the comment's author gets the delete button; for anyone else it is hidden, which also
     * hides a button left visible by an earlier long press.
     */
    private void initDeleteButton(final Comment comment) {
        final CommentActivity commentActivity = (CommentActivity) activity;
        final ImageView deleteButton = commentActivity.findViewById(R.id.comments_delete);
        if (!MainActivity.user.equals(comment.author)) {
            deleteButton.setVisibility(View.GONE);
        } else {
            deleteButton.setVisibility(View.VISIBLE);
            deleteButton.setOnClickListener(view -> {
                // The reply is handled on the UI thread once it comes, so a slow network blocks
                // nothing and a late success still removes the comment.
                new ApiTask(commentActivity, ApiTaskMethod.REMOVE_COMMENT_FROM_VOICE, apiResponse -> commentActivity.runOnUiThread(() -> {
                    if (!apiResponse.status) {
                        commentActivity.showInternetErrorDialog(null, false);
                        return;
                    }
                    // Replies to the deleted comment are dropped too, each lowering
                    // voice.comments; removing through the iterator keeps the loop valid while the
                    // list shrinks.
                    for (Iterator<Comment> iterator = comments.iterator(); iterator.hasNext(); ) {
                        Comment reply = iterator.next();
                        if (comment.equals(reply.reaction)) {
                            iterator.remove();
                            voice.comments -= 1;
                        }
                    }
                    // removeComment then takes the comment itself, lowers the count once more and
                    // redraws the list.
                    removeComment(comment);
                    deleteButton.setVisibility(View.GONE);
                    commentActivity.commenting = null;
                    commentActivity.editTextHintResourceChanger.accept(R.string.write_comment_hint);
                    // A comment sent while the reply was on its way has already cleared it.
                    if (commentActivity.posterLayoutBackColorChanger != null) {
                        commentActivity.posterLayoutBackColorChanger.accept(true);
                    }
                }), new HashMap<String, String>() {{
                    // The request names the voice by its code and the comment by its id.
                    put("code", voice.code);
                    put("id", comment.id);
                }});
            });
        }
    }
}

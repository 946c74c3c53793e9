/*
 * Binds a list of voice recordings to a RecyclerView and, when shown in ProfileActivity, puts a
 * profile header in front of them. onCreateViewHolder picks one of three holder kinds (error text,
 * profile header, voice row), and updatePosition maps an adapter position to a voice by
 * subtracting the header offset held in extra. Each voice row's update fills labels and wires the
 * play, like, comment, share, delete and image buttons. The like and share handlers change the
 * Voice object and the row first, then send the matching ApiTask. The image detail dialog sends
 * its actions back through those same row buttons.
 */
package cz.zenrarex.justtalk.Adapter;

import android.app.AlertDialog;
import android.content.Intent;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import cz.zenrarex.justtalk.Activity.Activity;
import cz.zenrarex.justtalk.Activity.ActivityNavigation;
import cz.zenrarex.justtalk.Activity.CommentActivity;
import cz.zenrarex.justtalk.Activity.DashboardActivity;
import cz.zenrarex.justtalk.Activity.DialogDetail;
import cz.zenrarex.justtalk.Activity.ImageDetailActivity;
import cz.zenrarex.justtalk.Activity.MainActivity;
import cz.zenrarex.justtalk.Activity.ProfileActivity;
import cz.zenrarex.justtalk.Api.ApiTask;
import cz.zenrarex.justtalk.Api.ApiTaskMethod;
import cz.zenrarex.justtalk.Api.Entity.Voice;
import cz.zenrarex.justtalk.Listener.DetailListListener;
import cz.zenrarex.justtalk.Listener.ItemPlayListener;
import cz.zenrarex.justtalk.Listener.PosterImageListener;
import cz.zenrarex.justtalk.R;
import cz.zenrarex.justtalk.Utils.UiUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class VoiceListAdapter extends Adapter<VoiceListAdapter.ViewHolder> {

    /**
     * Holder kinds stored in ViewHolder.viewType, kept apart from the viewType number RecyclerView
     * hands to onCreateViewHolder; updatePosition switches on these.
     */
    private static final int TYPE_ITEM_PROFILE = 1;
    private static final int TYPE_ITEM_VOICE = 0;
    private static final int TYPE_ERROR_MESSAGE = - 1;

    /**
     * Backing list read by index in updatePosition; its size is what getRealItemCount reports, so
     * the header slot is not counted here.
     */
    public List<Voice> voices;

    public VoiceListAdapter(List<Voice> voices, ActivityNavigation activity) {
        super(activity, false);
        this.voices = voices;
        // One leading slot is reserved for the profile header only in ProfileActivity, so every
        // voice index is the adapter position minus this offset.
        this.extra = activity instanceof ProfileActivity ? 1 : 0;
    }

    // Invoked by the layout manager to create a new view holder.
    @Override
    public VoiceListAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // When the base adapter is flagged as errored, the first slot after any header shows a
        // message. If connected, it shows no_records for a general list or no_records_one_user for
        // a profile; if offline, it shows error_internet.
        if (this.error && viewType == this.extra) {
            int id_string = activity.isConnected() ?
                this.extra == 0 ? R.string.no_records : R.string.no_records_one_user :
                R.string.error_internet;
            TextView errorMessage = (TextView) activity.getFatalErrorTextView(viewGroup, id_string);
            return new VoiceListAdapter.ViewHolder(errorMessage, viewType, TYPE_ERROR_MESSAGE);
        }

        View view;
        VoiceListAdapter.ViewHolder viewHolder;
        // With a header present, viewType 0 is treated as the first adapter slot and gets the
        // profile layout; every other type gets a voice row.
        if (this.extra != 0 && viewType == 0) {
            view = LayoutInflater.from(activity).inflate(R.layout.item_profile, viewGroup, false);
            viewHolder = new ViewHolder(view, viewType, TYPE_ITEM_PROFILE);
        } else {
            view = LayoutInflater.from(activity).inflate(R.layout.item_record, viewGroup, false);
            viewHolder = new ViewHolder(view, viewType, TYPE_ITEM_VOICE);
            // update only ever makes voiceDate and voiceInfo visible and only sets the liked or
            // shared icons, never the reverse, so a reused holder would keep the previous voice's
            // state.
            viewHolder.setIsRecyclable(false);  // voice items are never recycled
        }
        return viewHolder;
    }

    @Override
    protected void updatePosition(VoiceListAdapter.ViewHolder viewHolder, int position) {
        switch (viewHolder.viewType) {
            case TYPE_ITEM_VOICE: {
                // Example on a profile (extra 1): position 1 gives id 0, the first voice, with no
                // predecessor, so its date header always shows; position 3 gives voices[2],
                // compared with voices[1].
                int id = position - this.extra;
                Voice otherVoice = id == 0 ?
                    null :
                    this.voices.get(id - 1); // previous voice, to compare the day
                viewHolder.update(this.voices.get(id), otherVoice);
                break;
            }
            // Error-message holders match neither case and are left as created.
            case TYPE_ITEM_PROFILE:
                viewHolder.update();
                break;
        }
    }

    @Override
    protected int getRealItemCount() {
        return this.voices.size();
    }

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Receives the viewType that onCreateViewHolder got, which this adapter treats as the
         * adapter position: slot 0 is the header, and initItemComment subtracts extra from it to
         * get the voice index.
         */
        private final int position;
        private final int viewType;

        private TextView profileName;
        private ImageView profileImage;
        private TextView profileDescription;
        private Button profileWatching;
        private TextView followers;
        private TextView following;

        private TextView voiceDate;
        private TextView voiceInfo;
        private TextView posterName;
        private TextView posterTime;
        private ImageView posterImage;
        private ImageView voiceImage;
        private TextView itemName;
        private ImageView itemPlay;
        private ImageView itemDelete;
        private TextView likeCount;
        private TextView commentCount;
        private TextView shareCount;
        private ImageView itemLike;
        private ImageView itemComment;
        private ImageView itemShare;

        // Look up the views for the given view type
        ViewHolder(View view, int position, int viewType) {
            super(view);
            this.position = position;
            this.viewType = viewType;
            // Error holders wrap a bare TextView, so no child views are looked up and all view
            // fields stay null.
            if (viewType == TYPE_ERROR_MESSAGE) {
                return;
            }

            if (viewType == TYPE_ITEM_PROFILE) {
                this.profileName = view.findViewById(R.id.profile_name);
                this.profileImage = view.findViewById(R.id.profile_image);
                this.profileDescription = view.findViewById(R.id.profile_description);
                this.profileWatching = view.findViewById(R.id.profile_watching);
                this.followers = view.findViewById(R.id.followers);
                this.following = view.findViewById(R.id.following);
            } else {
                this.voiceDate = view.findViewById(R.id.voice_date);
                this.voiceInfo = view.findViewById(R.id.voice_info);
                this.posterName = view.findViewById(R.id.poster_name);
                this.posterTime = view.findViewById(R.id.poster_time);
                this.posterImage = view.findViewById(R.id.poster_image);
                this.voiceImage = view.findViewById(R.id.voice_image);
                this.itemName = view.findViewById(R.id.item_name);
                this.itemPlay = view.findViewById(R.id.item_play);
                this.itemDelete = view.findViewById(R.id.item_delete);
                this.likeCount = view.findViewById(R.id.like_count);
                this.commentCount = view.findViewById(R.id.comment_count);
                this.shareCount = view.findViewById(R.id.share_count);
                this.itemLike = view.findViewById(R.id.item_like);
                this.itemComment = view.findViewById(R.id.item_comment);
                this.itemShare = view.findViewById(R.id.item_share);
            }
        }

        /**
         * Fills the profile header from the user held by ProfileActivity; the cast assumes this
         * holder kind is only built when extra is nonzero, which the constructor sets only for
         * ProfileActivity.
         */
        public void update() {
            ProfileActivity profileActivity = (ProfileActivity) activity;

            // A user without a display name falls back to the username.
            this.profileName.setText(profileActivity.user.name == null ? profileActivity.user.username :
                profileActivity.user.name);
            this.profileDescription.setText(profileActivity.user.getDescription());

            profileActivity.setProfileImage(this.profileImage, profileActivity.user.getProfileImage());

            // Viewing your own profile hides the follow button; the text and background below are
            // still set on it.
            if (! MainActivity.user.equals(profileActivity.user)) {
                this.profileWatching.setOnClickListener(profileActivity::onWatchingButtonClick);
            } else {
                this.profileWatching.setVisibility(View.GONE);
            }

            this.followers.setText(profileActivity.getString(R.string.followers_count, profileActivity.user.followers));
            this.following.setText(profileActivity.getString(R.string.following_count, profileActivity.user.following));

            this.followers.setOnClickListener(new DetailListListener(
                profileActivity, ApiTaskMethod.GET_FOLLOWERS, profileActivity.user, R.string.detail_list_followers));
            this.following.setOnClickListener(new DetailListListener(
                profileActivity, ApiTaskMethod.GET_FOLLOWING, profileActivity.user, R.string.detail_list_following));

            // Follow state comes from the shared DashboardActivity.watching collection of
            // usernames, choosing both the label and the red or normal button shape.
            boolean watchingThisUser = DashboardActivity.watching.contains(profileActivity.user.username);
            this.profileWatching.setText(watchingThisUser ? R.string.stop_following : R.string.start_following);
            this.profileWatching.setBackgroundResource(watchingThisUser ? R.drawable.button_shape_longer_red : R.drawable.button_shape_longer);
        }

        /**
         * Fills one voice row; otherVoice is the voice just before it in the list, or null for the
         * first, and decides whether a day heading is shown.
         */
        public void update(Voice voice, Voice otherVoice) {
            ActivityNavigation parentContext = (ActivityNavigation) activity;
            SimpleDateFormat voiceDateFormat = new SimpleDateFormat("dd.MM.yyyy");

            // on another day than previous
            if (otherVoice == null ||
                ! voiceDateFormat.format(new Date(otherVoice.datetime * 1000L)).equals(
                    voiceDateFormat.format(new Date(voice.datetime * 1000L)))) {
                this.voiceDate.setVisibility(View.VISIBLE);
                this.voiceDate.setText(getDayText(voice.datetime));
            }

            if (! "".equals(voice.sharedBy)) {
                this.voiceInfo.setVisibility(View.VISIBLE);
                this.voiceInfo.setText(parentContext.getString(R.string.voice_shared, voice.sharedBy));
            }
            // Campaign voices set voiceInfo after the shared-by text, so the recommended label
            // replaces it when both apply.
            if (voice.isCampaign) {
                this.voiceInfo.setVisibility(View.VISIBLE);
                this.voiceInfo.setText(parentContext.getString(R.string.voice_recommended));
            }

            UiUtils.applyMentionAnchors(this.itemName, voice.name);

            this.itemPlay.setOnClickListener(new ItemPlayListener(parentContext, this.itemPlay, voice));

            // length is in seconds; formatElapsedTime turns 75 into "01:15".
            this.posterTime.setText(DateUtils.formatElapsedTime(voice.length));
            this.posterName.setText(voice.author.username);

            parentContext.setProfileImage(this.posterImage, voice.author.getProfileImage());

            this.posterImage.setOnClickListener(new PosterImageListener(parentContext, voice.author));

            this.likeCount.setText(Integer.toString(voice.likes));

            this.likeCount.setOnClickListener(new DetailListListener(
                parentContext, ApiTaskMethod.GET_LIKES, voice, R.string.detail_list_likes));
            if (voice.likedByUser) {
                this.itemLike.setImageResource(R.drawable.voice_below_liked);
            }

            this.commentCount.setText(Integer.toString(voice.comments));
            this.shareCount.setText(Integer.toString(voice.shares));

            this.shareCount.setOnClickListener(new DetailListListener(
                parentContext, ApiTaskMethod.GET_SHARES, voice, R.string.detail_list_shares));
            if (voice.sharedByUser) {
                this.itemShare.setImageResource(R.drawable.voice_below_shared);
            }

            // Voices by other users get a centred play icon and no delete button; only the
            // author's own voices get the delete handler.
            if (! MainActivity.user.equals(voice.author)) {
                this.itemPlay.setScaleType(ImageView.ScaleType.FIT_CENTER);
                this.itemDelete.setVisibility(View.GONE);
            }
            else {
                this.initItemDelete(voice);
            }

            // image holds the file extension; an empty string means the voice has no picture and
            // voiceImage stays as inflated.
            if (! voice.image.isEmpty()) {
                this.initVoiceImage(voice);
            }

            this.initItemLike(voice);
            this.initItemComment(voice);
            // Share is wired only for other users' voices, so on your own voice itemShare has no
            // click handler and an image-dialog share action does nothing.
            if (! voice.author.equals(MainActivity.user)) {
                this.initItemShare(voice);
            }
        }

        /**
         * Opens a confirmation dialog whose negative button carries the removal request; the
         * positive button is given no handler.
         */
        private void initItemDelete(Voice voice) {
            this.itemDelete.setOnClickListener(view -> {
                 (new AlertDialog.Builder(activity))
                    .setTitle(R.string.delete_voice_title)
                    .setMessage(R.string.delete_voice_description)
                    .setNegativeButton(R.string.delete_negative, (dialog, which) -> {

                        // Offline, the error dialog's callback clicks itemDelete again, reopening
                        // the confirmation rather than sending the removal.
                        if (! activity.isConnected()) {
                            activity.showInternetErrorDialog((dialog2, which2) -> this.itemDelete.callOnClick());
                            return;
                        }

                        new ApiTask(activity, ApiTaskMethod.REMOVE_VOICE, response -> {
                            if (response.status) {
                                // initTask is posted to the UI thread once the server reports
                                // success; a false status does nothing.
                                activity.runOnUiThread(() -> activity.initTask());
                            }
                        }, new HashMap<String, String>() {{
                            put("code", voice.code);
                        }});
                    })
                    .setPositiveButton(R.string.delete_positive, null)
                    .show();
            });
        }

        private void initVoiceImage(Voice voice) {
            // Path is author username, voice code and extension, e.g. "user1/x7.png" for author
            // user1, code x7, image png.
            String uri = voice.author.username + "/" + voice.code + '.' + voice.image;
            activity.loadImage(this.voiceImage, Activity.IMAGE_TYPE_VOICE, uri);
            this.voiceImage.setOnClickListener(v -> {
                FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
                // Any earlier IMAGE_DETAIL dialog is removed in the same transaction, so at most
                // one is shown, and addToBackStack lets back undo the transaction.
                Fragment prev = activity.getSupportFragmentManager().findFragmentByTag("IMAGE_DETAIL");
                if (prev != null) {
                    ft.remove(prev);
                }
                ft.addToBackStack(null);

                // Create and show the dialog.
                ImageDetailActivity newFragment = new ImageDetailActivity();
                newFragment.setStyle(ImageDetailActivity.STYLE_NORMAL, R.style.ImageDialogStyle);
                newFragment.voice = voice;
                // Actions from the detail dialog are forwarded as clicks on this row's buttons, so
                // they run the same handlers and update the same counters and icons.
                newFragment.consumer = (Integer action) -> {
                    switch (action) {
                        case DialogDetail.TYPE_IMAGE_LIKE:
                            this.itemLike.callOnClick();
                            break;
                        case DialogDetail.TYPE_IMAGE_COMMENT:
                            this.itemComment.callOnClick();
                            break;
                        case DialogDetail.TYPE_IMAGE_SHARE:
                            this.itemShare.callOnClick();
                            break;
                        default:
                            break;
                    }
                };
                newFragment.show(ft, "IMAGE_DETAIL");
            });
            this.voiceImage.setVisibility(View.VISIBLE);
            this.voiceImage.setClipToOutline(true);
        }

        /**
         * Optimistic toggle: if likes is 4 and not yet liked, a tap sets liked, 5 and the filled
         * icon before the request is sent; the ApiTask is given no response callback.
         */
        private void initItemLike(Voice voice) {
            this.itemLike.setOnClickListener(v -> {

                // Offline taps change nothing; the error dialog's callback repeats the tap.
                if (! activity.isConnected()) {
                    activity.showInternetErrorDialog((dialog, which) -> this.itemLike.callOnClick());
                    return;
                }

                voice.likedByUser = ! voice.likedByUser;
                voice.likes += voice.likedByUser ? 1 : -1;

                this.itemLike.setImageResource(voice.likedByUser ? R.drawable.voice_below_liked : R.drawable.voice_below_like);
                this.likeCount.setText(Integer.toString(voice.likes));

                new ApiTask(activity, ApiTaskMethod.TOGGLE_LIKE_TO_VOICE, null, new HashMap<String, String>() {{
                    put("code", voice.code);
                }});
            });
        }

        private void initItemComment(Voice voice) {
            this.itemComment.setOnClickListener(v -> {
                // start comment activity
                Intent intent = new Intent(activity, CommentActivity.class);
                // The whole Voice goes to CommentActivity as Gson JSON, with a flag telling
                // whether it is the voice whose unique code DashboardActivity.playableUniqueCode
                // currently holds.
                intent.putExtra("voiceJson", new Gson().toJson(voice));
                intent.putExtra("voicePlaying", voice.getUniqueCode().equals(DashboardActivity.playableUniqueCode));

                ActivityNavigation activityNav = (ActivityNavigation) activity;
                activityNav.voiceSelectedId = this.position - extra; // the list may start with a profile header
                // Both the voice index and the raw adapter position are stored on the activity
                // before it starts CommentActivity.
                activityNav.voiceAdapterPositionId = this.position;
                DashboardActivity.progressBarAction = value -> {};
                activityNav.startActivity(intent);
            });
        }

        /**
         * Same optimistic pattern as likes: if shares is 2 and not yet shared, a tap sets shared,
         * 3 and the shared icon, then sends TOGGLE_SHARE_VOICE with the voice code.
         */
        private void initItemShare(Voice voice) {
            this.itemShare.setOnClickListener(v -> {

                // Offline taps leave the share state unchanged, and the dialog's callback repeats
                // the tap.
                if (! activity.isConnected()) {
                    activity.showInternetErrorDialog((dialog, which) -> this.itemShare.callOnClick());
                    return;
                }

                voice.sharedByUser = ! voice.sharedByUser;
                voice.shares += voice.sharedByUser ? 1 : -1;

                this.itemShare.setImageResource(voice.sharedByUser ? R.drawable.voice_below_shared : R.drawable.voice_below_share);
                this.shareCount.setText(Integer.toString(voice.shares));

                new ApiTask(activity, ApiTaskMethod.TOGGLE_SHARE_VOICE, null, new HashMap<String, String>() {{
                    put("code", voice.code);
                }});
            });
        }
    }
}

package cz.zenrarex.justtalk.Listener;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import cz.zenrarex.justtalk.Activity.Activity;
import cz.zenrarex.justtalk.Activity.ConversationActivity;
import cz.zenrarex.justtalk.Activity.DashboardActivity;
import cz.zenrarex.justtalk.Activity.VoiceDetailActivity;
import cz.zenrarex.justtalk.Api.ApiResponse;
import cz.zenrarex.justtalk.Api.ApiTask;
import cz.zenrarex.justtalk.Api.ApiTaskMethod;
import cz.zenrarex.justtalk.Api.Entity.Message;
import cz.zenrarex.justtalk.Api.Entity.Playable;
import cz.zenrarex.justtalk.Api.Entity.Voice;
import cz.zenrarex.justtalk.R;
import cz.zenrarex.justtalk.Task.DecryptVoiceTask;
import cz.zenrarex.justtalk.Task.PlayTimeTask;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Objects;

/**
 * Class used to play voice / message
 */
public class ItemPlayListener implements View.OnClickListener {

    /**
     * Player, unique code and callbacks live in static DashboardActivity fields, so only one item
     * plays app-wide at a time.
     */
    private final Playable playable;
    private final Activity activity;

    /**
     * Set when a click replaces the running player while the button is visible.
     * checkNextVoiceDetail reads it once to skip advancing and then clears it.
     */
    private boolean stoppedManually = false;
    /**
     * Set when the button pauses playback, so releasing the seek bar does not resume it.
     */
    private boolean pausedManually = false;
    private final SeekBar.OnSeekBarChangeListener barListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                //Update progress bar if user is scrolling seek bar
                ProgressBar bar = ((ViewGroup) seekBar.getParent()).findViewById(R.id.progress_bar);
                bar.setProgress(progress);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Dragging pauses playback, and progressBlocked stays true until the bar is released.
            if (DashboardActivity.player == null)
                return;

            DashboardActivity.player.pause();
            DashboardActivity.progressBlocked = true;
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (DashboardActivity.player == null)
                return;

            // Seek bar max is length * 1000, so progress is already in milliseconds, as seekTo
            // expects.
            DashboardActivity.player.seekTo(seekBar.getProgress());
            DashboardActivity.playTime = seekBar.getProgress();
            DashboardActivity.progressBlocked = false;

            // Start playing only if user is not in VoiceDetailActivity with paused player
            if (!VoiceDetailActivity.Companion.getPlayerPaused() && !pausedManually)
                DashboardActivity.player.start();
        }
    };

    /**
     * @param activity activity with voice / message
     * @param button button to click to play voice / message
     * @param playable voice / message
     * @param bar bar to show buffering to when playing
     *
     * If voice / message is already playing update its button and add stop listeners
     */
    public ItemPlayListener(Activity activity, ImageView button, Playable playable, ProgressBar bar) {
        this.activity = activity;
        this.playable = playable;

        // Restores the pause icon and callbacks only if the shared player belongs to this item and
        // is playing. A paused player keeps the default icon.
        if (DashboardActivity.playableUniqueCode.equals(playable.getUniqueCode()) && DashboardActivity.player != null) {
            if (DashboardActivity.player.isPlaying()) {
                button.setImageResource(R.drawable.voice_pause);
                setStopActions(button, bar);
            }
        }
    }

    /**
     * @param activity activity with voice / message
     * @param button button to click to play voice / message
     * @param playable voice / message
     *
     * Uses default ProgressBar
     */
    public ItemPlayListener(Activity activity, ImageView button, Playable playable) {
        // Expects the button's parent to be a ConstraintLayout holding R.id.progress_bar; any
        // other parent throws ClassCastException.
        this(activity,
                button,
                playable,
                ((ConstraintLayout) button.getParent()).findViewById(R.id.progress_bar));
    }

    /**
     * Stops currently playing voice / message
     */
    public static void stopPlaying() {
        // Assumes player is non-null whenever playerStopAction is set, which every setter shown
        // keeps. The stop action runs first, while the player is still assigned.
        if (DashboardActivity.playerStopAction != null) {
            DashboardActivity.playerStopAction.accept(true);
            DashboardActivity.player.stop();
            DashboardActivity.player.release();
            DashboardActivity.playableUniqueCode = "";
            DashboardActivity.player = null;
            DashboardActivity.playerStopAction = null;
        }

        // Always cleared, even with no player, which ends conversation auto-play.
        ConversationActivity.spotifyModePosition = -1;
    }

    /**
     * @param v button that opened listener
     *
     * Calls onClick with default ProgressBar
     */
    @Override
    public void onClick(View v) {
        onClick((ImageView) v,
                ((ConstraintLayout) v.getParent()).findViewById(R.id.progress_bar));
    }

    public void onClick(ImageView button, ProgressBar bar) {
        // If there's any player
        if (DashboardActivity.player != null) {
            boolean wasBuffering = false;

            // And this is the same voice / message
            if (playable.getUniqueCode().equals(DashboardActivity.playableUniqueCode)) {
                // If we are in buffering mode we have to stop everything
                if (!bar.isIndeterminate()) {
                    // If it is playing only pause it
                    if (DashboardActivity.player.isPlaying()) {
                        DashboardActivity.player.pause();
                        pausedManually = true;
                        button.setImageResource(R.drawable.voice_play);
                    }
                    // else play it
                    else {
                        DashboardActivity.player.start();
                        pausedManually = false;
                        button.setImageResource(R.drawable.voice_pause);
                    }

                    return;
                }

                wasBuffering = true;
            }

            // If playerStopAction is active (player is running)
            // run it
            if (DashboardActivity.playerStopAction != null) {
                // Resets the previous item's button and bar and reports its play time before that
                // player is released.
                DashboardActivity.playerStopAction.accept(true);
                DashboardActivity.playerStopAction = null;
            }

            // If poster is opening voice from profile order it to override
            // COMPLETION action and not call next voice detail
            if (button.getVisibility() != View.GONE)
                stoppedManually = true;

            DashboardActivity.player.stop();
            DashboardActivity.player.release();
            DashboardActivity.player = null;

            // If it was buffering end now
            if (wasBuffering)
                return;
        }

        button.setImageResource(R.drawable.voice_pause);
        // Posted, so isIndeterminate() still reads false until the queued call runs.
        bar.post(() -> {
            bar.setIndeterminate(true);
        });

        // Run decrypting of the message first
        if (playable instanceof Message && !((Message) playable).conversation.group)
            decryptMessageAndStartPlaying(button, bar);
        else
            startPlaying(button, bar);
    }

    /**
     * @param button button that opened listener
     * @param bar buffering bar
     *
     * Starts decrypting task and if it's, or has been successful call startPlaying
     */
    private void decryptMessageAndStartPlaying(ImageView button, ProgressBar bar) {
        // Check if encrypted message is already decrypted
        if (new File(playable.getPlayURL(activity)).exists()) {
            startPlaying(button, bar);
            return;
        }

        // No internet
        if (!activity.isConnected()) {
            activity.showInternetErrorDialog((dialog, which) -> {
                // Confirming the dialog retries by clicking the same button again.
                button.callOnClick();
            });
            resetPlaying(button, bar);
            return;
        }

        // Decrypt encrypted message; the task starts itself and reports on the UI thread, so the
        // click does not wait for the download. If it's not successful reset the button
        new DecryptVoiceTask(activity, (Message) playable, success -> {
            if (success) {
                startPlaying(button, bar);
            }
            else
                resetPlaying(button, bar);
        });
    }

    /**
     * @param button button that opened listener
     * @param bar buffering bar
     *
     * Set stop button back to play button and stop bar from buffering
     */
    private void resetPlaying(ImageView button, ProgressBar bar) {
        button.setImageResource(R.drawable.voice_play);
        bar.setIndeterminate(false);
    }

    /**
     * @param button button that opened listener
     * @param bar buffering bar
     *
     * Sets DashboardActivity actions
     */
    public void setStopActions(ImageView button, ProgressBar bar) {
        // Progress is in milliseconds; e.g. a 30-second item gets max 30000.
        DashboardActivity.progressBarAction = progress -> {
            bar.post(() -> {
                AppCompatSeekBar seekBar;

                if (bar.getParent() instanceof ViewGroup)
                    seekBar = ((ViewGroup) bar.getParent()).findViewById(R.id.seek_bar);
                else
                    seekBar = null;

                bar.setProgress(progress);
                bar.setMax(playable.getLength() * 1000);

                if (seekBar != null) {
                    // Preparing progress bar to show seek bar
                    if (progress > 1) {
                        seekBar.setVisibility(View.VISIBLE);
                        seekBar.setOnSeekBarChangeListener(barListener);
                        seekBar.setProgress(progress);
                        seekBar.setMax(playable.getLength() * 1000);
                    }
                }

                // Updates time if we're in VoiceDetailActivity
                if (VoiceDetailActivity.Companion.getPlayer() != null) {
                    if (bar.getParent().getParent() instanceof ConstraintLayout) {
                        TextView time = ((ConstraintLayout) bar.getParent().getParent()).findViewById(R.id.poster_time);
                        // Shown in whole seconds, e.g. progress 65000 gives "01:05".
                        time.setText(DateUtils.formatElapsedTime(progress / 1000));
                    }
                }
            });
        };

        // Runs on stop, replacement or completion and returns the button, bar and seek bar to
        // idle.
        DashboardActivity.playerStopAction = aBoolean -> {
            button.setImageResource(R.drawable.voice_play);
            bar.setIndeterminate(false);
            bar.setProgress(0);
            bar.setMax(1);

            AppCompatSeekBar seekBar;

            if (bar.getParent() instanceof ViewGroup)
                seekBar = ((ViewGroup) bar.getParent()).findViewById(R.id.seek_bar);
            else
                seekBar = null;

            // Resetting progress and hiding seek bar (if any)
            if (seekBar != null) {
                seekBar.setProgress(0);
                seekBar.setMax(1);
                seekBar.setVisibility(View.GONE);
            }

            DashboardActivity.progressBarAction = null;
            // Must come before playTime is set to -1, because callApiTask reads playTime.
            callApiTask();

            DashboardActivity.playTime = -1;
            DashboardActivity.progressBlocked = false;
            ConversationActivity.spotifyModePosition = -1;
            pausedManually = false;
        };
    }

    /**
     * @param button button that opened listener
     * @param bar buffering bar
     *
     * Creates new MediaPlayer and prepareAsync() it
     */
    private void startPlaying(ImageView button, ProgressBar bar) {
        MediaPlayer mediaPlayer = new MediaPlayer();

        try {
            // Uses the exception message as a marker. It is checked in the catch below, so offline
            // and data-source failures are told apart.
            if (!activity.isConnected())
                throw new IOException("Not connected");

            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setDataSource(playable.getPlayURL(activity));

            // Published before prepareAsync, so a click during buffering finds this player and can
            // cancel it.
            DashboardActivity.player = mediaPlayer;
            DashboardActivity.playableUniqueCode = playable.getUniqueCode();

            setStopActions(button, bar);

            mediaPlayer.setOnPreparedListener(mp -> {
                // This means that player was stopped while preparing
                if (DashboardActivity.player == null)
                    return;

                DashboardActivity.playTime = 0;
                button.setImageResource(R.drawable.voice_pause);
                bar.setIndeterminate(false);
                AppCompatSeekBar seekBar = null;

                if (bar.getParent() instanceof ViewGroup)
                    seekBar = ((ViewGroup) bar.getParent()).findViewById(R.id.seek_bar);

                // Showing and preparing progress bar to show seek bar
                if (seekBar != null) {
                    seekBar.setVisibility(View.VISIBLE);
                    seekBar.setOnSeekBarChangeListener(barListener);
                }

                mp.start();
                new PlayTimeTask(new Handler(), mediaPlayer, playable.getLength());
            });

            mediaPlayer.setOnCompletionListener((mp) -> {
                // resetDashboardProperties runs the stop action, which sets spotifyModePosition to
                // -1. The position is saved and restored so checkNextVoiceDetail can advance to
                // the next item.
                mp.release();
                int position = ConversationActivity.spotifyModePosition;
                resetDashboardProperties(button);
                ConversationActivity.spotifyModePosition = position;

                checkNextVoiceDetail(bar);
            });

            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            // This player was never published, so nothing else releases it.
            mediaPlayer.release();
            activity.showInternetErrorDialog((dialog, which) -> {
                onClick(button);
            }, !"Not connected".equals(e.getMessage()));
            resetDashboardProperties(button);
        }
    }

    /**
     * @param bar progress bar to check
     *
     * Check if VoiceDetailActivity is running and play next voice,
     * if ConversationActivity is playing voices in row and play next,
     * if else do nothing
     */
    private void checkNextVoiceDetail(ProgressBar bar) {
        // Check if this progress bar is in voice detail (user clicked next button / player started on closing voice detail)
        // If it is play next voice detail
        if (!stoppedManually && VoiceDetailActivity.Companion.getPlayer() != null) {
            VoiceDetailActivity.Companion.setPlayer(null);
            try {
                ConstraintLayout view = (ConstraintLayout) bar.getParent().getParent().getParent();
                view.findViewById(R.id.voice_detail_next).callOnClick();
            }
            catch (ClassCastException | NullPointerException e) {
                e.printStackTrace();
            }
        }
        else {
            // The manual stop is used for one completion only.
            stoppedManually = false;
        }

        // Play next conversation item
        if (activity instanceof ConversationActivity) {
            if (ConversationActivity.spotifyModePosition != -1) {
                final ConversationActivity conversationActivity = (ConversationActivity) activity;
                final RecyclerView view = conversationActivity.findViewById(R.id.conversation_list);

                // Pre-increment moves to the next row. The 5 ms delay gives the scroll time to lay
                // out the row before it is looked up.
                view.smoothScrollToPosition(++ConversationActivity.spotifyModePosition);
                new Handler().postDelayed(() -> {
                    View messageView = null;

                    try {
                        messageView = Objects.requireNonNull(view.getLayoutManager()).findViewByPosition(ConversationActivity.spotifyModePosition);
                    }
                    catch (NullPointerException ignored) {}

                    if (view.getVisibility() == View.VISIBLE && messageView != null) {
                        // size >= position + 1 means the index is valid. Past the end, auto-play
                        // stops by resetting the position to -1.
                        if (conversationActivity.adapter.messages.size() >= ConversationActivity.spotifyModePosition + 1) {
                            ItemPlayListener itemPlayListener = new ItemPlayListener(
                                    conversationActivity,
                                    messageView.findViewById(R.id.item_play),
                                    conversationActivity.adapter.messages.get(ConversationActivity.spotifyModePosition),
                                    messageView.findViewById(R.id.progress_bar)
                            );

                            itemPlayListener.onClick(messageView.findViewById(R.id.item_play));
                        }
                        else {
                            ConversationActivity.spotifyModePosition = -1;
                        }
                    }
                    else {
                        ConversationActivity.spotifyModePosition = -1;
                    }
                }, 5);
            }
        }
    }

    /**
     * Lets API know how far did we get in timeline
     */
    private void callApiTask() {
        // Run this only if we've played voice
        if (playable instanceof Voice) {
            // Only voices are reported. time is in milliseconds and can still be -1 if stopped
            // before onPrepared set it to 0.
            final String code = ((Voice) playable).code;
            final String time = Integer.toString(DashboardActivity.playTime);

            new ApiTask(activity, ApiTaskMethod.PLAY_VOICE, (ApiResponse r) -> {
            }, new HashMap<String, String>(){{
                put("code", code);
                put("time", time);
            }});
        }
    }

    /**
     * @param button button that opened listener
     *
     * Set play button and reset static DashboardActivity player fields
     */
    private void resetDashboardProperties(ImageView button) {
        // Runs the stop action first and never stops or releases the player itself; callers do
        // that.
        if (DashboardActivity.playerStopAction != null)
            DashboardActivity.playerStopAction.accept(true);
        button.setImageResource(R.drawable.voice_play);
        DashboardActivity.player = null;
        DashboardActivity.playerStopAction = null;
        DashboardActivity.playableUniqueCode = "";
        DashboardActivity.progressBarAction = null;
    }
}

package cz.zenrarex.justtalk.Activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import cz.zenrarex.justtalk.Adapter.VoiceListAdapter;
import cz.zenrarex.justtalk.Api.Entity.Voice;
import cz.zenrarex.justtalk.Listener.ItemPlayListener;
import cz.zenrarex.justtalk.Listener.NavigationListener;
import cz.zenrarex.justtalk.R;

import java.util.Objects;

import pl.bclogic.pulsator4droid.library.PulsatorLayout;

/**
 * ActivityNavigation extends {@link Activity} and it has default navigation behaviour.
 */
public abstract class ActivityNavigation extends Activity  {

    /**
     * Boolean whether activity data shall be reloaded on resume or not.
     */
    public static boolean shallReload = false;

    /**
     * {@link Voice} that was selected and is updated in the list on resume.
     */
    public static Voice voiceSelected = null;

    /**
     * {@link BottomNavigationView} contains all navigation menu elements.
     */
    public BottomNavigationView navigation = null;

    /**
     * {@link NavigationListener} takes care of navigation element change.
     */
    public NavigationListener navigationListener = null;

    /**
     * Position of selected {@link Voice} position.
     */
    public int voiceSelectedId = -1;

    /**
     * Position of selected item in adapter position.
     */
    public int voiceAdapterPositionId = -1;

    /**
     * Navigation element position to show how many notifications were appended.
     */
    protected final static int NAVIGATION_NOTIFICATION_ICON_POSITION = 1;

    /**
     * TRUE if back pressed shall navigate to previous activity.
     */
    protected boolean allowBackPress = false;

    /**
     * TRUE if transition animation shall be removed when leaving activity.
     */
    protected boolean removeAnimation = true;

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The navigation field starts as null and must be assigned by the calls above before its
        // menu is used.
        super.onCreate(savedInstanceState);
        NavigationListener listener = new NavigationListener(this);
        listener.init(this);
        // The menu needs at least two items, since index 1 receives the notifications icon.
        navigation.getMenu().getItem(NAVIGATION_NOTIFICATION_ICON_POSITION).setIcon(R.drawable.menu_notifications);
    }

    /**
     * Removes animation when hiding activity.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (removeAnimation) {
            // Zero resources disable the transition animation for leaving this activity.
            overridePendingTransition(0, 0);
        }
    }

    /**
     * Reloads whole activity if {@link #shallReload} is TRUE.
     * Otherwise updates the selected voice in current activity elements.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // A full reload takes precedence, and a pending selected voice is left untouched for a
        // later resume.
        if (shallReload) {
            toggleGif(true);
            initTask();
            // The flag is static and shared by all navigation activities, so the first one to
            // resume consumes it.
            shallReload = false;
        } else if (voiceSelected != null && voiceSelectedId != -1 && voiceAdapterPositionId != -1) {
            if (findViewById(R.id.voice_list) != null) {
                updateCommentedVoice();
            }
        }
    }

    /**
     * Updates comment count in voice list item after commenting.
     */
    protected void updateCommentedVoice() {
        RecyclerView list = findViewById(R.id.voice_list);

        VoiceListAdapter adapter = (VoiceListAdapter) list.getAdapter();
        // Overwrites new voice in list.
        adapter.voices.set(voiceSelectedId, voiceSelected);

        // This returns null when the item is scrolled off screen; then only the data changes, and
        // the rebind below shows it later.
        View layout = list.getLayoutManager().findViewByPosition(voiceAdapterPositionId);
        if (layout != null) {
            ImageView button = layout.findViewById(R.id.item_play);
            TextView commentsCount = layout.findViewById(R.id.comment_count);
            // Sets up button listener to new position.
            button.setOnClickListener(new ItemPlayListener(ActivityNavigation.this, button, voiceSelected));
            // Re-sets new number of comments.
            commentsCount.setText(Integer.toString(voiceSelected.comments));
        }

        adapter.notifyDataSetChanged();
        // Resetting these values makes the update happen only once per selection.
        voiceSelected = null;
        voiceSelectedId = -1;
        voiceAdapterPositionId = -1;
    }

    /**
     * Initialises pulsing Spotify icon behaviour.
     */
    protected void initSpotifyMode() {
        PulsatorLayout pulsator = findViewById(R.id.pulsator);
        ImageView mode = findViewById(R.id.spotify_mode);
        if (pulsator != null && mode != null) {
            pulsator.start();
            mode.setOnClickListener(item -> {
                RecyclerView list = findViewById(R.id.voice_list);
                if (list != null && list.getVisibility() == View.VISIBLE) {
                    ItemPlayListener.stopPlaying();

                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    // Any dialog already shown under this tag is removed first, so only one detail
                    // dialog exists.
                    Fragment prev = getSupportFragmentManager().findFragmentByTag("VOICE_DETAIL");
                    if (prev != null) {
                        ft.remove(prev);
                    }
                    ft.addToBackStack(null);

                    VoiceDetailActivity dialog = new VoiceDetailActivity();
                    dialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.ImageDialogStyle);

                    int pos = 0;
                    try {
                        // Falls back to position 0 when there is no layout manager or no fully
                        // visible item; the thrown exception sends NO_POSITION into the same
                        // fallback.
                        int visible = Objects.requireNonNull((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
                        if (visible == RecyclerView.NO_POSITION) {
                            throw new NullPointerException();
                        }
                        // voicesPosition indexes the voices, not the rows: a header row is skipped.
                        pos = Math.max(0, visible - ((VoiceListAdapter) list.getAdapter()).extra);
                    } catch (NullPointerException ignored) {}
                    VoiceDetailActivity.Companion.setVoicesPosition(pos);
                    dialog.show(ft, "VOICE_DETAIL");
                }
            });
        }
    }

    /**
     * Stays on current activity unless {@link #allowBackPress} is TRUE.
     */
    @Override
    public void onBackPressed() {
        // Back presses are ignored unless the subclass enables them.
        if (allowBackPress) {
            super.onBackPressed();
        }
    }
}

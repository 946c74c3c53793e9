/*
 * Checks voice playback under Robolectric's media player shadow. The play button on a dashboard
 * row toggles play and pause, and leaving the screen stops playback and reports the played seconds
 * to the server. It also checks the voice detail dialog, which steps through a list, likes,
 * shares, and opens the voice in view on a scrolled profile. Playing time is moved by idling the
 * main looper, which also advances the shadowed player. Every check reads the static
 * DashboardActivity.player, which is shared across screens.
 */
package cz.zenrarex.justtalk.Activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import cz.zenrarex.justtalk.Api.ApiTaskMethod;
import cz.zenrarex.justtalk.Api.Entity.User;
import cz.zenrarex.justtalk.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.Map;

public class PlayTest extends VoiceTestBase {

    /** The device's part: the player knows the stream at the voice's URL (12 s long). */
    static String streamable(User author, String code) {
        // The path mirrors where the server stores an upload, data/voice/<user>/<code>.m4a. The
        // shadow player accepts only sources registered through addMediaInfo, here with a 12000 ms
        // duration and no preparation delay.
        String url = MainActivity.API_URL + "/data/voice/" + author.username + "/" + code + ".m4a";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(12000, 0));
        return url;
    }

    static void play(long millis) {
        // Moves the main looper's clock by the given time and runs everything that falls due, so
        // UI callbacks and the shadowed player advance together.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static DataSource playing() {
        return shadowOf(DashboardActivity.player).getDataSource();
    }

    @Test
    public void playPausesResumesAndReportsThePlayTime() throws Exception {
        User me = registerAndLogIn(newName("play"));
        String code = uploadVoice(me, "Song", "[\"rock\"]", null);
        String url = streamable(me, code);
        // Reading the file back through its URL shows the upload reached the server byte for byte
        // before playback is tried.
        try (InputStream stream = new URL(url).openStream()) {
            assertArrayEquals(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'}, stream.readAllBytes());
        }
        ActivityController<DashboardActivity> controller = Robolectric.buildActivity(DashboardActivity.class).setup();
        DashboardActivity dashboard = controller.get();
        // The list fills asynchronously; row 0 is the only voice uploaded, so its play button is
        // the one used below.
        waitFor(() -> count(dashboard) > 0);
        View button = row(dashboard, 0).findViewById(R.id.item_play);

        button.performClick();
        // 3500 ms of play is the first and only stretch that counts toward the report checked at
        // the end.
        play(3500);
        assertEquals(DataSource.toDataSource(url), playing());
        assertTrue(DashboardActivity.player.isPlaying());
        assertEquals(R.drawable.voice_pause, image(button));

        // The 2000 ms spent paused after this click must not be counted as played time.
        button.performClick();
        assertFalse(DashboardActivity.player.isPlaying());
        assertEquals(R.drawable.voice_play, image(button));
        play(2000);
        button.performClick();
        assertTrue(DashboardActivity.player.isPlaying());
        assertEquals(R.drawable.voice_pause, image(button));

        // Leaving the screen stops playback after 3.5 s played.
        controller.pause();
        assertEquals(R.drawable.voice_play, image(button));
        // The play report reaches the server asynchronously, so the test waits for an entry with
        // this voice's code.
        waitFor(() -> SERVER.plays.stream().anyMatch(p -> code.equals(p.get("code"))));
        Map<String, String> report = SERVER.plays.stream().filter(p -> code.equals(p.get("code"))).findFirst().get();
        // 3500 ms played before the pause gives "3", so the reported time drops fractional
        // seconds; the 2 s spent paused are not added, otherwise it would read "5".
        assertEquals("3", report.get("time"));
        assertEquals(me.username, report.get("username"));
    }

    @Test
    public void voiceDetailPlaysThroughTheListAndLikesAndShares() {
        User me = registerAndLogIn(newName("dtl"));
        User other = otherUser(newName("dtlo"));
        // The logged-in user follows the author so the author's voices appear on the dashboard;
        // the newer upload is listed first.
        follow(me, other);
        String older = uploadVoice(other, "Older", "[\"rock\"]", null);
        String newer = uploadVoice(other, "Newer", "[\"rock\"]", null);
        String olderUrl = streamable(other, older), newerUrl = streamable(other, newer);
        DashboardActivity dashboard = openDashboard();
        // The returned row is not used; the call only reaches the first row before the detail
        // opens.
        row(dashboard, 0);

        // Frames must not move the clock, or the dialog's progress bar plays each voice to its end at once.
        ShadowChoreographer.setPaused(true);
        // The detail opens under the tag VOICE_DETAIL on the first listed voice, "Newer", and
        // starts playing it.
        dashboard.findViewById(R.id.spotify_mode).performClick();
        play(500);
        View detail = dashboard.getSupportFragmentManager().findFragmentByTag("VOICE_DETAIL").getView();
        assertEquals("Newer", text(detail, R.id.voice_name));
        assertEquals(DataSource.toDataSource(newerUrl), playing());
        assertTrue(DashboardActivity.player.isPlaying());

        // Next moves down the list to "Older"; it is the last voice, so the next button shows its
        // disabled drawable.
        detail.findViewById(R.id.voice_detail_next).performClick();
        play(500);
        assertEquals("Older", text(detail, R.id.voice_name));
        assertEquals(DataSource.toDataSource(olderUrl), playing());
        assertEquals(R.drawable.voice_detail_next_disabled, image(detail.findViewById(R.id.voice_detail_next)));

        detail.findViewById(R.id.voice_detail_previous).performClick();
        play(500);
        assertEquals("Newer", text(detail, R.id.voice_name));
        assertEquals(DataSource.toDataSource(newerUrl), playing());

        // Both icons and the dashboard row's counters change right away, while the server records
        // the like and share asynchronously; the waitFor below checks the server side.
        detail.findViewById(R.id.voice_detail_like).performClick();
        detail.findViewById(R.id.voice_detail_share).performClick();
        assertEquals(R.drawable.voice_below_liked, image(detail.findViewById(R.id.voice_detail_like)));
        assertEquals(R.drawable.voice_below_shared, image(detail.findViewById(R.id.voice_detail_share)));
        View row = row(dashboard, 0);
        assertEquals("1", text(row, R.id.like_count));
        assertEquals("1", text(row, R.id.share_count));
        waitFor(() -> actors(ApiTaskMethod.GET_LIKES, newer).contains(me.username)
                && actors(ApiTaskMethod.GET_SHARES, newer).contains(me.username));

        // On a profile scrolled to a voice row, the detail opens the voice on top (row 0 is the header).
        for (int i = 1; i <= 4; i++) {
            // Four more voices give the profile a header plus six voices, the seven rows the loop
            // below waits for.
            streamable(other, uploadVoice(other, "Ida " + i, "[\"rock\"]", null));
        }
        // The profile user is passed as JSON in the userJson extra.
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, new Intent().putExtra("userJson", new Gson().toJson(other))).setup().get();
        RecyclerView list = list(profile);
        // Paused frames hold the screen's messages until the clock moves.
        waitFor(() -> {
            // Each poll moves the clock by 20 ms so the held messages can run.
            play(20);
            return count(profile) == 7;
        });
        ((LinearLayoutManager) list.getLayoutManager()).scrollToPositionWithOffset(2, 0);
        // With no real window the list is not laid out on its own, so it is measured and laid out
        // by hand at 320 by 300 px for the scroll to take effect.
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 300);
        assertEquals("Ida 3", text(list.getChildAt(0), R.id.item_name));
        profile.findViewById(R.id.spotify_mode).performClick();
        play(500);
        // The detail opens on the topmost visible voice, "Ida 3", not on the newest one.
        assertEquals("Ida 3", text(profile.getSupportFragmentManager().findFragmentByTag("VOICE_DETAIL").getView(), R.id.voice_name));
    }
}

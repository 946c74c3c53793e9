package cz.zenrarex.justtalk.Activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import cz.zenrarex.justtalk.Api.ApiTaskMethod;
import cz.zenrarex.justtalk.Api.Entity.User;
import cz.zenrarex.justtalk.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.Map;

public class PlayTest extends VoiceTestBase {

    /** The device's part: the player knows the stream at the voice's URL (12 s long). */
    static String streamable(User author, String code) {
        String url = MainActivity.API_URL + "/data/voice/" + author.username + "/" + code + ".m4a";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(12000, 0));
        return url;
    }

    static void play(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static String playing() {
        return shadowOf(DashboardActivity.player).getDataSource().toString();
    }

    @Test
    public void playPausesResumesAndReportsThePlayTime() throws Exception {
        User me = registerAndLogIn(newName("play"));
        String code = uploadVoice(me, "Song", "[\"rock\"]", null);
        String url = streamable(me, code);
        try (InputStream stream = new URL(url).openStream()) {
            assertArrayEquals(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'}, stream.readAllBytes());
        }
        ActivityController<DashboardActivity> controller = Robolectric.buildActivity(DashboardActivity.class).setup();
        DashboardActivity dashboard = controller.get();
        waitFor(() -> count(dashboard) > 0);
        View button = row(dashboard, 0).findViewById(R.id.item_play);

        button.performClick();
        play(3500);
        assertEquals(DataSource.toDataSource(url).toString(), playing());
        assertTrue(DashboardActivity.player.isPlaying());
        assertEquals(R.drawable.voice_pause, image(button));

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
        waitFor(() -> !SERVER.plays.isEmpty() && SERVER.plays.stream().anyMatch(p -> code.equals(p.get("code"))));
        Map<String, String> report = SERVER.plays.stream().filter(p -> code.equals(p.get("code"))).findFirst().get();
        assertEquals("3", report.get("time"));
        assertEquals(me.username, report.get("username"));
    }
}

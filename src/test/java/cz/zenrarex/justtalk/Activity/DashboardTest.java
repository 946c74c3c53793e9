package cz.zenrarex.justtalk.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import cz.zenrarex.justtalk.Api.ApiTaskMethod;
import cz.zenrarex.justtalk.Api.Entity.User;
import cz.zenrarex.justtalk.R;

import org.junit.Test;

public class DashboardTest extends VoiceTestBase {

    @Test
    public void feedShowsFollowedOwnAndSharedVoicesNewestFirst() {
        User me = registerAndLogIn(newName("feed"));
        User followed = otherUser(newName("fold"));
        User stranger = otherUser(newName("strg"));
        follow(me, followed);
        uploadVoice(followed, "Followed voice", "[\"rock\"]", null);
        uploadVoice(me, "My voice", "[\"rock\"]", null);
        String shared = uploadVoice(stranger, "Shared voice", "[\"rock\"]", null);
        uploadVoice(stranger, "Unseen voice", "[\"rock\"]", null);
        callAs(followed, ApiTaskMethod.TOGGLE_SHARE_VOICE, params("code", shared));

        DashboardActivity dashboard = openDashboard();

        assertEquals(3, count(dashboard));
        View first = row(dashboard, 0);
        assertEquals("Shared voice", text(first, R.id.item_name));
        assertEquals(dashboard.getString(R.string.voice_shared, followed.username), text(first, R.id.voice_info));
        assertEquals("My voice", text(row(dashboard, 1), R.id.item_name));
        assertEquals(View.GONE, row(dashboard, 1).findViewById(R.id.voice_info).getVisibility());
        assertEquals("Followed voice", text(row(dashboard, 2), R.id.item_name));
    }
}

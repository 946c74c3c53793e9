/*
 * Checks DashboardActivity's voice feed against the server. It covers which voices appear and in
 * what order, how a swipe refresh holds new voices behind the new-posts button, paging after a
 * full page, the cached feed when offline, and the messages icon. Helpers from VoiceTestBase set
 * up data through API calls and read the laid-out list. Each test builds its state before opening
 * the dashboard, because the feed is read when the activity loads, and waitFor covers the
 * asynchronous loads.
 */
package cz.zenrarex.justtalk.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cz.zenrarex.justtalk.Api.ApiFile;
import cz.zenrarex.justtalk.Api.ApiTaskMethod;
import cz.zenrarex.justtalk.Api.Entity.User;
import cz.zenrarex.justtalk.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.Map;

public class DashboardTest extends VoiceTestBase {

    @Test
    public void feedShowsFollowedOwnAndSharedVoicesNewestFirst() {
        User me = registerAndLogIn(newName("feed"));
        User followed = otherUser(newName("fold"));
        User stranger = otherUser(newName("strg"));
        // The user follows one account, so the feed should hold that account's voice, the user's
        // own voice and the stranger's voice that the followed account shares. The stranger's
        // other voice should stay out.
        follow(me, followed);
        uploadVoice(followed, "Followed voice", "[\"rock\"]", null);
        uploadVoice(me, "My voice", "[\"rock\"]", null);
        String shared = uploadVoice(stranger, "Shared voice", "[\"rock\"]", null);
        uploadVoice(stranger, "Unseen voice", "[\"rock\"]", null);
        // Sharing as the followed user puts the stranger's voice into the feed, labelled with the
        // sharer's name.
        callAs(followed, ApiTaskMethod.TOGGLE_SHARE_VOICE, params("code", shared));

        DashboardActivity dashboard = openDashboard();

        // Only three rows: the stranger's unshared voice is left out. Shared voice, uploaded after
        // the other two, comes first.
        assertEquals(3, count(dashboard));
        View first = row(dashboard, 0);
        assertEquals("Shared voice", text(first, R.id.item_name));
        assertEquals(dashboard.getString(R.string.voice_shared, followed.username), text(first, R.id.voice_info));
        assertEquals("My voice", text(row(dashboard, 1), R.id.item_name));
        // The user's own voices carry no shared-by line, so voice_info is gone.
        assertEquals(View.GONE, row(dashboard, 1).findViewById(R.id.voice_info).getVisibility());
        assertEquals("Followed voice", text(row(dashboard, 2), R.id.item_name));
    }

    @Test
    public void newVoicesWaitBehindTheButtonAndTheNextPageIsAskedOnlyAfterAFullPage() throws Exception {
        User me = registerAndLogIn(newName("page"));
        for (int i = 0; i < 21; i++) {
            uploadVoice(me, "Voice " + i, "[\"rock\"]", null);
        }
        DashboardActivity dashboard = openDashboard();
        // Reads the last row of the first load before any refresh.
        row(dashboard, 20);

        // Ten more arrive: a refresh keeps the rows and offers them behind the "new posts" button.
        String newest = null;
        for (int i = 21; i < 31; i++) {
            newest = uploadVoice(me, "Voice " + i, "[\"rock\"]", null);
        }
        swipeRefresh(dashboard);
        View button = dashboard.findViewById(R.id.new_posts_button);
        waitFor(() -> button.getVisibility() == View.VISIBLE);
        assertEquals("Voice 20", text(row(dashboard, 0), R.id.item_name));
        // Page 2 is not cached yet, so nothing so far fetched a further page.
        assertFalse(cached("DASHBOARD_VOICE_LIST_2"));
        button.performClick();
        // The button puts the ten new voices on top: 30 rows, with Voice 30 first.
        waitFor(() -> count(dashboard) == 30 && "Voice 30".equals(text(row(dashboard, 0), R.id.item_name)));

        // Reaching row 20 of the longer list asks for the next page. That page adds Voice 0 as row
        // 30 and is cached under the page-2 key.
        row(dashboard, 20);
        waitFor(() -> count(dashboard) == 31);
        assertEquals("Voice 0", text(row(dashboard, 30), R.id.item_name));
        assertTrue(cached("DASHBOARD_VOICE_LIST_2"));

        // With no new voice, a refresh puts initialData's dvc in place: the like count changes in the row.
        callAs(otherUser(newName("liker")), ApiTaskMethod.TOGGLE_LIKE_TO_VOICE, params("code", newest));
        swipeRefresh(dashboard);
        // Only the row's like count changes: the button stays hidden and all 31 rows remain.
        waitFor(() -> "1".equals(text(row(dashboard, 0), R.id.like_count)));
        assertEquals(View.GONE, button.getVisibility());
        assertEquals(31, count(dashboard));
    }

    @Test
    public void refreshWithoutFreshVoicesOffersNewPostsThatReload() throws Exception {
        User me = registerAndLogIn(newName("news"));
        // The voice is removed on the server after the dashboard showed it, so the refresh finds
        // the feed changed without any fresh voice.
        String code = uploadVoice(me, "Soon gone", "[\"rock\"]", null);
        DashboardActivity dashboard = openDashboard();
        callAs(me, ApiTaskMethod.REMOVE_VOICE, params("code", code));

        swipeRefresh(dashboard);
        View button = dashboard.findViewById(R.id.new_posts_button);
        waitFor(() -> button.getVisibility() == View.VISIBLE);
        // The old row stays in place until the button is pressed.
        assertEquals("Soon gone", text(row(dashboard, 0), R.id.item_name));

        button.performClick();
        // Reloading leaves one error row with no_records, since the only voice is gone.
        waitFor(() -> count(dashboard) == 1 && row(dashboard, 0).getId() == R.id.text_error);
        assertEquals(dashboard.getString(R.string.no_records), text(row(dashboard, 0), R.id.text_error));
    }

    @Test
    public void offlineTheCachedFeedIsShown() {
        User me = registerAndLogIn(newName("offl"));
        uploadVoice(me, "Kept voice", "[\"rock\"]", null);
        // The first, online open fills the cache that the offline open then reads.
        openDashboard();

        setOnline(false);
        DashboardActivity offline = openDashboard();
        assertEquals("Kept voice", text(row(offline, 0), R.id.item_name));
    }

    @Test
    public void messagesIconTellsOfNewMessages() throws Exception {
        User me = registerAndLogIn(newName("msgs"));
        User other = otherUser(newName("sndr"));
        // The two users request each other, making it a conversation. The id comes from the other
        // user's request.
        String id = (String) callAs(other, ApiTaskMethod.REQUEST_CONVERSATION, params("recipient", me.username)).data.get("id");
        callAs(me, ApiTaskMethod.REQUEST_CONVERSATION, params("recipient", other.username));
        Thread.sleep(1100); // the stand-in keeps times in whole seconds
        Map<String, ApiFile> files = new HashMap<>();
        files.put("message", new ApiFile("message", new byte[]{1, 2, 3}));
        // A three-byte message body matches the length parameter of 3.
        callAs(other, ApiTaskMethod.UPLOAD_MESSAGE, params("id", id, "length", "3", "authorPass", "a", "recipientPass", "b"), files);

        DashboardActivity dashboard = openDashboard();
        // An unread message switches the icon to up_messages.
        assertEquals(R.drawable.up_messages, image(dashboard.findViewById(R.id.open_conversations)));
    }

    @Test
    public void messagesIconStillUpdatesAfterTheUserComesBack() {
        registerAndLogIn(newName("back"));
        // The controller is kept so the activity can go through pause, stop, restart, start and
        // resume, as when the user leaves and comes back.
        ActivityController<DashboardActivity> controller = Robolectric.buildActivity(DashboardActivity.class).setup();
        DashboardActivity dashboard = controller.get();
        waitFor(() -> count(dashboard) > 0);
        controller.pause().stop().restart().start().resume();

        // A message arrives, as NotificationListener tells of it.
        ConversationsActivity.unreadConversations.add("c1");
        // UpdateMessagesIcon is the local broadcast the dashboard listens for. The receiver must
        // still be registered after the restart cycle for the icon to change.
        LocalBroadcastManager.getInstance(app()).sendBroadcast(new Intent("UpdateMessagesIcon"));
        // LocalBroadcastManager delivers through the main looper, so running that looper is needed
        // before the icon can be checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.up_messages, image(dashboard.findViewById(R.id.open_conversations)));
    }
}

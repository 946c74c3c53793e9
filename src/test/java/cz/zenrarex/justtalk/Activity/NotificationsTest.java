/*
 * Drives the notifications screen under Robolectric against the test server. A second user follows
 * the logged-in user, likes and shares one of their voices, and comments on it with a mention. The
 * test checks that the list shows one row per event, newest first, and that following back from a
 * row updates the button and reaches the server. It also checks that tapping the comment row goes
 * through the dashboard to the comment screen of the right voice.
 */
package cz.zenrarex.justtalk.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import cz.zenrarex.justtalk.Adapter.CommentListAdapter;
import cz.zenrarex.justtalk.Api.ApiTaskMethod;
import cz.zenrarex.justtalk.Api.Entity.User;
import cz.zenrarex.justtalk.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

public class NotificationsTest extends VoiceJobsBase {

    @Test
    public void listsWhatOthersDidFollowsBackAndOpensTheComments() {
        User me = registerAndLogIn(newName("not"));
        User other = otherUser(newName("oth"));
        // uploadVoice returns the voice's code, which the like, share and comment calls below use
        // to name the voice.
        String code = uploadVoice(me, "Evening", "[\"pop\"]", null);
        ok(callAs(other, ApiTaskMethod.TOGGLE_WATCHING, params("recipient", me.username)));
        ok(callAs(other, ApiTaskMethod.TOGGLE_LIKE_TO_VOICE, params("code", code)));
        ok(callAs(other, ApiTaskMethod.TOGGLE_SHARE_VOICE, params("code", code)));
        // A comment that contains @username gives two rows below, a comment and a mention, so
        // these four actions make five rows.
        comment(other, code, "Great @" + me.username, "");

        NotificationsActivity screen = Robolectric.buildActivity(NotificationsActivity.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.notification_list);
        // The list loads asynchronously, so the test polls until all five rows are bound instead
        // of asserting at once.
        waitFor(() -> list.getAdapter().getItemCount() == 5);
        List<View> rows = rows(list);
        // The order is the reverse of the actions above: the comment and its mention come first
        // and the follow comes last, at index 4.
        String[] texts = {"commented on your voice", "mentioned you", "shared your voice", "liked your voice", "started following you"};
        for (int i = 0; i < texts.length; i++) {
            assertEquals(other.username + " " + texts[i], text(rows.get(i), R.id.item_name));
        }

        // Row 4 is the follow notification, so its follow button follows the other user back.
        rows.get(4).findViewById(R.id.follow_button).performClick();
        // The label flips as soon as the button is clicked, while the server request finishes
        // later; the next line waits for that.
        assertEquals(screen.getString(R.string.stop_following), text(rows(list).get(4), R.id.follow_button));
        // The follow counts only once page 1 of the user's following list holds exactly one entry.
        waitFor(() -> list(call(ApiTaskMethod.GET_FOLLOWING, params("username", me.username, "page", "1")), "objects").size() == 1);

        // Row 0 is the comment notification; it starts an activity with the SHOW_VOICE_COMMENTS
        // action rather than the comment screen itself.
        rows(list).get(0).performClick();
        Intent show = shadowOf(screen).getNextStartedActivity();
        assertEquals("SHOW_VOICE_COMMENTS", show.getAction());
        // The dashboard is built from that intent and opens CommentActivity asynchronously, so the
        // test waits until a started activity is queued.
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class, show).setup().get();
        waitFor(() -> shadowOf(dashboard).peekNextStartedActivity() != null);
        Intent comments = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(CommentActivity.class.getName(), comments.getComponent().getClassName());
        CommentActivity commentScreen = Robolectric.buildActivity(CommentActivity.class, comments).setup().get();
        assertEquals("Evening", text(commentScreen.findViewById(R.id.record_label), R.id.item_name));
        RecyclerView commentList = commentScreen.findViewById(R.id.comment_list);
        // The adapter's comments field is read directly, because only the loaded data shows that
        // the single comment has arrived.
        waitFor(() -> ((CommentListAdapter) commentList.getAdapter()).comments.size() == 1);
        assertTrue(text(rows(commentList).get(0), R.id.item_name).startsWith("Great @" + me.username));
    }
}

package cz.zenrarex.justtalk.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import cz.zenrarex.justtalk.Adapter.CommentListAdapter;
import cz.zenrarex.justtalk.Api.ApiTaskMethod;
import cz.zenrarex.justtalk.Api.Entity.User;
import cz.zenrarex.justtalk.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class CommentTest extends VoiceJobsBase {

    @Test
    public void readsWritesRepliesMentionsAndDeletesComments() {
        User me = registerAndLogIn(newName("cmt"));
        User other = otherUser(newName("oth"));
        User friend = otherUser(newName("fri"));
        String code = uploadVoice(me, "Morning song", "[\"rock\"]", null);
        String nice = comment(other, code, "Nice", "");
        comment(other, code, "Thanks to you", nice);

        // From the dashboard row's comment button to the comment screen.
        ActivityController<DashboardActivity> dashboardController = Robolectric.buildActivity(DashboardActivity.class).setup();
        DashboardActivity dashboard = dashboardController.get();
        RecyclerView voices = dashboard.findViewById(R.id.voice_list);
        View voiceRow = row(voices, R.id.item_name, "Morning song");
        assertEquals("2", text(voiceRow, R.id.comment_count));
        voiceRow.findViewById(R.id.item_comment).performClick();
        Intent open = shadowOf(dashboard).getNextStartedActivity();
        CommentActivity screen = Robolectric.buildActivity(CommentActivity.class, open).setup().get();
        RecyclerView list = screen.findViewById(R.id.comment_list);
        CommentListAdapter adapter = (CommentListAdapter) list.getAdapter();
        waitFor(() -> adapter.comments.size() == 2);
        List<View> rows = rows(list);
        assertEquals("Nice", text(rows.get(0), R.id.item_name));
        assertEquals("Thanks to you", text(rows.get(1), R.id.item_name));

        // Enter sends; an empty text sends nothing.
        EditText edit = screen.findViewById(R.id.edit_comment);
        edit.setText("Hello\n");
        ShadowLooper.idleMainLooper();
        edit.setText("\n");
        ShadowLooper.idleMainLooper();
        assertEquals("Hello", text(rows(list).get(0), R.id.item_name));
        assertEquals(3, adapter.comments.size());

        // A tap on a comment and then a drag beside the rows answer no comment.
        rows = rows(list);
        drag(list, rows.get(0).getTop() + 10, 0);
        drag(list, rows.get(2).getBottom() + 100, 380);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNull(screen.commenting);
        // A tap on another comment while a swipe's animations run leaves the swiped one answered.
        drag(list, rows.get(1).getTop() + 10, 380);
        drag(list, rows.get(0).getTop() + 10, 0);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(text(rows.get(1), R.id.item_name), screen.commenting.text);

        // A swipe on "Hello" makes the next comment a reply to it, shown below it.
        swipe(list, row(list, R.id.item_name, "Hello"));
        edit.setText("Answer\n");
        ShadowLooper.idleMainLooper();
        rows = rows(list);
        assertEquals("Hello", text(rows.get(0), R.id.item_name));
        assertEquals("Answer", text(rows.get(1), R.id.item_name));

        // "@" and letters offer matching users; choosing one completes the name.
        edit.setText("Hi @");
        RecyclerView mentions = screen.findViewById(R.id.mention_list);
        waitFor(() -> mentions.getAdapter().getItemCount() > 1);
        edit.setText("Hi @" + friend.username.substring(0, 5));
        assertEquals(View.VISIBLE, mentions.getVisibility());
        row(mentions, R.id.search_username, friend.username).performClick();
        assertEquals("Hi @" + friend.username, edit.getText().toString());
        edit.append("\n");
        ShadowLooper.idleMainLooper();
        assertEquals("Hi @" + friend.username, text(rows(list).get(0), R.id.item_name));
        assertEquals(5, adapter.comments.size());

        // The author deletes "Hello"; its reply goes with it.
        swipe(list, row(list, R.id.item_name, "Hello"));
        screen.findViewById(R.id.comments_delete).performClick();
        // The click does not wait for the server; the rows go when its reply comes.
        assertEquals(5, adapter.comments.size());
        waitFor(() -> rows(list).size() == 3);

        List<Map<String, Object>> stored = list(call(ApiTaskMethod.GET_COMMENTS, params("code", code, "page", "1")), "comments");
        assertEquals(3, stored.size());
        assertTrue(stored.stream().anyMatch(c -> ("Hi /mention," + friend.username + "/").equals(c.get("text"))));
        List<Map<String, Object>> notes = list(callAs(friend, ApiTaskMethod.GET_NOTIFICATIONS, params("page", "1")), "notifications");
        assertTrue(((String) notes.get(0).get("text")).startsWith("notification_user_mentioned["));

        // Back on the dashboard the row shows the new count.
        screen.finish();
        dashboardController.pause().resume();
        assertEquals("3", text(row(voices, R.id.item_name, "Morning song"), R.id.comment_count));

        // On a list scrolled down, a swipe on a comment answers that comment.
        String first = comment(other, code, "Note 1", "");
        for (int i = 2; i <= 20; i++) {
            comment(other, code, "Note " + i, "");
        }
        CommentActivity scrolled = Robolectric.buildActivity(CommentActivity.class, open).setup().get();
        RecyclerView longList = scrolled.findViewById(R.id.comment_list);
        waitFor(() -> longList.getAdapter().getItemCount() == 23);
        longList.scrollToPosition(22);
        longList.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        longList.layout(0, 0, 480, 600);
        View note = null;
        for (int i = 0; i < longList.getChildCount(); i++) {
            note = "Note 1".equals(text(longList.getChildAt(i), R.id.item_name)) ? longList.getChildAt(i) : note;
        }
        assertTrue(longList.getChildAdapterPosition(longList.getChildAt(0)) > 0);
        swipe(longList, note);
        ((EditText) scrolled.findViewById(R.id.edit_comment)).setText("Reply\n");
        waitFor(() -> list(call(ApiTaskMethod.GET_COMMENTS, params("code", code, "page", "1")), "comments").stream()
                .anyMatch(c -> "Reply".equals(c.get("text")) && first.equals(((Map<?, ?>) c.get("reaction")).get("id"))));

        // After a scroll, a swipe on another comment takes the highlight off the one swiped before.
        View swiped = longList.getChildAt(0);
        swipe(longList, swiped);
        longList.scrollBy(0, -swiped.getHeight());
        swipe(longList, longList.getChildAt(0));
        assertNull(swiped.getBackground());
    }
}

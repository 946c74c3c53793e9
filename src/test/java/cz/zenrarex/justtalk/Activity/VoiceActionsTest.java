/*
 * Robolectric tests of the actions on a dashboard voice row and in its image detail fragment:
 * like, share, comment and delete. Each action is checked on screen, through drawables and counts,
 * and on the server, through actors() and callAs. VoiceTestBase helpers set up follows, open the
 * dashboard, and read rows, images and loaded URLs.
 */
package cz.zenrarex.justtalk.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import cz.zenrarex.justtalk.Api.ApiTaskMethod;
import cz.zenrarex.justtalk.Api.Entity.User;
import cz.zenrarex.justtalk.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.Map;

public class VoiceActionsTest extends VoiceTestBase {

    @Test
    public void imageDetailShowsTheFullImageAndActsOnTheRow() {
        User me = registerAndLogIn(newName("img"));
        User other = otherUser(newName("imgo"));
        // Following the other user puts their voice into this user's dashboard.
        follow(me, other);
        // Passing image bytes makes the voice carry an image, so the row shows voice_image.
        String code = uploadVoice(other, "Pictured", "[\"rock\"]", new byte[]{1, 2, 3});
        // Voice files live under the author and code. The row loads base.jpg, and the detail view
        // loads base-full.jpg.
        String base = MainActivity.API_URL + "/data/voice/" + other.username + "/" + code;
        DashboardActivity dashboard = openDashboard();
        View row = row(dashboard, 0);
        View image = row.findViewById(R.id.voice_image);
        assertEquals(View.VISIBLE, image.getVisibility());
        assertTrue(loads(image, base + ".jpg"));

        image.performClick();
        waitFor(() -> dashboard.getSupportFragmentManager().findFragmentByTag("IMAGE_DETAIL") != null);
        View detail = dashboard.getSupportFragmentManager().findFragmentByTag("IMAGE_DETAIL").getView();
        assertTrue(loads(detail.findViewById(R.id.image_dialog_image), base + "-full.jpg"));

        // Like and share in the detail view switch to the white drawables and also update the
        // counts on the row behind it.
        detail.findViewById(R.id.image_dialog_like).performClick();
        detail.findViewById(R.id.image_dialog_share).performClick();
        assertEquals(R.drawable.voice_below_liked_white, image(detail.findViewById(R.id.image_dialog_like)));
        assertEquals(R.drawable.voice_below_shared_white, image(detail.findViewById(R.id.image_dialog_share)));
        assertEquals("1", text(row, R.id.like_count));
        assertEquals("1", text(row, R.id.share_count));
        waitFor(() -> actors(ApiTaskMethod.GET_LIKES, code).contains(me.username)
                && actors(ApiTaskMethod.GET_SHARES, code).contains(me.username));

        // The comment button starts CommentActivity with the voice as JSON, which contains its
        // code.
        detail.findViewById(R.id.image_dialog_comment).performClick();
        Intent comments = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(CommentActivity.class.getName(), comments.getComponent().getClassName());
        assertTrue(comments.getStringExtra("voiceJson").contains("\"code\":\"" + code + "\""));
    }

    @Test
    public void likeShareAndDeleteActOnTheRowAndTheStandIn() {
        User me = registerAndLogIn(newName("act"));
        User other = otherUser(newName("acto"));
        User follower = otherUser(newName("actf"));
        follow(me, other);
        // The follower follows this user, so this user's share shows up in the follower's feed.
        follow(follower, me);
        String code = uploadVoice(other, "Theirs", "[\"rock\"]", null);
        String mine = uploadVoice(me, "Mine", "[\"rock\"]", null);
        DashboardActivity dashboard = openDashboard();
        // Row 0 holds Mine, uploaded later, so Theirs is row 1.
        View row = row(dashboard, 1);
        assertEquals("Theirs", text(row, R.id.item_name));

        row.findViewById(R.id.item_like).performClick();
        assertEquals(R.drawable.voice_below_liked, image(row.findViewById(R.id.item_like)));
        assertEquals("1", text(row, R.id.like_count));
        waitFor(() -> actors(ApiTaskMethod.GET_LIKES, code).contains(me.username));
        // A second click undoes the like: the drawable, count and server list all go back.
        row.findViewById(R.id.item_like).performClick();
        assertEquals(R.drawable.voice_below_like, image(row.findViewById(R.id.item_like)));
        assertEquals("0", text(row, R.id.like_count));
        waitFor(() -> actors(ApiTaskMethod.GET_LIKES, code).isEmpty());

        row.findViewById(R.id.item_share).performClick();
        assertEquals(R.drawable.voice_below_shared, image(row.findViewById(R.id.item_share)));
        assertEquals("1", text(row, R.id.share_count));
        waitFor(() -> actors(ApiTaskMethod.GET_SHARES, code).contains(me.username));
        List<?> followersFeed = (List<?>) callAs(follower, ApiTaskMethod.GET_DASHBOARD, params("page", "1")).data.get("voices");
        Map<?, ?> shared = (Map<?, ?>) followersFeed.stream().filter(v -> code.equals(((Map<?, ?>) v).get("code"))).findFirst().get();
        // The shared voice in the follower's first page names this user in sharedBy.
        assertEquals(me.username, shared.get("sharedBy"));

        row(dashboard, 0).findViewById(R.id.item_delete).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(dashboard.getString(R.string.delete_voice_title), shadowOf(ask).getTitle().toString());
        // The negative button is the one that carries out the deletion here, as the wait below
        // shows.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> count(dashboard) == 1 && "Theirs".equals(text(row(dashboard, 0), R.id.item_name)));
        // The server's first page for this user no longer contains the deleted voice's code.
        assertFalse(callAs(me, ApiTaskMethod.GET_DASHBOARD, params("page", "1")).data.toString().contains(mine));
    }
}

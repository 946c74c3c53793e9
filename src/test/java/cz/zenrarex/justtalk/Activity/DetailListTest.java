/*
 * Checks that tapping the like, share, follower and following counts on the user's own profile
 * opens DetailListActivity with the right usernames, and that tapping zero counts opens nothing.
 * Likes, shares and follows are created through API calls before the profile is built. open taps a
 * count, builds the started intent into a DetailListActivity and collects each row's
 * search_username.
 */
package cz.zenrarex.justtalk.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import cz.zenrarex.justtalk.Api.ApiTaskMethod;
import cz.zenrarex.justtalk.Api.Entity.User;
import cz.zenrarex.justtalk.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

public class DetailListTest extends VoiceJobsBase {

    @Test
    public void countsOpenTheListsOfLikersSharersFollowersAndFollowing() {
        User me = registerAndLogIn(newName("det"));
        User fan = otherUser(newName("fan"));
        User idol = otherUser(newName("idol"));
        uploadVoice(me, "Quiet one", "[\"jazz\"]", null);
        String code = uploadVoice(me, "Loved one", "[\"jazz\"]", null);
        ok(callAs(fan, ApiTaskMethod.TOGGLE_LIKE_TO_VOICE, params("code", code)));
        ok(callAs(idol, ApiTaskMethod.TOGGLE_SHARE_VOICE, params("code", code)));
        ok(callAs(fan, ApiTaskMethod.TOGGLE_WATCHING, params("recipient", me.username)));
        // fan follows the user, and the user follows idol through call as the logged-in user, so
        // each list holds exactly one name.
        ok(call(ApiTaskMethod.TOGGLE_WATCHING, params("recipient", idol.username)));

        // Without intent extras, the profile shows the logged-in user's own page.
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        RecyclerView list = profile.findViewById(R.id.voice_list);
        View loved = row(list, R.id.item_name, "Loved one");
        // The list's first row is the profile header, which holds the follower and following
        // counts.
        View header = rows(list).get(0);

        assertEquals(List.of(fan.username), open(profile, loved.findViewById(R.id.like_count)));
        assertEquals(List.of(idol.username), open(profile, loved.findViewById(R.id.share_count)));
        assertEquals(List.of(fan.username), open(profile, header.findViewById(R.id.followers)));
        assertEquals(List.of(idol.username), open(profile, header.findViewById(R.id.following)));

        // Quiet one has no likes or shares, so tapping its counts starts no activity.
        View quiet = row(list, R.id.item_name, "Quiet one");
        quiet.findViewById(R.id.like_count).performClick();
        quiet.findViewById(R.id.share_count).performClick();
        assertNull(shadowOf(profile).getNextStartedActivity());
    }

    /** Taps the count and returns the usernames the opened list shows. */
    private static List<String> open(android.app.Activity from, View count) {
        count.performClick();
        // getNextStartedActivity consumes the intent, so each call sees only the activity its own
        // tap started.
        Intent intent = shadowOf(from).getNextStartedActivity();
        DetailListActivity screen = Robolectric.buildActivity(DetailListActivity.class, intent).setup().get();
        RecyclerView list = screen.findViewById(R.id.detail_list);
        // Rows are read only after the adapter has items.
        waitFor(() -> list.getAdapter().getItemCount() > 0);
        List<String> names = new ArrayList<>();
        for (View row : rows(list)) {
            names.add(text(row, R.id.search_username));
        }
        return names;
    }
}

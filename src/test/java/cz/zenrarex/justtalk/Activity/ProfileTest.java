/*
 * Tests ProfileActivity. The own profile shows a header with name, description and follower
 * counts, then the user's voices, and its settings button opens SettingsActivity. Another user's
 * profile, reached through a mention link, can be followed and unfollowed, and its same top button
 * opens a conversation. The tests also cover the error row, which tells an empty profile from a
 * missing connection, and the cache that replays a loaded page offline. Row 0 of the list is the
 * header in every case here.
 */
package cz.zenrarex.justtalk.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;

import cz.zenrarex.justtalk.Api.ApiTaskMethod;
import cz.zenrarex.justtalk.Api.Entity.Conversation;
import cz.zenrarex.justtalk.Api.Entity.User;
import cz.zenrarex.justtalk.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;
import java.util.Map;

public class ProfileTest extends VoiceTestBase {

    @Test
    public void ownProfileShowsHeaderVoicesAndSettings() {
        User me = registerAndLogIn(newName("own"));
        // The settings JSON sets the name and description that the header shows below; the
        // response is not checked.
        callAs(me, ApiTaskMethod.SAVE_SETTINGS, params("settings", "{\"name\":\"Ann Me\",\"description\":\"Hello there\"}"));
        // One user follows this one and this one follows another, so both header counters should
        // read 1.
        follow(otherUser(newName("ownf")), me);
        follow(me, otherUser(newName("owni")));
        uploadVoice(me, "Own voice", "[\"rock\"]", null);

        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        // Two rows: the header and the single uploaded voice.
        waitFor(() -> count(profile) == 2);
        View header = row(profile, 0);
        assertEquals("Ann Me", text(header, R.id.profile_name));
        assertEquals("Hello there", text(header, R.id.profile_description));
        assertEquals(profile.getString(R.string.followers_count, 1), text(header, R.id.followers));
        assertEquals(profile.getString(R.string.following_count, 1), text(header, R.id.following));
        // The follow button is hidden on one's own profile.
        assertEquals(View.GONE, header.findViewById(R.id.profile_watching).getVisibility());
        assertEquals("Own voice", text(row(profile, 1), R.id.item_name));

        View settings = profile.findViewById(R.id.profile_settings);
        // On one's own profile this button carries the settings drawable and opens
        // SettingsActivity.
        assertEquals(R.drawable.up_settings, image(settings));
        settings.performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void mentionOpensAProfileToFollowAndMessage() {
        User me = registerAndLogIn(newName("men"));
        User other = otherUser(newName("meno"));
        uploadVoice(other, "Their voice", "[\"rock\"]", null);
        uploadVoice(me, "Hi @" + other.username, "[\"rock\"]", null);
        DashboardActivity dashboard = openDashboard();
        // The mention in the voice name is rendered as a clickable link span inside the row's name
        // text.
        TextView name = row(dashboard, 0).findViewById(R.id.item_name);
        assertEquals("Hi @" + other.username, name.getText().toString());

        ((Spanned) name.getText()).getSpans(0, name.length(), URLSpan.class)[0].onClick(name);
        Intent link = shadowOf(dashboard).getNextStartedActivity();
        assertEquals("profile://" + other.username, link.getDataString());
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, link).setup().get();
        waitFor(() -> count(profile) == 2);
        assertEquals("Their voice", text(row(profile, 1), R.id.item_name));

        View header = row(profile, 0);
        TextView follow = header.findViewById(R.id.profile_watching);
        // The label and follower count change right away; the server's followers list is checked
        // afterwards by polling.
        follow.performClick();
        assertEquals(profile.getString(R.string.stop_following), follow.getText().toString());
        assertEquals(profile.getString(R.string.followers_count, 1), text(header, R.id.followers));
        waitFor(() -> actors(ApiTaskMethod.GET_FOLLOWERS, other.username).contains(me.username));
        // A second click unfollows, which brings the count back to 0 and empties the server's
        // followers list.
        follow.performClick();
        assertEquals(profile.getString(R.string.start_following), follow.getText().toString());
        assertEquals(profile.getString(R.string.followers_count, 0), text(header, R.id.followers));
        waitFor(() -> actors(ApiTaskMethod.GET_FOLLOWERS, other.username).isEmpty());

        // On another user's profile the same button opens a conversation with them, and the start
        // is polled for because it follows a server call.
        profile.findViewById(R.id.profile_settings).performClick();
        // A one-element array holds the intent, because the lambda can only assign into an
        // effectively final holder.
        Intent[] chat = new Intent[1];
        waitFor(() -> (chat[0] = shadowOf(profile).getNextStartedActivity()) != null);
        assertEquals(ConversationActivity.class.getName(), chat[0].getComponent().getClassName());
        Conversation conversation = new Gson().fromJson(chat[0].getStringExtra("conversationJson"), Conversation.class);
        // The conversation handed to ConversationActivity must be the first one the server lists
        // for this user, with the other user as recipient.
        List<?> mine = (List<?>) callAs(me, ApiTaskMethod.GET_CONVERSATIONS, params("page", "1")).data.get("conversations");
        assertEquals(((Map<?, ?>) mine.get(0)).get("id"), conversation.id);
        assertEquals(other.username, conversation.recipient.username);
    }

    @Test
    public void errorRowTellsAnEmptyProfileFromNoConnection() {
        registerAndLogIn(newName("err"));
        String quiet = otherUser(newName("errq")).username;

        // The user has no voices, so the second row is the error row with the no-records text.
        ProfileActivity online = openProfile(quiet);
        waitFor(() -> count(online) == 2);
        assertEquals(online.getString(R.string.no_records_one_user), text(row(online, 1), R.id.text_error));

        setOnline(false);
        ProfileActivity offline = openProfile(quiet);
        // Offline the count is asserted without waiting: the error row with the connection error
        // is already there once setup returns.
        assertEquals(2, count(offline));
        assertEquals(offline.getString(R.string.error_internet), text(row(offline, 1), R.id.text_error));
    }

    @Test
    public void pagesAreCachedAndReplayedOffline() {
        registerAndLogIn(newName("cach"));
        User seen = otherUser(newName("cachs"));
        uploadVoice(seen, "Seen voice", "[\"rock\"]", null);
        String unseen = otherUser(newName("cachu")).username;

        ProfileActivity online = openProfile(seen.username);
        waitFor(() -> count(online) == 2);
        // A loaded page is cached under PROFILE_<name>_VOICE_LIST_<page>.
        assertTrue(cached("PROFILE_" + seen.username + "_VOICE_LIST_1"));

        setOnline(false);
        ProfileActivity replayed = openProfile(seen.username);
        // Offline, the cached page is replayed at once, without waiting, giving the header plus
        // the cached voice.
        assertEquals(2, count(replayed));
        assertEquals("Seen voice", text(row(replayed, 1), R.id.item_name));

        // Nothing cached: the list stays as it was, the header alone.
        ProfileActivity empty = openProfile(unseen);
        assertEquals(1, count(empty));
    }
}

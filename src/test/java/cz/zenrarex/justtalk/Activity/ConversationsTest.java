/*
 * Runs ConversationsActivity, ProfileActivity and SearchActivity under Robolectric against the
 * server reached through the test base. It covers conversation requests, their acceptance or
 * deletion, and group creation between freshly registered users. Each test first sets up state
 * through direct API calls (request, callAs), then opens the list with openList and reads rows
 * that row lays out. Loading is asynchronous, so every check after a click waits with waitFor
 * until the adapter or a row's text changes. The user last passed to logIn or registerAndLogIn is
 * the one whose list the tests then open.
 */
package cz.zenrarex.justtalk.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import cz.zenrarex.justtalk.AppTestBase;
import cz.zenrarex.justtalk.R;
import cz.zenrarex.justtalk.Api.ApiTaskMethod;
import cz.zenrarex.justtalk.Api.Entity.User;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Job 15: conversations and requests in ConversationsActivity, with two (or more) users. */
public class ConversationsTest extends AppTestBase {

    /** Lays the list out and returns its row at the position. */
    public static View row(RecyclerView list, int position) {
        // Measuring and laying out by hand makes the RecyclerView bind rows even though no window
        // draws it. The 4000-pixel height leaves room for many rows. getChildAt counts only
        // attached children, so a position past those laid out returns null.
        list.measure(0, 0);
        list.layout(0, 0, 480, 4000);
        return list.getChildAt(position);
    }

    /**
     * Uses Robolectric's drawable shadow to read which resource id the ImageView's current
     * drawable came from, so a test can tell which icon is shown. The view must be an ImageView
     * with a drawable set.
     */
    public static int resId(View image) {
        return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
    }

    /**
     * Builds the activity through create, start and resume, then blocks until the conversation
     * adapter holds at least one item, so callers read rows only after the first load has produced
     * something.
     */
    public static ConversationsActivity openList() {
        ConversationsActivity activity = Robolectric.buildActivity(ConversationsActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.conversation_list);
        waitFor(() -> list.getAdapter().getItemCount() > 0);
        return activity;
    }

    /**
     * Reads the user's conversations straight from the server, bypassing the UI, and returns the
     * raw list of maps. The delete test expects null when the user has none left.
     */
    static List<Map<String, Object>> conversationsOf(User user) {
        return (List<Map<String, Object>>) callAs(user, ApiTaskMethod.GET_CONVERSATIONS, new HashMap<>()).data.get("conversations");
    }

    /**
     * Alice opens Bob's profile and taps profile_settings, which must lead to
     * ConversationActivity; the test then switches to Bob, who sees the request and accepts it.
     */
    @Test
    public void requestFromAProfileIsAcceptedByTheOtherUser() {
        Map<String, Object> alice = register(newName("alice"), "secret1");
        Map<String, Object> bob = register(newName("bob"), "secret1");
        // aliceUser is kept so the last check can read the conversation from Alice's side after
        // Bob has logged in.
        User aliceUser = logIn(alice);

        // ProfileActivity takes the profile's owner as JSON in the userJson extra, here built from
        // Bob's registration data.
        Intent profile = new Intent(app(), ProfileActivity.class).putExtra("userJson", new Gson().toJson(new User(bob)));
        ProfileActivity profileActivity = Robolectric.buildActivity(ProfileActivity.class, profile).setup().get();
        profileActivity.findViewById(R.id.profile_settings).performClick();
        // The activity may start only after an asynchronous step, so the test first peeks without
        // consuming and then takes the intent with getNextStartedActivity.
        waitFor(() -> shadowOf(profileActivity).peekNextStartedActivity() != null);
        assertEquals(ConversationActivity.class.getName(), shadowOf(profileActivity).getNextStartedActivity().getComponent().getClassName());

        logIn(bob);
        ConversationsActivity activity = openList();
        View requests = activity.findViewById(R.id.show_requests_button);
        // The requests button shows conversation_requests_new because Bob has a pending request
        // from Alice.
        assertEquals(R.drawable.conversation_requests_new, resId(requests));
        requests.performClick();
        RecyclerView list = activity.findViewById(R.id.conversation_list);
        waitFor(() -> list.getAdapter().getItemCount() > 0);
        View request = row(list, 0);
        assertEquals(alice.get("username"), text(request, R.id.poster_name));
        // Request rows reuse poster_time for the "request from" line, formatted with the sender's
        // name.
        assertEquals(activity.getString(R.string.conversation_request_from, alice.get("username")), text(request, R.id.poster_time));

        request.findViewById(R.id.item_accept).performClick();
        // Once the request is accepted, the requests view is empty and shows no_requests in a
        // single error row at position 0.
        waitFor(() -> activity.getString(R.string.no_requests).equals(text(row(list, 0), R.id.text_error)));
        // A second tap switches back to the conversation list, where the accepted conversation
        // with Alice now appears.
        requests.performClick();
        waitFor(() -> text(row(list, 0), R.id.poster_name) != null);
        assertEquals(alice.get("username"), text(row(list, 0), R.id.poster_name));
        // On Alice's side the conversation's request flag is false once Bob has accepted.
        assertEquals(false, conversationsOf(aliceUser).get(0).get("request"));
    }

    /** Requests (or accepts) a one-to-one conversation as the user's app does; returns its id. */
    public static String request(User from, String to) {
        Map<String, String> params = new HashMap<>();
        params.put("recipient", to);
        // Only the conversation id is returned; the other fields of the response are dropped.
        return (String) callAs(from, ApiTaskMethod.REQUEST_CONVERSATION, params).data.get("id");
    }

    @Test
    public void deleteRemovesAConversationAndRejectsARequest() {
        User bob = registerAndLogIn(newName("bob"));
        User alice = otherUser(newName("alice"));
        User carol = otherUser(newName("carol"));
        // Alice and Carol each request Bob, and Bob then requests Carol. As the assertions below
        // show, this turns Carol's request into a conversation, while Alice's stays a request.
        request(alice, bob.username);
        request(carol, bob.username);
        request(bob, carol.username);

        ConversationsActivity activity = openList();
        RecyclerView list = activity.findViewById(R.id.conversation_list);
        // Carol is in the main list because the requests in both directions made it a
        // conversation.
        assertEquals(carol.username, text(row(list, 0), R.id.poster_name));
        // Delete on a conversation removes it and leaves the no_conversations message.
        row(list, 0).findViewById(R.id.item_delete).performClick();
        waitFor(() -> activity.getString(R.string.no_conversations).equals(text(row(list, 0), R.id.text_error)));

        activity.findViewById(R.id.show_requests_button).performClick();
        waitFor(() -> text(row(list, 0), R.id.poster_name) != null);
        assertEquals(alice.username, text(row(list, 0), R.id.poster_name));
        // Delete on a request rejects it, leaving the no_requests message.
        row(list, 0).findViewById(R.id.item_delete).performClick();
        waitFor(() -> activity.getString(R.string.no_requests).equals(text(row(list, 0), R.id.text_error)));
        // Both deletions reached the server: neither Alice nor Carol gets any conversation list
        // back.
        assertEquals(null, conversationsOf(alice));
        assertEquals(null, conversationsOf(carol));
    }

    @Test
    public void pickedUsersBecomeAGroupUpToTheLimit() {
        // The time-based prefix keeps usernames unique between runs, so the search below matches
        // only these users. The modulo keeps at most six digits, e.g. a nanoTime of 12345678901
        // gives "g678901".
        String prefix = "g" + System.nanoTime() % 1000000;
        User me = registerAndLogIn(prefix + "_me");
        Map<String, Object> first = register(prefix + "_0", "secret1");
        // Together with first, this registers ten users, prefix_0 to prefix_9, one more than the
        // group may take.
        for (int i = 1; i < 10; i++) {
            register(prefix + "_" + i, "secret1");
        }
        ConversationsActivity activity = openList();
        activity.findViewById(R.id.new_conversation_button).performClick();
        // The new-conversation button starts SearchActivity for a result. Its intent is kept so
        // the result can be handed back later with receiveResult.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, pick).setup().get();
        RecyclerView found = search.findViewById(R.id.search_list);
        // Waiting for the first load before typing ensures the next wait sees results for the
        // prefix, not the initial list.
        waitFor(() -> found.getAdapter().getItemCount() > 0);
        EditText field = search.findViewById(R.id.search_field);
        field.setText(prefix);
        // Requires exactly the ten prefixed users and a first row that starts with the prefix.
        waitFor(() -> found.getAdapter().getItemCount() == 10 && text(row(found, 0), R.id.search_username).startsWith(prefix));

        // Picking all ten exceeds the limit: the field shows error_too_many_users, and the result
        // holds only nine usernames.
        for (int i = 0; i < 10; i++) {
            row(found, i).performClick();
        }
        assertEquals(search.getString(R.string.error_too_many_users), field.getError().toString());
        search.findViewById(R.id.add_button).performClick();
        assertEquals(9, shadowOf(search).getResultIntent().getStringArrayListExtra("users").size());

        // Delivers SearchActivity's result to ConversationsActivity as a returning activity would,
        // which creates the group.
        shadowOf(activity).receiveResult(pick, android.app.Activity.RESULT_OK, shadowOf(search).getResultIntent());
        RecyclerView list = activity.findViewById(R.id.conversation_list);
        waitFor(() -> text(row(list, 0), R.id.poster_name) != null);
        String title = text(row(list, 0), R.id.poster_name);
        // The title starts with the creator's name, then the invited names joined by ", ". For a
        // prefix g42 it begins "g42_me, g42_".
        assertTrue(title.startsWith(me.username + ", " + prefix + "_"));

        // The test switches to prefix_0 and expects the group among its requests under the same
        // title.
        logIn(first);
        ConversationsActivity invited = openList();
        RecyclerView invitations = invited.findViewById(R.id.conversation_list);
        invited.findViewById(R.id.show_requests_button).performClick();
        waitFor(() -> title.equals(text(row(invitations, 0), R.id.poster_name)));
        row(invitations, 0).findViewById(R.id.item_accept).performClick();
        waitFor(() -> text(row(invitations, 0), R.id.text_error) != null);
        // After accepting, the group is in that user's conversations under the title, read here
        // through MainActivity.user.
        assertEquals(title, conversationsOf(MainActivity.user).get(0).get("title"));
    }
}

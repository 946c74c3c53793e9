/*
 * Robolectric tests drive SearchActivity against the backend through helpers from VoiceJobsBase
 * and AppTestBase. Each test logs in a fresh user and creates other users whose names share a
 * prefix p, so typing p narrows the list to them. It opens the screen with open(), which waits for
 * the first full list, then types into the search field and reads usernames back from the laid-out
 * rows. The tests check that a tap starts ProfileActivity and that picker mode caps the selection
 * at ten and returns the picks as "users". They also check when results come from the local filter
 * and when from a new request.
 */
package cz.zenrarex.justtalk.Activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import cz.zenrarex.justtalk.Api.ApiTaskMethod;
import cz.zenrarex.justtalk.Api.Entity.User;
import cz.zenrarex.justtalk.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

public class SearchTest extends VoiceJobsBase {

    @Test
    public void typingFindsUsersAndATapOpensTheProfile() {
        registerAndLogIn(newName("sea"));
        // The prefix p is shared by every user the test creates, so typing it matches only them.
        String p = "s" + newName("x").substring(2);
        otherUser(p + "_ann");
        User bob = otherUser(p + "_bob");
        // Bob gets the display name "Zz" + p, which differs from his username, so the search below
        // can show that display names are not matched.
        callAs(bob, ApiTaskMethod.SAVE_SETTINGS, params("settings", "{\"name\":\"Zz" + p + "\"}"));

        SearchActivity screen = open(new Intent(app(), SearchActivity.class));
        RecyclerView list = screen.findViewById(R.id.search_list);
        EditText field = screen.findViewById(R.id.search_field);
        // Display names are not searched, as the local filter of an extended query reads usernames only.
        field.setText("Zz" + p);
        // The query matches no username, so the first row is the message row whose text_error
        // shows no_users.
        waitFor(() -> screen.getString(R.string.no_users).equals(text(rows(list).get(0), R.id.text_error)));
        field.setText(p + "_b");
        waitFor(() -> names(list).equals(List.of(p + "_bob")));

        // row() waits until the row appears, then the click must start ProfileActivity with an
        // intent that carries bob.
        row(list, R.id.search_username, p + "_bob").performClick();
        Intent profile = shadowOf(screen).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        // Building ProfileActivity from the started intent proves that the intent carries bob's
        // username, not just the class.
        assertEquals(p + "_bob", Robolectric.buildActivity(ProfileActivity.class, profile).setup().get().user.username);
    }

    @Test
    public void pickerSelectsAtMostTenUsersWithTheGivenOnesAndReturnsThem() {
        registerAndLogIn(newName("pick"));
        String p = "s" + newName("x").substring(2);
        for (String suffix : new String[]{"_a", "_b", "_c"}) {
            otherUser(p + suffix);
        }
        // Eight users are given as already selected, so two picks reach the limit of ten and a
        // third exceeds it.
        ArrayList<String> members = new ArrayList<>(List.of("m1", "m2", "m3", "m4", "m5", "m6", "m7", "m8"));
        Intent intent = new Intent(app(), SearchActivity.class).putStringArrayListExtra("selectingUsers", members);
        SearchActivity screen = open(intent);
        RecyclerView list = screen.findViewById(R.id.search_list);
        EditText field = screen.findViewById(R.id.search_field);
        field.setText(p);
        waitFor(() -> names(list).size() == 3);

        row(list, R.id.search_username, p + "_a").performClick();
        row(list, R.id.search_username, p + "_b").performClick();
        row(list, R.id.search_username, p + "_c").performClick();
        // The third pick would make eleven, so it is refused and the field shows
        // error_too_many_users.
        assertEquals(screen.getString(R.string.error_too_many_users), field.getError().toString());
        // Clicking _b again deselects it (back to nine), so the next click on _c fits as the
        // tenth.
        row(list, R.id.search_username, p + "_b").performClick();
        row(list, R.id.search_username, p + "_c").performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.add_button).getVisibility());

        screen.findViewById(R.id.add_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The result holds only the users picked on this screen, in the order they were picked:
        // _a, then _c. The eight given members are not in it.
        assertEquals(List.of(p + "_a", p + "_c"), shadowOf(screen).getResultIntent().getStringArrayListExtra("users"));
    }

    @Test
    public void extendedQueryFiltersLocallyOtherQueriesAskAndSelectionsStay() {
        registerAndLogIn(newName("rule"));
        String p = "s" + newName("x").substring(2);
        otherUser(p + "_ann");
        otherUser(p + "_bob");
        SearchActivity screen = open(new Intent(app(), SearchActivity.class));
        RecyclerView list = screen.findViewById(R.id.search_list);
        EditText field = screen.findViewById(R.id.search_field);
        field.setText(p);
        // Both users must be listed before the narrower query is typed, so that the local filter
        // has a list to work on.
        waitFor(() -> names(list).size() == 2);

        // A user that appears meanwhile is not found by the local filter, but by a new request.
        otherUser(p + "_anna");
        field.setText(p + "_an");
        // Typing "_an" extends the previous query p, so the current list is filtered locally and
        // at once, with no wait. Anna is missing because the list was fetched before she existed.
        assertEquals(List.of(p + "_ann"), names(list));
        field.setText(p + "_a");
        // "_a" is shorter than "_an", so it is not an extension and a request is sent, which finds
        // anna.
        waitFor(() -> names(list).size() == 2);
        assertEquals(List.of(p + "_ann", p + "_anna"), names(list));
        // A reply that comes after its query was extended is narrowed to the extended one.
        field.setText(p + "_b");
        waitFor(() -> names(list).equals(List.of(p + "_bob")));
        field.setText(p);
        // The reply for p arrives after the query has become p + "_an". Until then the local
        // filter of bob's list shows nothing, hence the wait for a non-empty list.
        field.setText(p + "_an");
        waitFor(() -> !names(list).isEmpty());
        assertEquals(List.of(p + "_ann", p + "_anna"), names(list));

        // While picking, a selected user stays listed whatever is typed.
        Intent intent = new Intent(app(), SearchActivity.class).putExtra("selectingUsers", new ArrayList<String>());
        SearchActivity picker = open(intent);
        RecyclerView picked = picker.findViewById(R.id.search_list);
        EditText pickerField = picker.findViewById(R.id.search_field);
        pickerField.setText(p + "_b");
        waitFor(() -> names(picked).size() == 1);
        // This selects bob, the only row for "_b".
        rows(picked).get(0).performClick();
        pickerField.setText(p + "_ann");
        waitFor(() -> names(picked).size() == 3);
        // The selected bob stays listed first, even though "_ann" does not match him, followed by
        // the fresh results.
        assertEquals(List.of(p + "_bob", p + "_ann", p + "_anna"), names(picked));
    }

    /** Opens the screen and waits for its first list (all users), so that it cannot come after a typed search. */
    private static SearchActivity open(Intent intent) {
        SearchActivity screen = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        RecyclerView list = screen.findViewById(R.id.search_list);
        // Waiting for more than one item tells the filled list apart from a single-row state, such
        // as the no-users message row.
        waitFor(() -> list.getAdapter().getItemCount() > 1);
        return screen;
    }

    /**
     * Collects the usernames top to bottom, skipping rows without a search_username view, such as
     * the no-users message row.
     */
    private static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (View row : rows(list)) {
            if (row.findViewById(R.id.search_username) != null) {
                names.add(text(row, R.id.search_username));
            }
        }
        return names;
    }
}

/*
 * Robolectric tests of the logged-accounts dialog opened from the profile_logout view of
 * SettingsActivity. openAccounts builds a new SettingsActivity, clicks that view, takes the latest
 * dialog's list and lays it out so its rows exist as child views. The settings field keeps the
 * activity so tests can read the intent a row's button starts. One test switches from the current
 * account to an earlier one without a password and follows MainActivity to that account's
 * dashboard; the other logs out the only account and checks that the stored user data is gone.
 */
package cz.zenrarex.justtalk.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cz.zenrarex.justtalk.AppTestBase;
import cz.zenrarex.justtalk.R;
import cz.zenrarex.justtalk.Utils.UserUtility;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** The logged accounts dialog of SettingsActivity (profile_logout). */
public class AccountsTest extends AppTestBase {

    /**
     * Set by openAccounts; the tests read the activity's next started intent after tapping a row.
     */
    private SettingsActivity settings;


    /** Opens the accounts dialog and returns its list of accounts. */
    private RecyclerView openAccounts() {
        // A new activity on each call, so the list reflects the accounts stored at that moment.
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.profile_logout).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView list = dialog.findViewById(R.id.detail_list);
        // Without measure and layout the RecyclerView creates no child views and getChildAt
        // returns null.
        list.measure(0, 0);
        list.layout(0, 0, 320, 1000);
        return list;
    }

    /** A row as "username: button". */
    private static String row(RecyclerView list, int position) {
        // Child index equals adapter position here only because the unscrolled list fits its rows
        // in the 1000 px layout.
        return ((TextView) list.getChildAt(position).findViewById(R.id.search_username)).getText() + ": "
                + ((TextView) list.getChildAt(position).findViewById(R.id.follow_button)).getText();
    }

    @Test
    public void switchesToAnotherAccountWithoutPassword() {
        String first = newName("first");
        // The first account gets a voice so its dashboard after the switch has a row to check.
        uploadVoice(registerAndLogIn(first), "First voice", "[\"rock\"]", null);
        String second = newName("second");
        registerAndLogIn(second);

        RecyclerView list = openAccounts();
        // The account logged in last comes first and offers log out; the earlier one offers
        // switch.
        assertEquals(2, list.getChildCount());
        assertEquals(second + ": " + settings.getString(R.string.log_out), row(list, 0));
        assertEquals(first + ": " + settings.getString(R.string.account_switch), row(list, 1));
        // Tapping switch on the earlier account's row.
        list.getChildAt(1).findViewById(R.id.follow_button).performClick();

        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // MainActivity built from that intent goes straight on to the dashboard, with no password
        // asked.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        next = shadowOf(main).getNextStartedActivity();
        assertEquals(DashboardActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(first, MainActivity.user.username);

        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class, next).setup().get();
        RecyclerView voices = dashboard.findViewById(R.id.voice_list);
        waitFor(() -> voices.getAdapter() != null && voices.getAdapter().getItemCount() > 0);
        voices.measure(0, 0);
        voices.layout(0, 0, 320, 2000);
        assertEquals("First voice", ((TextView) voices.getChildAt(0).findViewById(R.id.item_name)).getText().toString());

        // The account has no name: after initialData its row shows none, not "()".
        assertEquals("", ((TextView) openAccounts().getChildAt(0).findViewById(R.id.search_name)).getText().toString());
    }

    @Test
    public void logOutClearsTheStoredUser() {
        // A single account, so its only row offers log out.
        registerAndLogIn(newName("leave"));
        RecyclerView list = openAccounts();
        assertEquals(1, list.getChildCount());
        list.getChildAt(0).findViewById(R.id.follow_button).performClick();

        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The secret is removed from the preferences named by UserUtility.getPreferencesKey, while
        // userCache must remain as an empty set: getStringSet returning null would make size()
        // throw.
        assertFalse(app().getSharedPreferences(UserUtility.getPreferencesKey(), Context.MODE_PRIVATE).contains("loginSecret"));
        assertEquals(0, app().getSharedPreferences(UserUtility.getPreferencesKey(), Context.MODE_PRIVATE)
                .getStringSet("userCache", null).size());
        // The login screen stays.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // With nothing stored, MainActivity starts nothing and shows the login form.
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}

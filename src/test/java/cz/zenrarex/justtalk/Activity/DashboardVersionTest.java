/*
 * Covers how DashboardActivity reacts when its first load fails. An unknown session logs out to
 * MainActivity, a client version below the server's minimum opens an update dialog, and an offline
 * start shows an internet error whose retry loads the feed. Each test logs in a fresh user, then
 * changes preferences, the server's minVersion or connectivity before building the activity, since
 * the check runs when the activity starts.
 */
package cz.zenrarex.justtalk.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;

import cz.zenrarex.justtalk.AppTestBase;
import cz.zenrarex.justtalk.R;
import cz.zenrarex.justtalk.Utils.UserUtility;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** DashboardActivity's initialData error branches. */
public class DashboardVersionTest extends AppTestBase {


    @Test
    public void unknownSessionLogsOut() {
        registerAndLogIn(newName("stale"));
        // The stand-in does not know the session the device holds.
        app().getSharedPreferences(UserUtility.getPreferencesKey(), Context.MODE_PRIVATE)
                .edit().putString("loginSecret", "expired").commit();

        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        // The activity finishes itself asynchronously once the server rejects the session.
        waitFor(dashboard::isFinishing);
        Intent next = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Logging out also removes loginSecret from preferences.
        assertFalse(app().getSharedPreferences(UserUtility.getPreferencesKey(), Context.MODE_PRIVATE).contains("loginSecret"));
    }

    @Test
    public void oldClientVersionShowsTheUpdateDialog() {
        registerAndLogIn(newName("oldapp"));
        // Setting the minimum one above the app's version makes this client too old, e.g. app
        // version 6 against a minimum of 7.
        SERVER.minVersion = MainActivity.APP_VERSION + 1;
        try {
            DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(dashboard.getString(R.string.update_required), shadowOf(dialog).getTitle().toString());
            assertEquals(dashboard.getString(R.string.please_consider_updating), shadowOf(dialog).getMessage().toString());
        } finally {
            // minVersion is shared server state, so it is reset even when an assertion fails;
            // otherwise later tests would meet the update dialog.
            SERVER.minVersion = 0;
        }
    }

    @Test
    public void retryOnTheInternetErrorLoadsTheDashboard() {
        registerAndLogIn(newName("retry"));
        VoiceTestBase.setOnline(false);
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        // Offline, the dialog is already up right after setup, so no wait is needed.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(dashboard.getString(R.string.internet_error), shadowOf(dialog).getTitle().toString());

        VoiceTestBase.setOnline(true);
        // The positive button retries the load, now online, and the dashboard fills without
        // finishing.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> VoiceTestBase.count(dashboard) > 0);
        assertFalse(dashboard.isFinishing());
    }
}

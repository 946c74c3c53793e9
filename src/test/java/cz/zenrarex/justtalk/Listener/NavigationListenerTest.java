/*
 * Logs in a fresh user, opens that user's ProfileActivity and taps its bottom navigation tabs,
 * reading each started screen from Robolectric's activity shadow. NavigationListener refuses taps
 * while BLOCK_NAVIGATION is set and within half a second of the last accepted tap, so tests that
 * tap more than once wait past that window between taps.
 */
package cz.zenrarex.justtalk.Listener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import cz.zenrarex.justtalk.Activity.DashboardActivity;
import cz.zenrarex.justtalk.Activity.NotificationsActivity;
import cz.zenrarex.justtalk.Activity.ProfileActivity;
import cz.zenrarex.justtalk.Activity.RecordActivity;
import cz.zenrarex.justtalk.Activity.SettingsActivity;
import cz.zenrarex.justtalk.Activity.TagActivity;
import cz.zenrarex.justtalk.AppTestBase;
import cz.zenrarex.justtalk.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class NavigationListenerTest extends AppTestBase {

    private ProfileActivity profile;

    @Before
    public void openOwnProfile() {
        registerAndLogIn(newName("nav"));
        profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
    }

    /** Taps a tab and returns the screen it opened, or null. */
    private String tap(int tab) {
        profile.findViewById(tab).performClick();
        // getNextStartedActivity removes the intent it returns, so each tap sees only what it
        // started itself, or null when the tap was refused.
        Intent next = shadowOf(profile).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    private static void waitOutDebounce() {
        try {
            // 510 ms is just past the half-second window; the first tap of each test is not held
            // back because AppTestBase resets BLOCK_NAVIGATION_UNTIL to -1.
            Thread.sleep(510);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void eachTabOpensItsScreen() {
        int[] tabs = {R.id.navigation_dashboard, R.id.navigation_notifications, R.id.navigation_search,
                R.id.navigation_record, R.id.navigation_profile};
        Class<?>[] screens = {DashboardActivity.class, NotificationsActivity.class, TagActivity.class,
                RecordActivity.class, ProfileActivity.class};
        for (int i = 0; i < tabs.length; i++) {
            assertEquals(screens[i].getName(), tap(tabs[i]));
            waitOutDebounce();
        }
    }

    @Test
    public void tapsAreRefusedWhileBlockedAndWithinHalfASecond() {
        NavigationListener.BLOCK_NAVIGATION = true;
        assertNull(tap(R.id.navigation_search));
        NavigationListener.BLOCK_NAVIGATION = false;
        // With the flag cleared search opens; the record tap right after falls inside the half
        // second and is refused, then goes through after the wait.
        assertEquals(TagActivity.class.getName(), tap(R.id.navigation_search));
        assertNull(tap(R.id.navigation_record));
        waitOutDebounce();
        assertEquals(RecordActivity.class.getName(), tap(R.id.navigation_record));
    }

    @Test
    public void ownProfileSettingsButtonOpensSettings() {
        profile.findViewById(R.id.profile_settings).performClick();
        Intent next = shadowOf(profile).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
        // The profile tab now opens the settings too.
        waitOutDebounce();
        assertEquals(SettingsActivity.class.getName(), tap(R.id.navigation_profile));
    }
}

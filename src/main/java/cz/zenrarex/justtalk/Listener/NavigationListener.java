/*
 * Handles bottom-navigation taps by mapping menu item ids to activity classes and starting them
 * without animation. Everything that gates navigation is static and shared by all instances and
 * activities. This includes the global block flag, a 500 ms debounce deadline and the last chosen
 * item id. init rebinds the listener to a newly shown activity and reselects that remembered item
 * there.
 */
package cz.zenrarex.justtalk.Listener;

import android.content.Intent;
import android.view.MenuItem;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import cz.zenrarex.justtalk.Activity.ActivityNavigation;
import cz.zenrarex.justtalk.Activity.DashboardActivity;
import cz.zenrarex.justtalk.Activity.NotificationsActivity;
import cz.zenrarex.justtalk.Activity.ProfileActivity;
import cz.zenrarex.justtalk.Activity.RecordActivity;
import cz.zenrarex.justtalk.Activity.SettingsActivity;
import cz.zenrarex.justtalk.Activity.TagActivity;
import cz.zenrarex.justtalk.R;

public class NavigationListener implements BottomNavigationView.OnNavigationItemSelectedListener{

    /**
     * Navigation is refused while this is true; PosterImageListener checks the same flag.
     */
    public static boolean BLOCK_NAVIGATION = true;
    /**
     * Epoch milliseconds before which taps are ignored; -1 means no debounce window has started
     * yet.
     */
    private static long BLOCK_NAVIGATION_UNTIL = -1;
    /**
     * Last item that navigated successfully, reselected by init; -1 until then.
     */
    private static int menuItemId = -1;

    /**
     * When true, the profile item opens SettingsActivity instead of ProfileActivity.
     */
    public static boolean ALLOW_SETTINGS_NAVIGATION = false;

    private ActivityNavigation activity;

    public NavigationListener(ActivityNavigation activity) {
        this.activity = activity;
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        return action(item.getItemId());
    }

    public boolean action(int itemId) {
        // Both gates must pass. For example, after a navigation at time T, any tap before T + 500
        // returns false.
        if (!BLOCK_NAVIGATION && System.currentTimeMillis() >= BLOCK_NAVIGATION_UNTIL) {
            Class clazz;

            switch (itemId) {
                case R.id.navigation_search:
                    clazz = TagActivity.class;
                    break;
                case R.id.navigation_record:
                    clazz = RecordActivity.class;
                    break;
                case R.id.navigation_notifications:
                    clazz = NotificationsActivity.class;
                    break;
                case R.id.navigation_profile:
                    if (!ALLOW_SETTINGS_NAVIGATION)
                        clazz = ProfileActivity.class;
                    else
                        clazz = SettingsActivity.class;
                    break;
                case R.id.navigation_dashboard:
                    clazz = DashboardActivity.class;
                    break;
                // Unknown ids return false and leave the debounce deadline and remembered item
                // untouched.
                default:
                    return false;
            }

            // Starts the debounce window only after a valid item is chosen.
            BLOCK_NAVIGATION_UNTIL = System.currentTimeMillis() + 500;
            menuItemId = itemId;

            Intent intent = new Intent(activity, clazz).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            activity.startActivity(intent);

            return true;
        }

        return false;
    }

    /**
     * Stores the navigation view and this listener on the activity so it can reach both later.
     */
    public void init(ActivityNavigation activity) {
        this.activity = activity;
        activity.navigation = activity.findViewById(R.id.navigation);
        activity.navigationListener = this;

        // The listener is detached while the item is reselected programmatically. Otherwise
        // setSelectedItemId would fire action and start the activity again.
        activity.navigation.setOnNavigationItemSelectedListener(null);
        activity.navigation.setSelectedItemId(menuItemId);
        activity.navigation.setOnNavigationItemSelectedListener(this);
    }
}

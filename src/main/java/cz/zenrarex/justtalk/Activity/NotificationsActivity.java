/*
 * Shows a list of notifications in a RecyclerView under the shared navigation bar. onCreate builds
 * the list with an empty adapter, and both first start and swipe-to-refresh call toggleGif(true)
 * and then initTask(). getInitTaskSetup gives that cycle GET_NOTIFICATIONS with no parameters and
 * an empty key, and addItemsToAdapter turns each response into Notification rows. getErrorView and
 * getListView return the matching views by id.
 */
package cz.zenrarex.justtalk.Activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cz.zenrarex.justtalk.Adapter.NotificationAdapter;
import cz.zenrarex.justtalk.Api.ApiResponse;
import cz.zenrarex.justtalk.Api.ApiTaskMethod;
import cz.zenrarex.justtalk.Api.Entity.Notification;
import cz.zenrarex.justtalk.R;
import cz.zenrarex.justtalk.Task.InitTaskSetup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NotificationsActivity extends ActivityNavigation {
    /**
     * Created in onCreate before the first initTask call, so addItemsToAdapter uses it without a
     * null check.
     */
    private NotificationAdapter adapter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_notifications);

        overridePendingTransition(0, 0);
        super.onCreate(savedInstanceState);
        // The notifications item gets the white icon on its own screen.
        navigation.getMenu().getItem(NAVIGATION_NOTIFICATION_ICON_POSITION).setIcon(R.drawable.voice_below_liked_white);

        RecyclerView list = findViewById(R.id.notification_list);
        list.setHasFixedSize(true);

        LinearLayoutManager manager = new LinearLayoutManager(this);
        list.setLayoutManager(manager);
        list.setAdapter(adapter = new NotificationAdapter(new ArrayList<>(), this));

        SwipeRefreshLayout swipeRefreshLayout = findViewById(R.id.refresh_notification_list);
        swipeRefreshLayout.setOnRefreshListener(() -> {
            toggleGif(true);
            initTask();
            // The spinner is stopped right after initTask returns, not when a response arrives.
            swipeRefreshLayout.setRefreshing(false);
        });

        toggleGif(true);
        initTask();
    }

    protected void addItemsToAdapter(ApiResponse response) {
        // A null response empties the list. A response without a notifications key only sets the
        // error flag, and sets it true only when nothing is shown yet, so rows already loaded stay
        // visible.
        if (response == null) {
            adapter.notifications.clear();
            adapter.notifyDataSetChanged();
            return;
        } else if (!response.data.containsKey("notifications")) {
            adapter.error = (adapter.notifications.size() == 0);
            return;
        }

        List<Map<String, Object>> notificationsResponse = (List<Map<String, Object>>)response.data.get("notifications");
        // Rows are appended after any already held; only the null branch above removes rows.
        for (Map<String, Object> map : notificationsResponse) {
            Notification notification = new Notification(map);
            adapter.notifications.add(notification);
        }

        adapter.notifyDataSetChanged();
    }

    protected InitTaskSetup getInitTaskSetup() {
        return new InitTaskSetup(new HashMap<>(), ApiTaskMethod.GET_NOTIFICATIONS, "");
    }

    protected TextView getErrorView() {
        return findViewById(R.id.notification_list_error);
    }

    protected View getListView() {
        return findViewById(R.id.notification_list);
    }
}

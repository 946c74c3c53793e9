package cz.zenrarex.justtalk.Activity;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cz.zenrarex.justtalk.AppTestBase;
import cz.zenrarex.justtalk.Api.ApiTaskMethod;
import cz.zenrarex.justtalk.Api.Entity.User;
import cz.zenrarex.justtalk.R;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Shared steps of the voice tests: static player and list state reset, opening the feed, reading rows. */
abstract class VoiceTestBase extends AppTestBase {

    @Before
    public void resetVoiceState() {
        DashboardActivity.player = null;
        DashboardActivity.playerStopAction = null;
        DashboardActivity.progressBarAction = null;
        DashboardActivity.playableUniqueCode = "";
        DashboardActivity.playTime = -1;
        DashboardActivity.progressBlocked = false;
        VoiceDetailActivity.Companion.setPlayer(null);
        VoiceDetailActivity.Companion.setPlayerPaused(false);
    }

    static void follow(User who, User whom) {
        callAs(who, ApiTaskMethod.TOGGLE_WATCHING, params("recipient", whom.username));
    }

    /** The usernames a list method of the stand-in (getLikes, getShares, getFollowers) gives for a key. */
    static List<String> actors(ApiTaskMethod method, String code) {
        Map<String, String> key = params(method == ApiTaskMethod.GET_FOLLOWERS ? "username" : "code", code);
        List<String> names = new ArrayList<>();
        Object objects = call(method, key).data.get("objects");
        if (objects != null) {
            for (Object o : (List<?>) objects) {
                names.add((String) ((Map<?, ?>) ((Map<?, ?>) o).get("author")).get("username"));
            }
        }
        return names;
    }

    /** Opens the dashboard of the logged-in user and waits for its first rows. */
    static DashboardActivity openDashboard() {
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        waitFor(() -> count(dashboard) > 0);
        return dashboard;
    }

    /** Opens a user's profile as a profile:// link does. */
    static ProfileActivity openProfile(String username) {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("profile://" + username));
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, link).setup().get();
        waitFor(() -> count(profile) > 0);
        return profile;
    }

    static RecyclerView list(android.app.Activity activity) {
        return activity.findViewById(R.id.voice_list);
    }

    static int count(android.app.Activity activity) {
        RecyclerView list = list(activity);
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    /** The laid-out row at an adapter position (scrolled into view first). */
    static View row(android.app.Activity activity, int position) {
        RecyclerView list = list(activity);
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 2000);
        return list.getLayoutManager().findViewByPosition(position);
    }

    /** The host's pull-to-refresh gesture on a list screen. */
    static void swipeRefresh(android.app.Activity activity) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(activity.findViewById(R.id.refresh_voice_list))).onRefresh();
    }

    static void setOnline(boolean online) {
        ConnectivityManager manager = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    static boolean cached(String key) {
        return app().getSharedPreferences("JT_CACHE", Context.MODE_PRIVATE).contains(key);
    }

    /** The URL Glide was asked to load into an image view (its request names the model). */
    static boolean loads(View view, String url) {
        return String.valueOf(view.getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag)).contains("[model=" + url + ",");
    }

    /** The drawable resource an ImageView shows. */
    static int image(View view) {
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }
}

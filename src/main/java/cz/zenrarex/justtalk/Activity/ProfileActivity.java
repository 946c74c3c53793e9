/*
 * Shows one user's profile with that user's voice list, and lets the viewer follow them, open
 * settings on their own profile, or start a conversation with another user. onCreate picks the
 * user from an intent extra, from MainActivity.user or from a profile: Uri, then starts the load
 * cycle. initBeforeFirstResponse refreshes or restores the user and builds the list adapter, and
 * addItemsToAdapter fills it. Follow state is shared through the static DashboardActivity.watching
 * set and through Firebase topics named after the username.
 */
package cz.zenrarex.justtalk.Activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;

import cz.zenrarex.justtalk.Adapter.VoiceListAdapter;
import cz.zenrarex.justtalk.Api.ApiResponse;
import cz.zenrarex.justtalk.Api.ApiResponseMessage;
import cz.zenrarex.justtalk.Api.ApiTaskMethod;
import cz.zenrarex.justtalk.Api.Entity.Conversation;
import cz.zenrarex.justtalk.Api.Entity.User;
import cz.zenrarex.justtalk.Api.Entity.Voice;
import cz.zenrarex.justtalk.Listener.NavigationListener;
import cz.zenrarex.justtalk.R;
import cz.zenrarex.justtalk.Task.InitTaskSetup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProfileActivity extends ActivityNavigation {
    public User user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_profile);
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // Back navigation is allowed when the caller passes resetNavigation, or further down when
        // the screen is opened from a profile: link.
        allowBackPress = intent.hasExtra("resetNavigation");

        if (intent.hasExtra("userJson")) {
            user = new Gson().fromJson(intent.getStringExtra("userJson"), User.class);
        } else {
            user = MainActivity.user;
        }

        if ("profile".equals(intent.getScheme())) {
            allowBackPress = true;

            user = new User(new HashMap<String, Object>() {{
                put("username", intent.getData().getHost());
            }});
        }

        if (allowBackPress) {
            // The listener is detached while the profile item is selected, so the selection does
            // not reach navigationListener, and is then attached again.
            navigation.setOnNavigationItemSelectedListener(null);
            navigation.setSelectedItemId(R.id.navigation_profile);
            navigation.setOnNavigationItemSelectedListener(navigationListener);
        }

        ImageView settings = findViewById(R.id.profile_settings);
        if (user.equals(MainActivity.user)) {
            settings.setImageResource(R.drawable.up_settings);
            settings.setOnClickListener(v -> {
                // The flag is set before the profile item is selected, so it is already set when
                // that selection reaches the navigation listener.
                NavigationListener.ALLOW_SETTINGS_NAVIGATION = true;
                navigation.setSelectedItemId(R.id.navigation_profile);
            });
        } else {
            settings.setOnClickListener(v -> {
                // On another user's profile the same button opens a one-to-one conversation with
                // that user.
                Conversation conversation = new Conversation(new HashMap<>());
                conversation.recipient = user;
                conversation.group = false;

                conversation.requestConversation(this);
            });
        }

        SwipeRefreshLayout swipeRefreshLayout = findViewById(R.id.refresh_voice_list);
        swipeRefreshLayout.setOnRefreshListener(() -> {
            toggleGif(true);
            initTask();
            swipeRefreshLayout.setRefreshing(false);
        });

        initSpotifyMode();

        ((TextView)findViewById(R.id.title_settings)).setText(user.username);

        toggleGif(true);
        initTask();
    }

    public void onWatchingButtonClick(View view) {
        if (!isConnected()) {
            showInternetErrorDialog((dialog, which) -> {
                // Once the dialog button is pressed, the whole click runs again, including the
                // connection check.
                onWatchingButtonClick(view);
            });
            return;
        }

        TextView button = (TextView)view;

        // Membership in the shared watching set decides which way the toggle goes. The count,
        // button, set and Firebase topic all change before toggleWatching is called, so a user
        // with 5 followers shows 6 right after following.
        if (DashboardActivity.watching.contains(user.username)) {
            user.followers--;

            button.setText(R.string.start_following);
            button.setBackgroundResource(R.drawable.button_shape_longer);
            DashboardActivity.watching.remove(user.username);

            FirebaseMessaging.getInstance().unsubscribeFromTopic("posts." + user.username);
        } else {
            user.followers++;

            button.setText(R.string.stop_following);
            button.setBackgroundResource(R.drawable.button_shape_longer_red);
            DashboardActivity.watching.add(user.username);

            FirebaseMessaging.getInstance().subscribeToTopic("posts." + user.username);
        }

        // The followers label is looked up in the button's parent, so the button must stay a
        // direct child of the RelativeLayout that holds that label.
        TextView followersText = ((RelativeLayout)view.getParent()).findViewById(R.id.followers);
        followersText.setText(getString(R.string.followers_count, user.followers));

        user.toggleWatching(this);
    }

    protected void initBeforeFirstResponse(ApiResponse response) {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_PATH, MODE_PRIVATE);
        // The cache key uses the username as it is before any replacement below, e.g.
        // PROFILE_someone_USER_JSON.
        String userJsonKey = "PROFILE_" + user.username + "_USER_JSON";

        if (response.data != null && response.data.containsKey("user")) {
            sharedPreferences.edit().putString(userJsonKey, new Gson().toJson(response.data.get("user"))).apply();
            user = new User((Map)response.data.get("user"));
        } else if (response.getMessage() == ApiResponseMessage.INTERNET_ERROR) {
            String cachedUserJson = sharedPreferences.getString(userJsonKey, "");
            if (!cachedUserJson.isEmpty()) {
                user = new User(new Gson().fromJson(cachedUserJson, Map.class));
            }
        }

        RecyclerView list = findViewById(R.id.voice_list);
        list.setHasFixedSize(true);

        LinearLayoutManager manager = new LinearLayoutManager(this);
        list.setLayoutManager(manager);
        // The adapter is first created here, so before the first response the list has none; the
        // null branch of addItemsToAdapter checks for that.
        list.setAdapter(new VoiceListAdapter(new ArrayList<>(), this));
    }

    protected void addItemsToAdapter(ApiResponse response) {
        RecyclerView list = findViewById(R.id.voice_list);
        VoiceListAdapter adapter = (VoiceListAdapter)list.getAdapter();

        if (response == null) {
            if (adapter == null)
                return;

            adapter.voices.clear();
            adapter.notifyDataSetChanged();
            return;
        }

        if (!response.data.containsKey("voices")) {
            adapter.error = (adapter.voices.size() == 0);
        } else {
            List<Map<String, Object>> voicesResponse = (List<Map<String, Object>>)response.data.get("voices");
            for (Map<String, Object> map : voicesResponse) {
                Voice voice = new Voice(map);
                adapter.voices.add(voice);
            }
        }

        // The pulsator is shown unless the error flag is set; the flag is written only when a
        // response has no voices key.
        if (!adapter.error) {
            findViewById(R.id.pulsator).setVisibility(View.VISIBLE);
        }

        adapter.notifyDataSetChanged();
    }

    protected InitTaskSetup getInitTaskSetup() {
        HashMap<String, String> parameters = new HashMap<String, String>() {{
            put("recipient", user.username);
        }};

        // The voice list cache is keyed per profile, e.g. PROFILE_someone_VOICE_LIST.
        String preferencesKey = "PROFILE_" + (user == null ? "NULL" : user.username) + "_VOICE_LIST";
        return new InitTaskSetup(parameters, ApiTaskMethod.GET_VOICES, preferencesKey);
    }

    protected View getListView() {
        return findViewById(R.id.voice_list);
    }
}

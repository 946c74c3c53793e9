package cz.zenrarex.justtalk.Activity;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;

import cz.zenrarex.justtalk.Adapter.VoiceListAdapter;
import cz.zenrarex.justtalk.Api.ApiCommunicator;
import cz.zenrarex.justtalk.Api.ApiResponse;
import cz.zenrarex.justtalk.Api.ApiResponseMessage;
import cz.zenrarex.justtalk.Api.ApiTask;
import cz.zenrarex.justtalk.Api.ApiTaskMethod;
import cz.zenrarex.justtalk.Api.Entity.Voice;
import cz.zenrarex.justtalk.Listener.NavigationListener;
import cz.zenrarex.justtalk.R;
import cz.zenrarex.justtalk.Task.InitTaskSetup;
import cz.zenrarex.justtalk.Utils.UserUtility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Home screen with the voice list. It first fetches initial data, which checks the app version and
 * loads user state, and only then fills the list and opens any notification target.
 */
public class DashboardActivity extends ActivityNavigation {

    /**
     * Codes the user is watching; each one is subscribed as a Firebase topic.
     */
    public static ArrayList<String> watching = new ArrayList<>();
    /**
     * Static MediaPlayer
     */
    public static MediaPlayer player = null;
    /**
     * Consumer for situation, when player stopped playing media.
     */
    public static Consumer<Boolean> playerStopAction = null;
    public static String playableUniqueCode = "";
    /**
     * Action updating the player's progress.
     */
    public static Consumer<Integer> progressBarAction = null;
    public static int playTime = -1;
    /**
     * Flag blocking player progress updates.
     */
    public static boolean progressBlocked = false;
    /**
     * Consumer, which is accepted in case, when new notification has been delivered to device, while
     * user is in app.
     */
    public static Consumer<RemoteMessage> newNotificationAction = null;
    public static String intentVoiceUniqueCode = "";
    /**
     * Static, so it survives recreation of this activity: the first-load loading animation runs
     * once per process.
     */
    private static boolean firstLoad = true;
    private BroadcastReceiver receiver;
    /**
     * Variable containing intent, which is opened, when application is not launched and user receives
     * notification
     */
    public Intent intent = null;
    /**
     * We need to keep this flag, to init our dashboard after user has been initialized correctly.
     */
    private boolean initiated = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate().
        setContentView(R.layout.activity_dashboard);
        // Turns off the enter animation for this activity.
        overridePendingTransition(0, 0);
        super.onCreate(savedInstanceState);

        removeAnimation = false;
        // The listener is detached while the dashboard item is selected, so the selection does not
        // fire navigation back to this screen. It is reattached afterwards.
        navigation.setOnNavigationItemSelectedListener(null);
        navigation.setSelectedItemId(R.id.navigation_dashboard);
        navigation.setOnNavigationItemSelectedListener(navigationListener);

        SwipeRefreshLayout layout = findViewById(R.id.refresh_voice_list);
        // The swipe spinner is stopped at once; the loading GIF shows progress instead.
        layout.setOnRefreshListener(() -> {
            toggleGif(true);
            startVersionTask();
            layout.setRefreshing(false);
        });

        initSpotifyMode();

        findViewById(R.id.open_conversations).setOnClickListener(v -> startActivity(
                    new Intent(this, ConversationsActivity.class)));

        // Refreshes the messages icon whenever an "UpdateMessagesIcon" local broadcast arrives.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateMessagesIcon();
            }
        }, new IntentFilter("UpdateMessagesIcon"));

        updateMessagesIcon();

        if(firstLoad) {
            toggleGif(true);
        }
    }

    /**
     * The icon shows unread messages only while the unread set is non-empty.
     */
    public void updateMessagesIcon() {
        ((ImageView) findViewById(R.id.open_conversations)).setImageResource(
                ConversationsActivity.unreadConversations.size() > 0 ?
                        R.drawable.up_messages : R.drawable.up_comments);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Intent i = getIntent();
        // && binds tighter than ||. The task runs when the launching intent still has an action (a
        // notification not yet handled), or while the dashboard has not been initialized.
        if (i != null && i.getAction() != null || !initiated) {
            startVersionTask();
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onDestroy();
    }

    /**
     * This function returns intent from notification (if needed).
     * @return Intent with extra or null.
     */
    private Intent getNotificationIntent() {
        // Maps a notification action to its target screen. Unknown actions give null.
        Intent intent = getIntent();
        Intent notificationIntent = null;
        if (intent != null && intent.getAction() != null) {
            Bundle extras = intent.getExtras();
            switch (intent.getAction()) {
                case "SHOW_CONVERSATION": {
                    notificationIntent = new Intent(this, ConversationsActivity.class);
                    notificationIntent.putExtra("conversation", extras.getString("conversation", "{}"));
                    break;
                }
                case "SHOW_CONVERSATIONS": {
                    notificationIntent = new Intent(this, ConversationsActivity.class);
                    break;
                }
                case "SHOW_USER_PROFILE": {
                    notificationIntent = new Intent(this, ProfileActivity.class);
                    notificationIntent.putExtra("userJson", extras.getString("userJson", "{}"));
                    break;
                }
                case "SHOW_VOICE_COMMENTS": {
                    notificationIntent = new Intent(this, CommentActivity.class);
                    notificationIntent.putExtra("code", extras.getString("code", ""));
                    break;
                }
                default: {
                    notificationIntent = null;
                    break;
                }
            }

            if (notificationIntent != null) {
                // Every mapped target is told to reset navigation.
                notificationIntent.putExtra("resetNavigation", true);
            }

            intent.getExtras().clear();
            // The action is cleared so later onResume calls do not restart the task for the same
            // notification, and later calls here return null.
            intent.setAction(null);
        }

        return notificationIntent;
    }

    /**
     * This function starts async task fetching app version. For case, when user is not logged in,
     * listener will be triggered with false, telling us, that we need to re-authenticate.
     * <p>
     * If the activity was opened from a notification, the target screen is opened once the
     * dashboard has been initialized.
     */
    private void startVersionTask() {
        if(firstLoad) {
            NavigationListener.BLOCK_NAVIGATION = true;
            firstLoad = false;
        }

        // Stays false until checkVersion accepts a successful response, so every onResume retries
        // until then.
        initiated = false;

        /**
         * If there is no user stored locally, act as user is not logged in.
         */
        UserUtility.loadUserFromPreferences(this, userLoaded -> {
            if(!userLoaded) {
                logOut();
            }
        });

        /**
         * Set up the voice list once; cached dashboard data are shown if available.
         */
        RecyclerView recyclerView = findViewById(R.id.voice_list);
        if (recyclerView.getAdapter() == null) {
            recyclerView.setHasFixedSize(true);

            // use a linear layout manager
            recyclerView.setLayoutManager(new LinearLayoutManager(this));

            // specify an adapter
            recyclerView.setAdapter(new VoiceListAdapter(new ArrayList<>(), DashboardActivity.this));

            /**
             * User doesn't have anything stored locally. Giphy is displayed and the list is hidden.
             */
            SharedPreferences preferences = getSharedPreferences(PREFERENCES_PATH, MODE_PRIVATE);
            // The cache key is the setup key plus "_1", e.g. "DASHBOARD_VOICE_LIST_1".
            if (!preferences.contains(getInitTaskSetup().getPreferencesKey() + "_1")) {
                toggleGif(true);
                recyclerView.setVisibility(View.GONE);
            } else {
                initResponse(ApiCommunicator.getDefaultResponse(), getInitTaskSetup().getPreferencesKey() + "_1");
            }
        }

        /**
         * Update user data - we need to know if for example new notification has arrived.
         */
        Intent taskIntent = getNotificationIntent();

        // UI work is posted with runOnUiThread, so this consumer can be called from any thread.
        Consumer<ApiResponse> consumer = response -> {
            // Do we have new voice on user push? Then activity will be redirected to CommentActivity eventually.
            if (response.data != null && response.data.containsKey("voiceJson")) {
                // E.g. code "abc" gives "voice.abc".
                intentVoiceUniqueCode = "voice." + taskIntent.getStringExtra("code");
                taskIntent.putExtra("voiceJson", (String) response.data.get("voiceJson"));
            }
            // Reset unread conversations received from API.
            ConversationsActivity.unreadConversations.clear();
            if(response.data.containsKey("newMessages")) {
                ConversationsActivity.unreadConversations.add(((String) response.data.get("newMessages")));
            }
            runOnUiThread(() -> {updateMessagesIcon(); checkVersion(response, taskIntent);});
        };

        // Offline, the default response goes through the same consumer, so checkVersion can fall
        // back to the last cached response.
        if (!isConnected()) {
            consumer.accept(ApiCommunicator.getDefaultResponse());
            return;
        }

        // "code" is sent only when the notification intent carries it, which only
        // SHOW_VOICE_COMMENTS sets.
        new ApiTask(this, ApiTaskMethod.INITIAL_DATA, consumer, taskIntent == null || !taskIntent.hasExtra("code") ? new HashMap<>() : new HashMap<String, String>() {{
            put("code", taskIntent.getStringExtra("code"));
        }});
    }

    /**
     * This method generates and shows error dialog so user can update application
     * or logout, if user is not logged it, or reload to retry action, or it tells
     * user, that server is under maintenance.
     *
     * @param response API response with error type.
     */
    private void checkVersionError(ApiResponse response) {
        // Cancelling, dismissing or pressing the negative button all finish the whole task; Retry
        // drops the dismiss listener first, so the app stays open.
        AlertDialog.Builder dialog = new AlertDialog.Builder(DashboardActivity.this)
                .setNegativeButton(R.string.cancel_it, (dialogInterface, which) -> {
                    finishAffinity();
                })
                .setOnDismissListener(dialogInterface -> {
                    finishAffinity();
                })
                .setOnCancelListener(dialogInterface -> {
                    finishAffinity();
                });

        // NOT_REGISTERED logs out without a dialog. Messages not listed here show nothing.
        switch (response.getMessage()) {
            case NOT_REGISTERED: {
                logOut();
                return;
            }
            case INTERNET_ERROR: {
                dialog.setTitle(R.string.internet_error)
                        .setMessage(R.string.error_internet)
                        .setPositiveButton(R.string.retry, (dialogInterface, which) -> {
                            ((AlertDialog) dialogInterface).setOnDismissListener(null);
                            startVersionTask();
                        });
                break;
            }
            case SERVER_MAINTENANCE: {
                dialog
                        .setTitle(R.string.server_maintenance)
                        .setMessage(R.string.server_maintenance_wait);
                break;
            }
            case VERSION_NOT_COMPATIBLE: {
                dialog.setTitle(R.string.update_required)
                        .setMessage(R.string.please_consider_updating)
                        .setPositiveButton(R.string.update, (dialogInterface, which) -> {
                            final String appPackageName = getPackageName();
                            try {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                            } catch (ActivityNotFoundException anfe) {
                                anfe.printStackTrace();
                            }
                        });
                break;
            }
            default:
                return;
        }
        dialog.show();
    }

    /**
     * CUSTOM APPLICATION LOGIC:
     * <p>
     * This method is called, when async task for fetching dashboard data returned. If there is
     * an error, error dialog will be displayed.
     *
     * @param response API Response
     * @param intent Intent opened after initialization, or null.
     */
    public void checkVersion(ApiResponse response, Intent intent) {
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_PATH, MODE_PRIVATE);

        // Internet exception has been thrown - load response from share preferences.
        if (response.getMessage() == ApiResponseMessage.INTERNET_ERROR && preferences.contains("VERSION_TASK_LAST")) {
            response = new Gson().fromJson(
                    preferences.getString("VERSION_TASK_LAST", ""),
                    ApiResponse.class
            );
        }

        if (!response.status) {
            checkVersionError(response);
            return;
        }

        // The one-off notification voice is dropped before caching, so an offline fallback never
        // replays it.
        response.data.remove("voiceJson");
        // The last successful response is kept under VERSION_TASK_LAST for the offline fallback
        // above.
        preferences.edit().putString("VERSION_TASK_LAST", new Gson().toJson(response)).apply();

        this.initiated = true;

        /**
         * User has no private key, some error has been thrown, logout user.
         */
        if (MainActivity.user.getPrivateKey() == null) {
            logOut();
            return;
        }

        UserUtility.setUserData(response.data);

        // Replaced wholesale; a missing key gives an empty list.
        watching = response.data.containsKey("watching") ? (ArrayList<String>) response.data.get("watching") : new ArrayList<>();

        // Let's initialize Firebase services!
        FirebaseApp.initializeApp(this);

        /**
         * Refresh our token and assign to user again if necessary.
         */
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(task -> {
            // getResult throws if the token task failed; the failure is only printed.
            try {
                new ApiTask(DashboardActivity.this, ApiTaskMethod.REFRESH_TOKEN, null, new HashMap<String, String>() {
                    {
                        put("token", task.getResult().getToken());
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        });


        /**
         * Register Firebase instance to topics user is watching.
         */
        for (String code : watching) {
            // Topic is "posts." plus the code, e.g. "posts.abc". Subscriptions are only added
            // here; codes no longer watched stay subscribed.
            FirebaseMessaging.getInstance().subscribeToTopic("posts." + code);
        }

        /**
         * App was launched from a notification.. open its screen!
         */
        this.intent = intent;

        String prefKey = getInitTaskSetup().getPreferencesKey() + "_1";

        // Fresh "dvc" replaces the cached "voices", and adapter rows are overwritten by position.
        // E.g. 5 rows and 3 dvc items: the first 3 are replaced, the last 2 stay, nothing is
        // removed.
        if (response.data.containsKey("dvc") && preferences.contains(prefKey)) {
            /*
             * We have stored some data in preferences and dvc json exists in response. Populate our View.
             */
            VoiceListAdapter adapter = (VoiceListAdapter) ((RecyclerView) findViewById(R.id.voice_list)).getAdapter();
            ApiResponse savedResponse = new Gson().fromJson(preferences.getString(prefKey, ""), ApiResponse.class);

            savedResponse.data.put("voices", response.data.get("dvc"));
            preferences.edit().putString(prefKey, new Gson().toJson(savedResponse)).apply();

            int i = 0;
            for (Map json : (List<Map>) response.data.get("dvc")) {
                Voice voice = new Voice(json);
                if (adapter.voices.size() < (i + 1)) {
                    adapter.voices.add(voice);
                } else {
                    adapter.voices.set(i, voice);
                }
                i++;
            }

            adapter.notifyDataSetChanged();
            NavigationListener.BLOCK_NAVIGATION = false;

            toggleGif(false);
        } else if (preferences.contains(prefKey)) {
            // Only notify user about possible new posts.
            NavigationListener.BLOCK_NAVIGATION = false;
            toggleGif(false);
            // The button is shown after toggleGif(false), because toggleGif ignores calls while it
            // is visible.
            findViewById(R.id.new_posts_button).setVisibility(View.VISIBLE);
            findViewById(R.id.new_posts_button).setOnClickListener(v -> {
                // Hidden before toggleGif(true) for the same reason.
                v.setVisibility(View.GONE);
                toggleGif(true);
                initTask();
            });
        } else {
            // With no cache yet, the notification target is opened later by
            // initAfterFirstResponse, so this.intent stays set.
            initTask();
            return;
        }

        // The notification target opens once, then is cleared.
        if (this.intent != null) {
            startActivity(intent);
            this.intent = null;
        }
    }

    /**
     * Copies the selected voice's counts into the cached list, but only when the cached item at
     * that position has the same code. Otherwise it returns before the parent update runs.
     */
    @Override
    protected void updateCommentedVoice() {
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_PATH, MODE_PRIVATE);
        String prefKey = getInitTaskSetup().getPreferencesKey() + "_1";

        ApiResponse response = new Gson().fromJson(preferences.getString(prefKey, ""), ApiResponse.class);
        List<Map> previousList = (List<Map>) response.data.get("voices");

        // Position beyond the cached list: nothing is updated.
        if (previousList.size() <= voiceSelectedId) {
            return;
        }

        Map prev = previousList.get(voiceSelectedId);
        String code = (String) prev.get("code");
        if (!voiceSelected.code.equals(code)) {
            /**
             * Cached voice at this position is a different one - nothing to update.
             */
            return;
        }

        prev.put("likes", voiceSelected.likes);
        prev.put("comments", voiceSelected.comments);
        prev.put("shares", voiceSelected.shares);

        preferences.edit().putString(prefKey, new Gson().toJson(response)).apply();

        super.updateCommentedVoice();
    }

    /**
     * This method is called in case, when adapter has no items and HTTP Request has been done.
     * <p>
     * On this place, user has already been able, to see layout, so rollback changes done before.
     *
     * @param response API response data.
     */
    @Override
    public void initAfterFirstResponse(ApiResponse response) {
        NavigationListener.BLOCK_NAVIGATION = false;
        toggleGif(false);
        findViewById(R.id.voice_list).setVisibility(View.VISIBLE);

        if (intent != null) {
            startActivity(intent);
            intent = null;
        }

    }

    @Override
    protected void addItemsToAdapter(ApiResponse response) {
        VoiceListAdapter adapter = (VoiceListAdapter) ((RecyclerView) findViewById(R.id.voice_list)).getAdapter();
        if (response == null) {
            /**
             * Error message has been called, remove old elements.
             */
            adapter.voices.clear();
            adapter.notifyDataSetChanged();
            return;
        }

        // A response without "voices" marks an error only when the list is empty; otherwise the
        // old items stay.
        if (!response.data.containsKey("voices")) {
            adapter.error = adapter.voices.size() == 0;
        } else {
            for (Map json : (List<Map>) response.data.get("voices")) {
                Voice voice = new Voice(json);
                adapter.voices.add(voice);
            }
        }

        if (!adapter.error) {
            findViewById(R.id.pulsator).setVisibility(View.VISIBLE);
        }

        adapter.notifyDataSetChanged();
    }

    @Override
    protected InitTaskSetup getInitTaskSetup() {
        return new InitTaskSetup(new HashMap<>(), ApiTaskMethod.GET_DASHBOARD, "DASHBOARD_VOICE_LIST");
    }

    @Override
    protected View getListView() {
        return findViewById(R.id.refresh_voice_list);
    }

    boolean showing = false;

    @Override
    public void toggleGif(boolean toggle) {
        if(findViewById(R.id.new_posts_button).getVisibility() == View.VISIBLE) {
            return;
        }

        // Repeated calls with the current state are ignored.
        if(showing == toggle) {
            return;
        }

        showing = toggle;

        super.toggleGif(toggle);
    }
}

/*
 * Shared base for the app's screens: it lays the window out edge to edge, installs an exception
 * handler, loads images and a loading GIF, runs paged list requests, asks for runtime permissions
 * and records microphone audio into the cache directory. Subclasses join the paged load by
 * overriding the hooks that return an InitTaskSetup, the list view and the error view, and the
 * hooks that receive responses. initTask(page) calls the API, or makes a default response when
 * offline, caches successful page results in preferences, falls back to them on internet errors
 * and passes the items to addItemsToAdapter. Recording state is set by startRecording and reset by
 * finishRecording; that state is the recorder, output file, timer task, recording flag and the
 * global navigation block. onButtonClick switches between starting and stopping.
 */
package cz.zenrarex.justtalk.Activity;

import android.animation.Animator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.request.RequestOptions;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;

import cz.zenrarex.justtalk.Api.ApiCommunicator;
import cz.zenrarex.justtalk.Api.ApiResponse;
import cz.zenrarex.justtalk.Api.ApiResponseMessage;
import cz.zenrarex.justtalk.Api.ApiTask;
import cz.zenrarex.justtalk.Api.ApiTaskMethod;
import cz.zenrarex.justtalk.Listener.ItemPlayListener;
import cz.zenrarex.justtalk.Listener.NavigationListener;
import cz.zenrarex.justtalk.R;
import cz.zenrarex.justtalk.Task.InitTaskSetup;
import cz.zenrarex.justtalk.Task.RecordTimeTask;
import cz.zenrarex.justtalk.Utils.ExceptionHandler;
import cz.zenrarex.justtalk.Utils.UiUtils;
import cz.zenrarex.justtalk.Utils.UserUtility;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

import pl.bclogic.pulsator4droid.library.PulsatorLayout;

public abstract class Activity extends AppCompatActivity {

    /**
     * These type strings become the path segment between "/data/" and the file name in loadImage
     * URLs; the profile type also triggers the file-name length check.
     */
    public static final String IMAGE_TYPE_VOICE = "voice";
    public static final String IMAGE_TYPE_PROFILE = "profile";
    /**
     * Preferences file that holds cached page responses, including the keys that logOut removes.
     */
    protected static final String PREFERENCES_PATH = "JT_CACHE";
    /**
     * Request code that lets onRequestPermissionsResult match a result to getPermissions.
     */
    private static final int PERMISSIONS_REQUEST_CODE = 987;
    /**
     * Set after the first toggleGif call so the GIF is handed to Glide only once per activity.
     */
    private boolean gifLoaded = false;
    /**
     * This flag and hideView record the latest toggleGif direction; they are read when a fade-out
     * ends.
     */
    private boolean hideImageView = false;
    private boolean hideView = false;
    private MediaRecorder recorder;
    private SharedPreferences messagePreferences;
    private SharedPreferences.Editor messageEditor;
    /**
     * Pending callback from getPermissions; it is held until the system delivers the result.
     */
    private Consumer<Boolean> granted;
    /**
     * Handler created in startRecording to post the timer task; stopRecording sets it to null.
     */
    public Handler executor;
    protected File outputFile;
    protected boolean recording = false;
    /**
     * Timer posted one second after recording starts; finishRecording replaces it with a new
     * instance.
     */
    protected RecordTimeTask recordTimeTask = new RecordTimeTask(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Constructed only for its side effect; the instance is not kept.
        new ExceptionHandler(this);

        // On API 30 and later the window draws behind the system bars through
        // setDecorFitsSystemWindows; older versions get the same layout from
        // FLAG_LAYOUT_NO_LIMITS.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
        } else {
            getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }

        UiUtils.applyTopMargin(this);

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Playback is stopped on pause unless VoiceDetailActivity's companion reports a player.
        if (VoiceDetailActivity.Companion.getPlayer() == null) {
            ItemPlayListener.stopPlaying();
        }

        // Edits staged on the shared message editor are written out asynchronously when the screen
        // pauses.
        if (messageEditor != null) {
            messageEditor.apply();
        }
    }

    /**
     * Runs on the UI thread before the response for page 1 is cached or passed to the adapter.
     */
    protected void initBeforeFirstResponse(ApiResponse response) {
    }

    /**
     * Runs after the items of page 1 are added, just before the loading GIF is hidden.
     */
    protected void initAfterFirstResponse(ApiResponse response) {
    }

    protected View getListView() {
        return null;
    }

    /**
     * The default null makes initTask return without requesting anything.
     */
    protected InitTaskSetup getInitTaskSetup() {
        return null;
    }

    protected TextView getErrorView() {
        return null;
    }

    /**
     * Cross-fades between the loading GIF and the list view. With loading true, the GIF goes from
     * alpha 0 to 1 at once (an ImageView gets duration 0) and the list fades out in 50 ms. With
     * loading false, the list fades in over 300 ms and the GIF is hidden at once.
     */
    public void toggleGif(boolean loading) {
        final ImageView image = findViewById(R.id.gif_loading);
        final View animateShow = image;
        final View animateHide = getListView();

        TextView errorView = getErrorView();

        if (errorView != null && loading) {
            errorView.setVisibility(View.GONE);
        }

        // If toggleGif is called again in the other direction before a fade-out ends, the matching
        // flag has flipped and onAnimationEnd leaves the faded view visible instead of setting it
        // GONE.
        hideImageView = !loading;
        hideView = loading;

        (loading ? animateShow : animateHide).setAlpha(0f);
        (loading ? animateShow : animateHide).setVisibility(View.VISIBLE);

        (loading ? animateShow : animateHide)
            .animate()
            .alpha(1f)
            .setDuration((loading ? animateShow : animateHide) instanceof ImageView ? 0 : 300)
            .setListener(null);

        (loading ? animateHide : animateShow)
            .animate()
            .alpha(0f)
            .setDuration(!((loading ? animateHide : animateShow) instanceof ImageView) ? 50 : 0)
            .setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(@NonNull Animator animation) {
                }
                @Override
                public void onAnimationEnd(@NonNull Animator animation) {
                    if (loading && hideView || !loading && hideImageView) {
                        (loading ? animateHide : animateShow).setVisibility(View.GONE);
                    }
                }
                @Override
                public void onAnimationCancel(@NonNull Animator animation) {
                }
                @Override
                public void onAnimationRepeat(@NonNull Animator animation) {
                }
            });

        // Only the first call loads the animated drawable; later calls change only alpha and
        // visibility.
        if (!gifLoaded) {
            Glide.with(this)
                .asGif()
                .load(R.drawable.loading)
                .into(image);

            gifLoaded = true;
        }
    }

    /**
     * Calls back with true at once if every permission is already held. Otherwise it requests only
     * the missing ones and stores the callback for onRequestPermissionsResult, so a second call
     * made before the result arrives replaces the stored callback.
     */
    protected void getPermissions(String[] permissions, Consumer<Boolean> granted) {
        List<String> notGranted = new ArrayList<>();

        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission)
                    != PackageManager.PERMISSION_GRANTED) {
                notGranted.add(permission);
            }
        }

        if (notGranted.size() > 0) {
            ActivityCompat.requestPermissions(
                    this,
                    notGranted.toArray(new String[0]),
                    Activity.PERMISSIONS_REQUEST_CODE
            );

            this.granted = granted;
        } else {
            granted.accept(true);
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            @NonNull String[] permissions,
            @NonNull int[] grantResults
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case PERMISSIONS_REQUEST_CODE: {
                // True only if every returned permission was granted, and false for an interrupted
                // request that returns none; the callback is cleared so it fires once.
                boolean result = grantResults.length > 0;

                for (int i = 0; i < permissions.length; i++) {
                    result &= grantResults[i] == PackageManager.PERMISSION_GRANTED;
                }

                if (this.granted != null) {
                    this.granted.accept(result);
                    this.granted = null;
                }

                break;
            }
        }
    }

    /**
     * A profile image file is the photo id followed by ".png".
     */
    public void setProfileImage(ImageView image, String photo) {
        loadImage(image, IMAGE_TYPE_PROFILE, photo + ".png");
    }

    public void loadImage(ImageView image, String type, String file) {
        // Glide.with throws for a destroyed activity, so loading stops here.
        if (isDestroyed()) {
            return;
        }

        // A profile file name must be 20 characters, for example a 16-character id plus ".png";
        // any other length shows the default avatar without a network request.
        if (type.equals(IMAGE_TYPE_PROFILE) && file.length() != 20) {
            image.setImageResource(R.drawable.avatar);

            return;
        }

        image.setVisibility(View.VISIBLE);

        // Voice images use the generic placeholder and profile images use the avatar, both at low
        // priority.
        RequestOptions options = type.equals(Activity.IMAGE_TYPE_VOICE)
            ? new RequestOptions().placeholder(R.drawable.placeholder).priority(Priority.LOW)
            : new RequestOptions().placeholder(R.drawable.avatar).priority(Priority.LOW);

        Glide.with(this)
            .applyDefaultRequestOptions(options)
            .load(MainActivity.API_URL + "/data/" + type + "/" + file)
            .into(image);
    }

    public void logOut() {
        logOut(null);
    }

    /**
     * Clears the stored user, the unread list, the message preferences, two cached keys and every
     * file in the cache directory, then opens MainActivity and finishes this screen. The instance
     * id is deleted on a background thread because the call blocks and can throw IOException, so
     * the callback may run before that deletion completes.
     */
    public void logOut(final Consumer<Boolean> callback) {
        UserUtility.clearUser(this);
        ConversationsActivity.unreadConversations = new ArrayList<>();

        new Thread(() -> {
            try {
                FirebaseInstanceId.getInstance().deleteInstanceId();
            } catch (IOException e) {
                this.errorReport(e);
            }
        }).start();

        getMessageEditor().clear().apply();
        SharedPreferences preferences = this.getSharedPreferences(PREFERENCES_PATH, Context.MODE_PRIVATE);

        // commit is synchronous, so the keys are removed before MainActivity starts.
        preferences
            .edit()
            .remove("DASHBOARD_VOICE_LIST_1")
            .remove("VERSION_TASK_LAST")
            .commit();

        // listFiles returns null when the directory cannot be listed; a subdirectory is deleted
        // only if it is empty.
        File[] children = getCacheDir().listFiles();

        if (children != null) {
            for (File child : children) {
                child.delete();
            }
        }

        if (callback != null) {
            callback.accept(true);
        }

        startActivity(new Intent(this, MainActivity.class));

        finish();
    }

    /**
     * Hands null to the adapter hook before requesting page 1.
     */
    public void initTask() {
        addItemsToAdapter(null);
        initTask(1);
    }

    /**
     * Loads one page and handles the response on the UI thread; only page 1 runs the before and
     * after hooks and hides the loading GIF.
     */
    public void initTask(final int page) {
        final InitTaskSetup setup = getInitTaskSetup();

        if (setup == null) {
            return;
        }

        final Consumer<ApiResponse> callback = response -> runOnUiThread(() -> {
            if (page == 1) {
                initBeforeFirstResponse(response);
            }

            // The cache key is the setup's preferences key plus the page, so
            // "DASHBOARD_VOICE_LIST" with page 1 gives "DASHBOARD_VOICE_LIST_1", the key logOut
            // removes; an empty preferences key gives "_1", which initResponse does not cache.
            initResponse(response, setup.getPreferencesKey() + "_" + page);

            if (page == 1) {
                initAfterFirstResponse(response);
                toggleGif(false);
            }
        });

        Map<String, String> usedParameters = setup.getParameters();
        ApiTaskMethod method = setup.getMethod();

        // The page number is sent as the "page" parameter.
        usedParameters.put("page", Integer.toString(page));

        // When offline or with no method, the default response is posted through a Handler, so the
        // callback still runs later, as it does after a real request.
        if (!isConnected() || method == null) {
            new Handler().post(() -> callback.accept(ApiCommunicator.getDefaultResponse()));
        } else {
            new ApiTask(this, method, callback, usedParameters);
        }
    }

    protected void initResponse(ApiResponse response, String key) {
        // Keys that start with "_" come from an empty preferences key and skip caching.
        if (key.startsWith("_")) {
            addItemsToAdapter(response);

            return;
        }

        SharedPreferences preferences = getSharedPreferences(PREFERENCES_PATH, Context.MODE_PRIVATE);

        // A successful response overwrites the cached JSON. An internet error is replaced by the
        // cached copy, or nothing reaches the adapter when no copy is cached. Other failures pass
        // through unchanged.
        if (response.status) {
            preferences.edit().putString(key, new Gson().toJson(response)).apply();
        } else if (response.getMessage() == ApiResponseMessage.INTERNET_ERROR) {
            String cached = preferences.getString(key, "");

            if (cached == null || cached.isEmpty()) {
                return;
            }

            response = new Gson().fromJson(cached, ApiResponse.class);
        }

        addItemsToAdapter(response);
    }

    protected void addItemsToAdapter(ApiResponse response) {
    }

    public View getFatalErrorTextView(ViewGroup parent, final int text) {
        // The row is inflated without attaching it to parent, so the caller adds it.
        View view = LayoutInflater.from(this).inflate(R.layout.item_error, parent, false);

        ((TextView) view.findViewById(R.id.text_error)).setText(text);

        return view;
    }

    public void showInternetErrorDialog(DialogInterface.OnClickListener onRetry) {
        showInternetErrorDialog(onRetry, false);
    }

    /**
     * In RecordActivity and ConversationActivity, the cancel button, dismissing and cancelling all
     * discard the pending recording through finishRecording. The positive button reads Retry only
     * when a retry listener is given.
     */
    public void showInternetErrorDialog(DialogInterface.OnClickListener onRetry, boolean slowNet) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
            .setTitle(R.string.internet_error)
            .setMessage(slowNet ? R.string.slow_internet_error : R.string.action_requires_internet);

        if (this instanceof RecordActivity || this instanceof ConversationActivity) {
            builder
                .setNegativeButton(R.string.cancel_it, (dialog, which) -> finishRecording(ApiCommunicator.getDefaultResponse()))
                .setOnDismissListener(dialog -> finishRecording(ApiCommunicator.getDefaultResponse()))
                .setOnCancelListener(dialog -> finishRecording(ApiCommunicator.getDefaultResponse()));
        } else {
            builder.setNegativeButton(R.string.cancel_it, null);
        }

        builder
            .setPositiveButton(
                onRetry != null ? R.string.retry : R.string.ok,
                onRetry
            )
            .show();
    }

    /**
     * Returns false when the connectivity service or an active network is missing.
     */
    public boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        if (manager == null) {
            return false;
        }

        NetworkInfo info = manager.getActiveNetworkInfo();

        return info != null && info.isConnected();
    }

    /**
     * Timeouts are only printed. Other exceptions are sent as their full stack-trace text without
     * waiting.
     */
    public void errorReport(Exception exception) {
        exception.printStackTrace();

        if (exception instanceof TimeoutException) {
            return;
        }

        StringWriter stringWriter = new StringWriter();

        exception.printStackTrace(new PrintWriter(stringWriter));

        errorReport(stringWriter.toString(), false);
    }

    /**
     * Sends the Android release, device model and message through ERROR_REPORT with no callback.
     * With sync true it waits on task.get(), and any failure there is only printed.
     */
    public void errorReport(final String message, boolean sync) {
        ApiTask task = new ApiTask(this, ApiTaskMethod.ERROR_REPORT, null, new HashMap<String, String>() {{
            put("android", Build.VERSION.RELEASE);
            put("device", Build.MODEL);
            put("message", message);
        }});

        if (sync) {
            try {
                task.get();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The preferences and editor are created lazily together and then reused, so staged edits
     * share one editor until onPause or logOut applies them.
     */
    public SharedPreferences getMessagePreferences() {
        if (this.messagePreferences == null || this.messageEditor == null) {
            this.messagePreferences = getSharedPreferences("CONVERSATION_JUSTTALK", Context.MODE_PRIVATE);
            this.messageEditor = this.messagePreferences.edit();
        }

        return this.messagePreferences;
    }

    public SharedPreferences.Editor getMessageEditor() {
        if (this.messageEditor == null) {
            getMessagePreferences();
        }

        return this.messageEditor;
    }

    public boolean isRecording() {
        return this.recording;
    }

    /**
     * Every recording uses the same cache file name, so a new recording overwrites the previous
     * one.
     */
    protected File getOutputFile() {
        return new File(getCacheDir().toString(), "record.m4a");
    }

    @Override
    public void onBackPressed() {
        // Back navigation is ignored while recording.
        if (!this.recording) {
            super.onBackPressed();
        }
    }

    /**
     * The recording flag and the global navigation block are set only when startRecording
     * succeeds.
     */
    public void onButtonClick(View view) {
        if (this.recording) {
            stopRecording();
        } else {
            if (startRecording()) {
                NavigationListener.BLOCK_NAVIGATION = true;
                this.recording = true;
            }
        }
    }

    /**
     * Records AAC in an MPEG-4 container at 44.1 kHz and 352800 bit/s into the cache file, starts
     * the pulse animation and posts the timer one second later. Any failure shows a dialog (a
     * storage error for IOException, otherwise the microphone permission), releases the recorder
     * and clears the recording state.
     */
    protected boolean startRecording() {
        PulsatorLayout pulsator;

        try {
            pulsator = findViewById(R.id.pulsator);
            this.recorder = new MediaRecorder();
            this.recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            this.recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            this.recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            this.recorder.setAudioEncodingBitRate(352800);
            this.recorder.setAudioSamplingRate(44100);
            this.outputFile = getOutputFile();

            // Ensures the cache directory exists before the recorder opens the file.
            this.outputFile.getParentFile().mkdirs();
            this.recorder.setOutputFile(this.outputFile.getAbsolutePath());
            this.recorder.prepare();
            this.recorder.start();
            pulsator.start();

            executor = new Handler();

            executor.postDelayed(recordTimeTask, 1000);
        } catch (Exception e) {
            new AlertDialog.Builder(this)
                .setTitle(e instanceof IOException ? R.string.record_storage_error : R.string.allow_microphone_permissions)
                .setPositiveButton(R.string.understood, null)
                .show();

            if (this.recorder != null) {
                this.recorder.release();
            }
            this.recorder = null;

            NavigationListener.BLOCK_NAVIGATION = false;
            this.recording = false;

            return false;
        }

        return true;
    }

    /**
     * Returns true when the recorder stops or when there was no recorder; the output file is kept
     * for the caller to use.
     */
    public boolean stopRecording() {
        this.executor = null;

        try {
            if (this.recorder != null) {
                // MediaRecorder.stop throws when no valid audio was captured; then the recorder is
                // still released, the error reported and the recording discarded.
                this.recorder.stop();
                this.recorder.release();
            }

            return true;
        } catch (Exception e) {
            this.recorder.release();
            errorReport(e);
            finishRecording(ApiCommunicator.getDefaultResponse());
        }

        return false;
    }

    /**
     * Deletes the recorded file, clears the recording flag and the navigation block, and creates a
     * new timer task instance; the pulsator is stopped only if this layout has one.
     */
    protected void finishRecording(ApiResponse response) {
        if (this.outputFile != null) {
            this.outputFile.delete();
        }

        this.outputFile = null;

        NavigationListener.BLOCK_NAVIGATION = false;
        this.recording = false;
        this.recordTimeTask = new RecordTimeTask(this);

        PulsatorLayout pulsator = findViewById(R.id.pulsator);

        if (pulsator != null) {
            pulsator.stop();
        }
    }

}

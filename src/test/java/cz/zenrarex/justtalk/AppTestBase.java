package cz.zenrarex.justtalk;

import android.app.Application;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import cz.zenrarex.justtalk.Activity.ActivityNavigation;
import cz.zenrarex.justtalk.Activity.ConversationsActivity;
import cz.zenrarex.justtalk.Activity.DashboardActivity;
import cz.zenrarex.justtalk.Activity.MainActivity;
import cz.zenrarex.justtalk.Api.ApiFile;
import cz.zenrarex.justtalk.Api.ApiResponse;
import cz.zenrarex.justtalk.Api.ApiTask;
import cz.zenrarex.justtalk.Api.ApiTaskMethod;
import cz.zenrarex.justtalk.Api.Entity.User;
import cz.zenrarex.justtalk.Listener.NavigationListener;
import cz.zenrarex.justtalk.Utils.EncryptionUtility;
import cz.zenrarex.justtalk.Utils.UserUtility;
import cz.zenrarex.justtalk.stub.StandInServer;

import com.google.firebase.FirebaseApp;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.security.KeyPair;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * The tests' part of the host: one server stand-in per test JVM (the app's API_URL points at it),
 * fresh app state per test, and users made through the app's own API calls.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected static final StandInServer SERVER = startServer();
    private static final AtomicInteger USERS = new AtomicInteger();

    private static synchronized StandInServer startServer() {
        StandInServer server = (StandInServer) System.getProperties().get("justtalk.server");
        if (server == null) {
            server = new StandInServer(0, null);
            server.start();
            System.getProperties().put("justtalk.server", server);
            System.setProperty("justtalk.api", server.getUrl());
        }
        return server;
    }

    @Before
    public void resetApp() {
        // The host's part: on the phone the manifest's FirebaseInitProvider does this at process
        // start; Robolectric starts no content provider by itself.
        FirebaseApp.initializeApp(app());
        MainActivity.user = null;
        NavigationListener.BLOCK_NAVIGATION = false;
        ConversationsActivity.unreadConversations = new ArrayList<>();
        ActivityNavigation.shallReload = false;
        ActivityNavigation.voiceSelected = null;
        DashboardActivity.watching = new ArrayList<>();
        NavigationListener.ALLOW_SETTINGS_NAVIGATION = false;
        // The navigation debounce is kept against the wall clock; the last test may have navigated just now.
        ReflectionHelpers.setStaticField(NavigationListener.class, "BLOCK_NAVIGATION_UNTIL", -1L);
    }

    protected static Map<String, String> params(String... keyValues) {
        Map<String, String> params = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            params.put(keyValues[i], keyValues[i + 1]);
        }
        return params;
    }

    /** The text of the view with the id, or null where there is none. */
    protected static String text(View view, int id) {
        TextView text = view == null ? null : view.findViewById(id);
        return text == null ? null : text.getText().toString();
    }

    /** A new unique username (6..16 characters). */
    protected static String newName(String prefix) {
        return prefix + "_" + System.nanoTime() % 100000 + USERS.incrementAndGet();
    }

    /** Sends one request through the app's ApiTask and waits for the reply. */
    protected static ApiResponse call(ApiTaskMethod method, Map<String, String> params) {
        return call(method, params, new HashMap<>());
    }

    protected static ApiResponse call(ApiTaskMethod method, Map<String, String> params, Map<String, ApiFile> files) {
        try {
            return new ApiTask(null, method, null, new HashMap<>(params), files).get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Registers an account on the stand-in as RegisterActivity does and returns its reply data. */
    protected static Map<String, Object> register(String username, String password) {
        KeyPair keyPair = EncryptionUtility.generateKeys();
        Map<String, String> params = new HashMap<>();
        params.put("username", username);
        params.put("email", username + "@mail.cz");
        params.put("password", EncryptionUtility.sha256(password));
        params.put("publicKey", EncryptionUtility.parsePublicKeyToString(null, keyPair.getPublic()));
        params.put("privateKey", EncryptionUtility.getEncodedPrivateKey(password, keyPair.getPrivate()));
        ApiResponse response = call(ApiTaskMethod.REGISTER, params);
        if (!response.status) {
            throw new AssertionError("register failed: " + response.message);
        }
        return response.data;
    }

    /** Registers a user and stores it on the device as the logged-in user. */
    protected static User registerAndLogIn(String username) {
        return logIn(register(username, "secret1"));
    }

    /** Stores a login or register reply on the device as the logged-in user (as ActivityAuth does). */
    protected static User logIn(Map<String, Object> data) {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).get();
        UserUtility.saveUserToPreferences(activity, data, "secret1");
        return MainActivity.user;
    }

    /** A user of the stand-in that is not the one logged in on the device. */
    protected static User otherUser(String username) {
        Map<String, Object> data = register(username, "secret1");
        User user = new User(data);
        user.loginSecret = (String) data.get("loginSecret");
        return user;
    }

    /** Sends one request as the given user (private methods carry its login secret). */
    protected static ApiResponse callAs(User user, ApiTaskMethod method, Map<String, String> params) {
        return callAs(user, method, params, new HashMap<>());
    }

    protected static ApiResponse callAs(User user, ApiTaskMethod method, Map<String, String> params, Map<String, ApiFile> files) {
        User current = MainActivity.user;
        MainActivity.user = user;
        try {
            return call(method, params, files);
        } finally {
            MainActivity.user = current;
        }
    }

    /** Publishes a voice as the given user (as RecordActivity uploads it) and returns its code. */
    protected static String uploadVoice(User author, String name, String tags, byte[] image) {
        Map<String, String> params = new HashMap<>();
        params.put("name", name);
        params.put("length", "12");
        params.put("exif", "");
        params.put("tags", tags);
        Map<String, ApiFile> files = new HashMap<>();
        files.put("voiceRecording", new ApiFile("voiceRecording", new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'}));
        if (image != null) {
            files.put("voiceImage", new ApiFile("voiceImage", image));
            files.put("voiceImageFull", new ApiFile("voiceImageFull", image));
        }
        ApiResponse response = callAs(author, ApiTaskMethod.UPLOAD_VOICE, params, files);
        if (!response.status) {
            throw new AssertionError("uploadVoice failed: " + response.message);
        }
        return (String) response.data.get("code");
    }

    /** Runs the main looper until the condition holds (requests run on real background threads). */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }
}

/*
 * Login screen and app entry point. On API 26+ it first registers two notification channels. If a
 * user is already stored in preferences, it then goes straight on to DashboardActivity. Otherwise
 * the form stays visible, and the sign-in button or the Enter key on the password field calls the
 * inherited attemptAuth(). getValidators() and getAuthTaskSetup() are overrides that supply the
 * field checks and the LOGIN request. The static user field holds the current account and is read
 * by other screens, for example the dashboard's private key check.
 */
package cz.zenrarex.justtalk.Activity;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.annotation.RequiresApi;

import cz.zenrarex.justtalk.Api.ApiTaskMethod;
import cz.zenrarex.justtalk.Api.Entity.User;
import cz.zenrarex.justtalk.R;
import cz.zenrarex.justtalk.Task.InitTaskSetup;
import cz.zenrarex.justtalk.Utils.EncryptionUtility;
import cz.zenrarex.justtalk.Utils.IntegerFunction;
import cz.zenrarex.justtalk.Utils.UserUtility;

import java.security.KeyPair;
import java.util.HashMap;
import java.util.Map;

public class MainActivity extends ActivityAuth {

    /**
     * Application version sent to the API for the version compatibility check.
     */
    public static final int APP_VERSION = 1620;

    /**
     * API base URL.
     */
    public static final String API_URL = System.getProperty("justtalk.api", "https://api.chatterbox.example");

    /**
     * Static object user - loaded from local preferences.
     */
    public static User user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_main);
        super.onCreate(savedInstanceState);

        /**
         * To setup Notification channel for API 26+.
         */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerNotificationChannels();
        }

        // The callback reports whether a stored user was found; on false nothing happens and the
        // login form remains on screen.
        UserUtility.loadUserFromPreferences(this, loaded -> {
            /**
             * No user settings?
             */
            if(!loaded) {
                return;
            }

            /**
             * Start intent.
             */
            startActivity(new Intent(this, DashboardActivity.class));
        });

        ((TextView) findViewById(R.id.password)).setOnEditorActionListener((textView, id, keyEvent) -> {
            // IME_NULL is the action id reported for the Enter key, so Enter in the password field
            // submits the form; any other action returns false and gets the default handling.
            if (id == EditorInfo.IME_NULL) {
                attemptAuth();
                return true;
            }
            return false;
        });

        findViewById(R.id.sign_in_button).setOnClickListener((View view) -> attemptAuth());

        /**
         * Not registered?
         */
        Intent intent = new Intent(MainActivity.this, RegisterActivity.class);

        findViewById(R.id.notReg).setOnClickListener(v -> {
                    startActivity(intent);
                }
        );

        authForm = findViewById(R.id.login_form);
    }

    /**
     * On Android API 26 and higher we have to register our notification channel.
     * This function is called from onCreate on MainActivity instance.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private void registerNotificationChannels() {
        // The general channel uses default importance and shows a launcher badge.
        NotificationChannel channel = new NotificationChannel(
                "JustTalk",
                "JustTalk",
                NotificationManager.IMPORTANCE_DEFAULT
        );

        channel.setShowBadge(true);
        channel.setDescription("JustTalk notifications");
        
        // Message notifications get their own high-importance channel with badges turned off.
        NotificationChannel messagesChannel = new NotificationChannel(
                "JTmessages",
                "JustTalk messages",
                NotificationManager.IMPORTANCE_HIGH
        );

        messagesChannel.setShowBadge(false);
        messagesChannel.setDescription("JustTalk message notifications");

        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        // Creating a channel whose id already exists does not reset the user's settings for it; at
        // most its name and description are updated, so this can run on every onCreate.
        notificationManager.createNotificationChannel(channel);
        notificationManager.createNotificationChannel(messagesChannel);
    }

    @Override
    protected InitTaskSetup getAuthTaskSetup() {
        // A fresh key pair is generated on each login attempt. The API receives the public key as
        // a string and the private key encoded with the typed password, while the password itself
        // is sent only as its SHA-256 hash.
        KeyPair keyPair = EncryptionUtility.generateKeys();
        TextView userData = findViewById(R.id.email_or_username);
        TextView password = findViewById(R.id.password);
        return new InitTaskSetup(new HashMap<String, String>() {
            {
                put("username", userData.getText().toString());
                put("password", EncryptionUtility.sha256(password.getText().toString()));
                put("publicKey", EncryptionUtility.parsePublicKeyToString(null, keyPair.getPublic()));
                put("privateKey", EncryptionUtility.getEncodedPrivateKey(password.getText().toString(), keyPair.getPrivate()));
            }
        }, ApiTaskMethod.LOGIN, "");
    }

    @Override
    protected Map<Integer, IntegerFunction<TextView>> getValidators() {
        return new HashMap<Integer, IntegerFunction<TextView>>() {
            {
                put(R.id.email_or_username, (TextView userNameOrEmail) -> {
                    // Each validator returns an error string resource id, or -1 when the field is
                    // valid. The field passes if it is either a valid username or a valid email;
                    // only text failing both checks yields error_invalid_username.
                    return !isUsernameValid(userNameOrEmail) && !isEmailValid(userNameOrEmail) ? R.string.error_invalid_username : -1;
                });
                put(R.id.password, (TextView password) -> {
                    return isPasswordValid(password) ? -1 : R.string.error_invalid_password;
                });
            }
        };
    }
}

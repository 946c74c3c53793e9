/*
 * Stores the logged-in user in the "LOGIN_SECRET" SharedPreferences file and loads that user into
 * the static MainActivity.user. Saving decrypts the private key with the password, writes the
 * login fields, and refreshes a userCache set of JSON-serialized users, and then reloads. Loading
 * sets MainActivity.user only when all four required keys are present and valid, and otherwise
 * clears them. Clearing removes every key except userCache, which keeps the cached accounts after
 * logout.
 */
package cz.zenrarex.justtalk.Utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.ArraySet;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;

import cz.zenrarex.justtalk.Activity.MainActivity;
import cz.zenrarex.justtalk.Api.Entity.User;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

public class UserUtility {

    private static final String PREFERENCES_KEY = "LOGIN_SECRET";

    public static void loadUserFromPreferences(AppCompatActivity activity, Consumer<Boolean> hasLocalData) {
        final SharedPreferences sharedPreferences = activity.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);

        // The four keys are required together, and if any is missing the stored login is cleared
        // and the callback receives false.
        if (sharedPreferences.contains("loginSecret") && sharedPreferences.contains("username") && sharedPreferences.contains("publicKey") && sharedPreferences.contains("privateKey")) {
            User user = new User(new HashMap<String, Object>() {{
                put("username", sharedPreferences.getString("username", ""));
                put("publicKey", sharedPreferences.getString("publicKey", ""));
            }});

            user.loginSecret = sharedPreferences.getString("loginSecret", "");
            user.privateKey = sharedPreferences.getString("privateKey", "");

            // Keys that are present but empty, or whose getters return null, are handled the same
            // way as missing keys.
            if (user.loginSecret.isEmpty() || user.username.isEmpty() || user.getPublicKey() == null || user.getPrivateKey() == null) {
                UserUtility.clearUser(activity);
                hasLocalData.accept(false);
                return;
            }

            MainActivity.user = user;
            hasLocalData.accept(true);
        } else {
            UserUtility.clearUser(activity);
            hasLocalData.accept(false);
        }
    }

    public static void saveUserToPreferences(AppCompatActivity activity, Map<String, Object> userMap, String password) {
        final SharedPreferences sharedPreferences = activity.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
        // A copy: the set preferences return must not change, and one stored back equal to it
        // would not be written.
        Set<String> userCacheSet = new HashSet<>(sharedPreferences.getStringSet("userCache", new ArraySet<>()));

        // At most one cached entry with the same username is removed before the fresh one is
        // added.
        Iterator<String> iterator = userCacheSet.iterator();
        while (iterator.hasNext()) {
            String userCache = iterator.next();
            if (new Gson().fromJson(userCache, User.class).username.equals(userMap.get("username"))) {
                iterator.remove();
                break;
            }
        }

        User user = new User(userMap);
        user.loginSecret = (String) userMap.get("loginSecret");
        // The incoming privateKey is the password-sealed form, so the stored value is the
        // decrypted "modulus:exponent" text. A wrong password stores an empty string.
        user.privateKey = EncryptionUtility.parseEncodedPrivateKey(password, (String) userMap.get("privateKey"));
        userCacheSet.add(new Gson().toJson(user, User.class));

        // commit writes synchronously before the reload below reads the values back.
        sharedPreferences.edit()
                .putString("username", user.username)
                .putString("publicKey", (String) userMap.get("publicKey"))
                .putString("profileImage", user.profileImage)
                .putString("loginSecret", user.loginSecret)
                .putString("privateKey", user.privateKey)
                .putStringSet("userCache", userCacheSet)
                .commit();

        // The reload sets MainActivity.user from what was just written, and its result is ignored.
        UserUtility.loadUserFromPreferences(activity, (aBoolean) -> {
        });
    }

    public static void setUserData(Map<String, Object> userMap) {
        // MainActivity.user must already be set, or these assignments throw.
        MainActivity.user.name = (String) userMap.get("name");
        MainActivity.user.profileImage = (String) userMap.get("profileImage");
        MainActivity.user.settings = (Map<String, Object>) userMap.get("settings");
        // The counts must arrive as Double, as numbers in a JSON-parsed map do. Any other boxed
        // type makes the cast throw ClassCastException.
        MainActivity.user.followers = (int) (double) userMap.get("followers");
        MainActivity.user.following = (int) (double) userMap.get("following");
        MainActivity.user.records = (int) (double) userMap.get("records");
    }

    public static void clearUser(AppCompatActivity activity) {
        final SharedPreferences sharedPreferences = activity.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
        final Set<String> userCacheSet = sharedPreferences.getStringSet("userCache", new ArraySet<>());
        // clear() would also wipe userCache, so the set read above is put back in the same edit,
        // which is applied asynchronously.
        sharedPreferences.edit().clear().putStringSet("userCache", userCacheSet).apply();
    }

    public static String getPreferencesKey() {
        return PREFERENCES_KEY;
    }
}

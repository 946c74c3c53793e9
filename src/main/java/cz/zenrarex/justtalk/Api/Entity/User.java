/*
 * A user built from a server map. Profile settings are kept in one map that the getters read with
 * empty defaults. The constructor never fills loginSecret or privateKey; they start empty. ApiTask
 * reads loginSecret from MainActivity.user for private calls. Keys are stored as text and turned
 * into key objects by EncryptionUtility on each call. toggleWatching sends a request whose result
 * is ignored.
 */
package cz.zenrarex.justtalk.Api.Entity;

import com.google.gson.internal.LinkedTreeMap;

import cz.zenrarex.justtalk.Activity.Activity;
import cz.zenrarex.justtalk.Api.ApiTask;
import cz.zenrarex.justtalk.Api.ApiTaskMethod;
import cz.zenrarex.justtalk.Utils.EncryptionUtility;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.HashMap;
import java.util.Map;

public class User implements ISearchable {
    public String loginSecret = "";

    public String privateKey = "";
    private String publicKey = "";

    public String name;
    public String username;
    public String profileImage;
    public Map<String, Object> settings;
    public int following;
    public int followers;
    public int records;

    public User(Map<String, Object> response) {
        username = (String) response.get("username");
        // A missing, null or empty name becomes null, so display code falls back to the username.
        name = response.containsKey("name") && response.get("name") != null && !((String)response.get("name")).isEmpty() ? (String) response.get("name") : null;
        profileImage = response.containsKey("profileImage") && response.get("profileImage") != null ? (String) response.get("profileImage") : "";
        // A present settings map is used directly, so the description put below is written into
        // that same map.
        settings = response.containsKey("settings") && response.get("settings") != null ? (Map<String, Object>) response.get("settings") : new HashMap<>();

        // A top-level description is copied into settings so that getDescription reads it from one
        // place.
        if (response.containsKey("description")) {
            settings.put("description", response.get("description"));
        }

        if (response.containsKey("publicKey")) publicKey = (String) response.get("publicKey");

        // Counts arrive as Double. A present key must hold a number, while a missing one gives 0.
        followers = response.containsKey("followers") ? ((Double) response.get("followers")).intValue() : 0;
        following = response.containsKey("following") ? ((Double) response.get("following")).intValue() : 0;
        records = response.containsKey("records") ? ((Double) response.get("records")).intValue() : 0;
    }

    public String getDescription() {
        return settings.containsKey("description") ? (String) settings.get("description") : "";
    }

    public String getEmail() {
        return settings.containsKey("email") ? (String) settings.get("email") : "";
    }

    public String getProfileImage() {
        return profileImage;
    }

    public String getDateOfBirth() {
        return settings.containsKey("birth") ? (String) settings.get("birth") : "";
    }

    /**
     * Matching is done on the value's text. A string "1" gives 1, while a missing key ("null") or
     * a number 1.0 ("1.0") gives 3.
     */
    public int getGender() {
        switch ("" + settings.get("gender")) {
            case "0":
                return 0;
            case "1":
                return 1;
            case "2":
                return 2;
            default:
                return 3;
        }
    }

    /**
     * Returns the stored map only when it is a Gson LinkedTreeMap. Otherwise it returns a new
     * empty map that is not put into settings, so changes to it are not kept.
     */
    public LinkedTreeMap<String, Boolean> getNotifications() {
        return settings.containsKey("notifications") && settings.get("notifications") instanceof LinkedTreeMap ?
                (LinkedTreeMap<String, Boolean>) settings.get("notifications") : new LinkedTreeMap<>();
    }

    public PublicKey getPublicKey() {
        return EncryptionUtility.parseStringToPublicKey(publicKey);
    }

    public PrivateKey getPrivateKey() {
        return EncryptionUtility.parseStringToPrivateKey(privateKey);
    }

    @Override
    public String getName() {
        return username;
    }

    /**
     * No consumer is given, so the reply is ignored; the task starts as soon as it is constructed.
     */
    public void toggleWatching(Activity activity) {
        new ApiTask(activity, ApiTaskMethod.TOGGLE_WATCHING, null, new HashMap<String, String>() {{
            put("recipient", User.this.username);
        }});
    }

    /**
     * Users are equal when their usernames match; this is what Message.isUserAuthor relies on.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof User)) {
            return false;
        }

        return ((User) o).username.equals(this.username);
    }
}

/*
 * Robolectric tests of SettingsActivity check that stored settings are shown, and that edits saved
 * through the screen reach the server. They read the server's state back through INITIAL_DATA
 * rather than from the screen. They also cover date and password validation, a password change
 * that logs out and keeps the private key, and a profile picture upload. The static
 * MainActivity.user links the steps: the dashboard fills it, the settings screen and saving use
 * it, and the password test clears it before logging in again. The small helpers build the screen,
 * read a text view or a checked state, and fetch a user's initial data.
 */
package cz.zenrarex.justtalk.Activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import cz.zenrarex.justtalk.Api.ApiTaskMethod;
import cz.zenrarex.justtalk.Api.Entity.User;
import cz.zenrarex.justtalk.AppTestBase;
import cz.zenrarex.justtalk.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.security.PrivateKey;
import java.util.HashMap;
import java.util.Map;

public class SettingsTest extends AppTestBase {

    private static SettingsActivity openSettings() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    private static TextView text(AppCompatActivity activity, int id) {
        return activity.findViewById(id);
    }

    private static boolean on(AppCompatActivity activity, int id) {
        // Casting to CompoundButton lets this read any checkable view, such as a switch or a check
        // box.
        return ((CompoundButton) activity.findViewById(id)).isChecked();
    }

    private static Map<String, Object> initialData(User user) {
        // Returns the data map of the INITIAL_DATA reply for the user, so assertions check what
        // the server stored.
        return callAs(user, ApiTaskMethod.INITIAL_DATA, new HashMap<>()).data;
    }

    @Test
    public void showsAndSavesTheSettings() {
        String name = newName("set");
        User user = registerAndLogIn(name);
        Map<String, String> stored = new HashMap<>();
        // The settings are sent as a JSON string with values as strings. Gender "2" and the
        // message and other notification flags set to "true" are traced through the assertions
        // below.
        stored.put("settings", "{\"name\":\"Ann\",\"description\":\"Hi\",\"birth\":\"07.03.1995\",\"gender\":\"2\","
                + "\"notifications\":\"true\",\"notificationMessage\":\"true\",\"notificationOther\":\"true\"}");
        callAs(user, ApiTaskMethod.SAVE_SETTINGS, stored);
        // The dashboard's initialData fills in the user the settings show.
        Robolectric.buildActivity(DashboardActivity.class).setup();
        waitFor(() -> "Ann".equals(MainActivity.user.name));

        SettingsActivity settings = openSettings();
        assertEquals("Ann", text(settings, R.id.settings_name).getText().toString());
        // Username and email share one view on two lines. The email is the registered name
        // followed by @mail.cz.
        assertEquals(name + "\n" + name + "@mail.cz", text(settings, R.id.settings_username_email).getText().toString());
        assertEquals("Hi", text(settings, R.id.settings_description).getText().toString());
        assertEquals("07.03.1995", text(settings, R.id.settings_birth).getText().toString());
        // The stored gender "2" selects spinner position 2.
        assertEquals(2, ((Spinner) settings.findViewById(R.id.settings_gender)).getSelectedItemPosition());
        // The order is message, commentShare, mention, other. Only notificationMessage and
        // notificationOther map to switches here, giving true, false, false, true.
        assertArrayEquals(new boolean[]{true, false, false, true}, new boolean[]{
                on(settings, R.id.settings_notification_message), on(settings, R.id.settings_notification_comment_share),
                on(settings, R.id.settings_notification_mention), on(settings, R.id.settings_notification_other)});

        text(settings, R.id.settings_name).setText("Bob");
        text(settings, R.id.settings_description).setText("Bye");
        text(settings, R.id.settings_birth).setText("24.12.2000");
        ((Spinner) settings.findViewById(R.id.settings_gender)).setSelection(1);
        // The two clicks turn message off and mention on, so the saved flags become message false,
        // commentShare false, mention true, other true.
        settings.findViewById(R.id.settings_notification_message).performClick();
        settings.findViewById(R.id.settings_notification_mention).performClick();
        settings.findViewById(R.id.settings_button_save).performClick();

        // A save without a password change returns to the dashboard.
        assertEquals(DashboardActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        Map<String, Object> data = initialData(MainActivity.user);
        // The name comes back at the top level of the data, while the other fields sit under
        // "settings".
        assertEquals("Bob", data.get("name"));
        Map<String, Object> saved = (Map<String, Object>) data.get("settings");
        assertEquals("Bye", saved.get("description"));
        assertEquals("24.12.2000", saved.get("birth"));
        // Spinner position 1 is stored as the string "1".
        assertEquals("1", saved.get("gender"));
        assertEquals("{message=false, commentShare=false, mention=true, other=true}", saved.get("notifications").toString());
    }

    @Test
    public void invalidBirthDateOrMismatchedPasswordsSaveNothing() {
        User user = registerAndLogIn(newName("bad"));
        SettingsActivity settings = openSettings();
        TextView birth = text(settings, R.id.settings_birth);
        // Day 32, month 13, year 1899 and a two-digit year are each rejected. Each one disables
        // the save button and sets date_invalid on the field.
        for (String bad : new String[]{"32.01.2000", "01.13.2000", "01.01.1899", "1.1.20"}) {
            birth.setText(bad);
            assertFalse(bad, settings.findViewById(R.id.settings_button_save).isEnabled());
            assertEquals(settings.getString(R.string.date_invalid), String.valueOf(birth.getError()));
        }
        // Day and month may have one digit when the year has four.
        birth.setText("7.3.1995");
        assertTrue(settings.findViewById(R.id.settings_button_save).isEnabled());

        text(settings, R.id.settings_name).setText("Changed");
        text(settings, R.id.settings_password).setText("newpass1");
        text(settings, R.id.settings_password_again).setText("newpass2");
        settings.findViewById(R.id.settings_button_save).performClick();
        // Mismatched passwords set the error on the first password field, and the name change made
        // with them is not saved either.
        assertEquals(settings.getString(R.string.error_passwords_donot_match), String.valueOf(text(settings, R.id.settings_password).getError()));
        assertNotEquals("Changed", initialData(user).get("name"));
    }

    @Test
    public void passwordFieldsClearedByFocusLeaveThePassword() {
        registerAndLogIn(newName("keep"));
        SettingsActivity settings = openSettings();
        // Focusing each password field in turn leaves both empty, as the next assertions check.
        text(settings, R.id.settings_password).requestFocus();
        text(settings, R.id.settings_password_again).requestFocus();
        assertEquals("", text(settings, R.id.settings_password).getText().toString());
        assertEquals("", text(settings, R.id.settings_password_again).getText().toString());
        settings.findViewById(R.id.settings_button_save).performClick();

        // Not logged out for a password change.
        assertEquals(DashboardActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void passwordChangeKeepsThePrivateKey() {
        String name = newName("pass");
        registerAndLogIn(name);
        PrivateKey key = MainActivity.user.getPrivateKey();
        SettingsActivity settings = openSettings();
        text(settings, R.id.settings_password).setText("newpass1");
        text(settings, R.id.settings_password_again).setText("newpass1");
        settings.findViewById(R.id.settings_button_save).performClick();

        // Logged out.
        assertEquals(MainActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        assertTrue(settings.isFinishing());
        // Clears the static user before the login screen is built, so the sign-in below starts
        // with no one logged in.
        MainActivity.user = null;

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        text(main, R.id.email_or_username).setText(name);
        text(main, R.id.password).setText("secret1");
        main.findViewById(R.id.sign_in_button).performClick();
        // The sign-in answer comes asynchronously, so the test waits for the error before checking
        // which one it is.
        waitFor(() -> text(main, R.id.password).getError() != null);
        assertEquals(main.getString(R.string.login_error_wrong_password), String.valueOf(text(main, R.id.password).getError()));
        text(main, R.id.password).setText("newpass1");
        main.findViewById(R.id.sign_in_button).performClick();
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(DashboardActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // The private key after logging in with the new password equals the one held before the
        // change.
        assertEquals(key, MainActivity.user.getPrivateKey());
    }

    @Test
    public void pickedProfilePictureIsUploadedAndServed() throws Exception {
        User user = registerAndLogIn(newName("pic"));
        // Granting read access lets the click start the gallery pick directly.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        SettingsActivity settings = openSettings();
        settings.findViewById(R.id.settings_add_profile_image).performClick();

        // The gallery returns a picked image.
        ShadowActivity.IntentForResult pick = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 640x480 PNG is served through the shadow content resolver for the picked URI, and
        // receiveResult hands that URI back as the gallery's OK result.
        Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri picked = Uri.parse("content://media/internal/images/media/7");
        shadowOf(settings.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(settings).receiveResult(pick.intent, android.app.Activity.RESULT_OK, new Intent().setData(picked));

        // The upload ends when the user's profileImage becomes an id of 16 characters.
        waitFor(() -> ((String) initialData(user).get("profileImage")).length() == 16);
        String id = (String) initialData(user).get("profileImage");
        // The image is fetched from API_URL/data/profile/<id>.png, and the body must not be empty.
        try (InputStream avatar = new URL(MainActivity.API_URL + "/data/profile/" + id + ".png").openStream()) {
            assertTrue(avatar.readAllBytes().length > 0);
        }
    }
}

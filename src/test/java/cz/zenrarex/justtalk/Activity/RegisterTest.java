/*
 * Tests the register form and the login field's client-side checks against the test server. A
 * valid form registers the user, sets MainActivity.user and opens the dashboard, and the stored
 * key pair must round-trip a message. Invalid names, e-mails and passwords, or mismatched
 * passwords, show the matching field error, send nothing and create no account. Taken names or
 * e-mails show the server's field errors. fill builds a fresh RegisterActivity for each case, so
 * errors from one case never carry into the next.
 */
package cz.zenrarex.justtalk.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import cz.zenrarex.justtalk.Api.ApiResponse;
import cz.zenrarex.justtalk.Api.ApiTaskMethod;
import cz.zenrarex.justtalk.AppTestBase;
import cz.zenrarex.justtalk.R;
import cz.zenrarex.justtalk.Utils.EncryptionUtility;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.HashMap;
import java.util.Map;

public class RegisterTest extends AppTestBase {

    /**
     * Types all four fields, submits, then waits until the form is visible, the sign that the
     * attempt has ended, whether by a local error or a server reply.
     */
    private RegisterActivity fill(String name, String email, String password, String again) {
        RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        text(activity, R.id.username).setText(name);
        text(activity, R.id.email).setText(email);
        text(activity, R.id.password).setText(password);
        text(activity, R.id.password_again).setText(again);
        activity.findViewById(R.id.register_button).performClick();
        waitFor(() -> activity.findViewById(R.id.register_form).getVisibility() == View.VISIBLE);
        return activity;
    }

    private static TextView text(AppCompatActivity activity, int id) {
        return activity.findViewById(id);
    }

    private static ApiResponse login(String name, String password) {
        Map<String, String> params = new HashMap<>();
        params.put("username", name);
        // The password goes out as its SHA-256, the same form registration sends, so a correct
        // password logs in.
        params.put("password", EncryptionUtility.sha256(password));
        return call(ApiTaskMethod.LOGIN, params);
    }

    @Test
    public void registersStoresTheUserAndOpensTheDashboard() {
        String name = newName("reg");
        RegisterActivity activity = fill(name, name + "@mail.cz", "pass_word", "pass_word");

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(DashboardActivity.class.getName(), next.getComponent().getClassName());
        // The static MainActivity.user holds the newly registered user once registration succeeds.
        assertEquals(name, MainActivity.user.username);
        // The stand-in keeps the sha256 of the password and the fresh public key, whose private
        // half the device decoded with the typed password.
        ApiResponse login = login(name, "pass_word");
        assertTrue(login.status);
        // A word sealed with the public key the server returns decrypts with the device's private
        // key, which shows both halves belong to the same pair.
        String sealed = EncryptionUtility.encryptPassword(
                EncryptionUtility.parseStringToPublicKey((String) login.data.get("publicKey")), "sealed");
        assertEquals("sealed", EncryptionUtility.decryptPassword(MainActivity.user.getPrivateKey(), sealed));
    }

    @Test
    public void validatorsShowFieldErrorsAndSendNothing() {
        String name = newName("val");
        String error = "error_invalid_username";
        // Five characters, a dot, and seventeen characters are each refused as a username, and no
        // activity is started.
        for (String bad : new String[]{"abcde", "jan.novak", "a_name_of_17_char"}) {
            RegisterActivity activity = fill(bad, name + "@mail.cz", "secret1", "secret1");
            assertEquals(activity.getString(R.string.error_invalid_username), String.valueOf(text(activity, R.id.username).getError()));
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
        // A missing top-level domain, a double dot and a space each fail the e-mail check.
        for (String bad : new String[]{"name@mail", "name@mail..cz", "na me@mail.cz"}) {
            RegisterActivity activity = fill(name, bad, "secret1", "secret1");
            assertEquals(activity.getString(R.string.error_invalid_email), String.valueOf(text(activity, R.id.email).getError()));
        }
        // Five and seventeen characters, and a line break, each fail the password check, while
        // seven characters pass elsewhere in this test.
        for (String bad : new String[]{"12345", "12345678901234567", "abc\ndefg"}) {
            RegisterActivity activity = fill(name, name + "@mail.cz", bad, bad);
            assertEquals(activity.getString(R.string.error_invalid_password), String.valueOf(text(activity, R.id.password).getError()));
        }
        RegisterActivity activity = fill(name, name + "@mail.cz", "secret1", "secret2");
        // A mismatch is reported on the first password field, and the other fields show no error.
        assertEquals(activity.getString(R.string.error_passwords_donot_match), String.valueOf(text(activity, R.id.password).getError()));
        assertNull(text(activity, R.id.username).getError());
        assertNull(text(activity, R.id.email).getError());
        // Nothing reached the stand-in.
        assertEquals("userDoesNotExist", login(name, "secret1").message);

        // The login field takes neither a short name nor a malformed e-mail.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (String bad : new String[]{"abc", "name@mail"}) {
            // Both a three-letter name and an e-mail without a domain ending get the
            // invalid-username error on the login field.
            text(main, R.id.email_or_username).setText(bad);
            text(main, R.id.password).setText("secret1");
            main.findViewById(R.id.sign_in_button).performClick();
            assertEquals(main.getString(R.string.error_invalid_username), String.valueOf(text(main, R.id.email_or_username).getError()));
        }
    }

    @Test
    public void takenNameOrEmailShowsItsFieldError() {
        String taken = newName("taken");
        // The register helper creates the account that the two forms below collide with.
        register(taken, "secret1");

        RegisterActivity byName = fill(taken, newName("free") + "@mail.cz", "secret1", "secret1");
        assertEquals(byName.getString(R.string.register_error_existing_name), String.valueOf(text(byName, R.id.username).getError()));
        // The e-mail made from the taken name is expected to match the existing account, so the
        // server's e-mail error is shown.
        RegisterActivity byMail = fill(newName("free"), taken + "@mail.cz", "secret1", "secret1");
        assertEquals(byMail.getString(R.string.register_error_existing_mail), String.valueOf(text(byMail, R.id.email).getError()));
        assertNull(shadowOf(byMail).getNextStartedActivity());
        // No registration succeeded, so no user is logged in.
        assertNull(MainActivity.user);
    }
}

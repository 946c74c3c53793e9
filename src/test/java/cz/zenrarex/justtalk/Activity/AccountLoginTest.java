package cz.zenrarex.justtalk.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cz.zenrarex.justtalk.AppTestBase;
import cz.zenrarex.justtalk.R;
import cz.zenrarex.justtalk.Utils.EncryptionUtility;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;
import java.util.Map;

/** The login job: by username or e-mail, failed logins and the stay-logged-in launch. */
public class AccountLoginTest extends AppTestBase {

    private static MainActivity logIn(String userData, String password) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TextView) main.findViewById(R.id.email_or_username)).setText(userData);
        ((TextView) main.findViewById(R.id.password)).setText(password);
        main.findViewById(R.id.sign_in_button).performClick();
        // The progress shows while the request runs, and the form comes back with its answer.
        View form = main.findViewById(R.id.login_form);
        assertEquals(View.GONE, form.getVisibility());
        waitFor(() -> form.getVisibility() == View.VISIBLE);
        return main;
    }

    private static String error(MainActivity main, int id) {
        return String.valueOf(((TextView) main.findViewById(id)).getError());
    }

    @Test
    public void logsInByUsernameAndLoadsTheFeed() {
        String name = newName("login");
        uploadVoice(otherUser(name), "Hello world", "[\"rock\"]", null);

        MainActivity main = logIn(name, "secret1");
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(DashboardActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(name, MainActivity.user.username);

        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class, next).setup().get();
        RecyclerView list = dashboard.findViewById(R.id.voice_list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        list.measure(0, 0);
        list.layout(0, 0, 320, 2000);
        assertEquals("Hello world", text(list.getChildAt(0), R.id.item_name));
    }

    @Test
    public void logsInByEmailWithTheRegisteredKeyAndStaysLoggedIn() {
        String name = newName("mail");
        Map<String, Object> registered = register(name, "secret1");
        String sealed = EncryptionUtility.encryptPassword(
                EncryptionUtility.parseStringToPublicKey((String) registered.get("publicKey")), "message key");

        MainActivity main = logIn(name + "@mail.cz", "secret1");
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(DashboardActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(name, MainActivity.user.username);
        // The login made a fresh key pair, yet the device keeps the one stored at registration.
        assertEquals("message key", EncryptionUtility.decryptPassword(MainActivity.user.getPrivateKey(), sealed));

        // The next launch finds the stored user and goes straight to the dashboard.
        MainActivity.user = null;
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        next = shadowOf(again).getNextStartedActivity();
        assertEquals(DashboardActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(name, MainActivity.user.username);
        assertEquals("message key", EncryptionUtility.decryptPassword(MainActivity.user.getPrivateKey(), sealed));
    }

    @Test
    public void wrongPasswordAndUnknownUserShowTheirErrors() {
        String name = newName("wrong");
        register(name, "secret1");

        MainActivity main = logIn(name, "secret2");
        assertEquals(main.getString(R.string.login_error_wrong_password), error(main, R.id.password));
        main = logIn(newName("nobody"), "secret1");
        assertEquals(main.getString(R.string.login_error_not_registered), error(main, R.id.email_or_username));
        assertNull(shadowOf(main).getNextStartedActivity());
        assertNull(MainActivity.user);
    }

    @Test
    public void loginWhileOfflineShowsInternetError() {
        String name = newName("offline");
        register(name, "secret1");
        ProxySelector network = ProxySelector.getDefault();
        // No route to any server: every connection goes to a proxy that refuses it.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return List.of(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 0)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        MainActivity main;
        try {
            main = logIn(name, "secret1");
        } finally {
            ProxySelector.setDefault(network);
        }
        assertEquals(main.getString(R.string.internet_error), error(main, R.id.password));
        assertNull(shadowOf(main).getNextStartedActivity());
        assertNull(MainActivity.user);
    }
}

/*
 * Robolectric tests of the login screen in MainActivity, run against accounts created with the
 * AppTestBase helpers. logIn fills the form, taps sign in, checks that the form hides while the
 * request runs and waits until it is shown again. The tests then inspect the started intent, the
 * field errors and the static MainActivity.user, which the login fills. Between them they cover
 * username and e-mail logins, the auto-login on the next launch, wrong credentials, a refused
 * connection and an empty 200 reply. logInVia swaps the JVM-wide default ProxySelector to steer
 * the app's request and restores it afterwards.
 */
package cz.zenrarex.justtalk.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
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
import org.robolectric.shadows.ShadowLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/** The login job: by username or e-mail, failed logins and the stay-logged-in launch. */
public class AccountLoginTest extends AppTestBase {

    /**
     * A new activity is built on each call. The GONE check right after the click only holds
     * because the request runs off the main thread, and waiting for VISIBLE covers both a
     * successful and a failed answer.
     */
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

    /**
     * String.valueOf turns a missing error into the text "null", so a comparison fails with a
     * readable message instead of a NullPointerException.
     */
    private static String error(MainActivity main, int id) {
        return String.valueOf(((TextView) main.findViewById(id)).getError());
    }

    @Test
    public void logsInByUsernameAndLoadsTheFeed() {
        // The account is created under the same name the form uses, with a voice, so the feed has
        // at least one row to show.
        String name = newName("login");
        uploadVoice(otherUser(name), "Hello world", "[\"rock\"]", null);

        MainActivity main = logIn(name, "secret1");
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(DashboardActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(name, MainActivity.user.username);

        // The dashboard is built from the intent MainActivity started, so it gets the same extras.
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class, next).setup().get();
        RecyclerView list = dashboard.findViewById(R.id.voice_list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        // Without an explicit measure and layout the RecyclerView has no child views and
        // getChildAt(0) would be null; a height of 2000 gives the rows room.
        list.measure(0, 0);
        list.layout(0, 0, 320, 2000);
        assertEquals("Hello world", text(list.getChildAt(0), R.id.item_name));
        // The reply's secret stays out of the device log.
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains(MainActivity.user.loginSecret)));
    }

    @Test
    public void logsInByEmailWithTheRegisteredKeyAndStaysLoggedIn() {
        String name = newName("mail");
        // The returned map carries the public key the registration produced.
        Map<String, Object> registered = register(name, "secret1");
        // Sealing a known text with the registration key lets the test prove later which private
        // key the device holds.
        String sealed = EncryptionUtility.encryptPassword(
                EncryptionUtility.parseStringToPublicKey((String) registered.get("publicKey")), "message key");

        // The e-mail form of the same account; the username check below shows it reaches that
        // account.
        MainActivity main = logIn(name + "@mail.cz", "secret1");
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(DashboardActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(name, MainActivity.user.username);
        // The login made a fresh key pair, yet the device keeps the one stored at registration.
        assertEquals("message key", EncryptionUtility.decryptPassword(MainActivity.user.getPrivateKey(), sealed));

        // The next launch finds the stored user and goes straight to the dashboard.
        MainActivity.user = null;
        // With user cleared, this launch can reach the dashboard only through what the device
        // stored at login.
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

        // A registered name with the wrong password puts the error on the password field.
        MainActivity main = logIn(name, "secret2");
        assertEquals(main.getString(R.string.login_error_wrong_password), error(main, R.id.password));
        // A fresh, never registered name puts the error on the username field instead.
        main = logIn(newName("nobody"), "secret1");
        assertEquals(main.getString(R.string.login_error_not_registered), error(main, R.id.email_or_username));
        assertNull(shadowOf(main).getNextStartedActivity());
        assertNull(MainActivity.user);
    }

    /** Logs in while every connection goes to the proxy at the address. */
    private static MainActivity logInVia(InetSocketAddress proxy, String name) {
        // The default selector is saved because it applies to the whole JVM; leaving the
        // replacement in place would misroute every later test's connections.
        ProxySelector network = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Every URI, whatever its host, goes to the one given proxy.
                return List.of(new Proxy(Proxy.Type.HTTP, proxy));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        try {
            return logIn(name, "secret1");
        } finally {
            // Restored in finally, even when logIn throws or an assertion inside it fails.
            ProxySelector.setDefault(network);
        }
    }

    @Test
    public void loginWhileOfflineShowsInternetError() {
        String name = newName("offline");
        register(name, "secret1");
        // No route to any server: every connection goes to a proxy that refuses it.
        MainActivity main = logInVia(new InetSocketAddress("127.0.0.1", 0), name);
        // A refused connection is reported on the password field as the internet error.
        assertEquals(main.getString(R.string.internet_error), error(main, R.id.password));
        assertNull(shadowOf(main).getNextStartedActivity());
        assertNull(MainActivity.user);
    }

    @Test
    public void anEmptyReplyShowsAnError() throws IOException {
        // Port 0 picks a free port; binding to loopback keeps it local, and the backlog of 1 is
        // enough for the one connection served.
        ServerSocket empty = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // A server that reads the request and replies 200 with an empty body.
        new Thread(() -> {
            // Both sockets close after this single request, so only one connection is ever
            // answered.
            try (ServerSocket server = empty; Socket socket = server.accept()) {
                // ISO-8859-1 maps each byte to one char, so the char counts skipped below match
                // the body's byte length.
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
                long length = 0;
                // Header lines end at the first empty line.
                for (String line; !(line = in.readLine()).isEmpty(); ) {
                    // "content-length:" is 15 characters, so substring(15) leaves the number, for
                    // example "Content-Length: 312" gives 312.
                    length = line.toLowerCase().startsWith("content-length:") ? Long.parseLong(line.substring(15).trim()) : length;
                }
                // skip may skip fewer chars than asked, so the loop runs until the whole body is
                // consumed, letting the client finish sending before the reply.
                while (length > 0) {
                    length -= in.skip(length);
                }
                // A 200 with an empty body: MultipartUtility.finish returns "", which the app has
                // to treat as an error.
                socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes());
            } catch (IOException e) {
                // A Runnable cannot throw checked exceptions, so failures are wrapped; this ends
                // only the server thread.
                throw new UncheckedIOException(e);
            }
        }).start();
        // The server's own address becomes the proxy, so the app's request reaches this thread
        // whatever its URL.
        MainActivity main = logInVia((InetSocketAddress) empty.getLocalSocketAddress(), newName("empty"));
        // The empty reply shows the unknown error on the password field and logs no one in.
        assertEquals(main.getString(R.string.error_unknown), error(main, R.id.password));
        assertNull(MainActivity.user);
    }
}

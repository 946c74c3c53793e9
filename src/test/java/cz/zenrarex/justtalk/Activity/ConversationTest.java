/*
 * Robolectric tests of ConversationActivity for one-to-one encrypted messages and group messages.
 * resetPlayer clears the static playback and screen state that DashboardActivity and
 * ConversationActivity keep between tests. Helpers open the first conversation of the list, record
 * by writing given bytes to the activity's output file between two taps, play a row and wait for
 * the player, resolve files in the server's message folder, upload a message as another member and
 * swipe a row through the list's touch listener. The first test follows a request, its acceptance,
 * an encrypted recording and its playback on both sides; the second covers plain group files, the
 * new-messages marker, mirrored own rows, auto-play and boxing by swipes.
 */
package cz.zenrarex.justtalk.Activity;

import static cz.zenrarex.justtalk.Activity.ConversationsTest.openList;
import static cz.zenrarex.justtalk.Activity.ConversationsTest.row;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import cz.zenrarex.justtalk.AppTestBase;
import cz.zenrarex.justtalk.R;
import cz.zenrarex.justtalk.Api.ApiFile;
import cz.zenrarex.justtalk.Api.ApiTaskMethod;
import cz.zenrarex.justtalk.Api.Entity.Message;
import cz.zenrarex.justtalk.Api.Entity.User;
import cz.zenrarex.justtalk.Listener.ItemPlayListener;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** Jobs 16 and 17: one-to-one (encrypted) and group messages in ConversationActivity. */
public class ConversationTest extends AppTestBase {

    /**
     * These fields are static, so without a reset one test's player or flags would leak into the
     * next in the same JVM.
     */
    @Before
    public void resetPlayer() {
        DashboardActivity.player = null;
        DashboardActivity.playerStopAction = null;
        // An empty code keeps play's wait from matching a previous test's message.
        DashboardActivity.playableUniqueCode = "";
        ConversationActivity.spotifyModePosition = -1;
        ConversationActivity.SHALL_CLOSE = false;
    }

    /** Opens the conversation of the list's first row. */
    public static ConversationActivity openFirst(ConversationsActivity list) {
        row(list.findViewById(R.id.conversation_list), 0).performClick();
        ConversationActivity activity = Robolectric.buildActivity(ConversationActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        // Either messages or the error flag ends the wait, so an empty conversation does not block
        // it.
        waitFor(() -> activity.adapter.messages.size() > 0 || activity.adapter.error);
        return activity;
    }

    /** Records a message: the device's part is the recorded file. */
    static void record(ConversationActivity activity, byte[] audio) throws Exception {
        // The audio permission is granted before the first tap on the record button.
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        int before = activity.adapter.messages.size();
        View button = activity.findViewById(R.id.record_button);
        // The first tap starts recording and the second stops and sends; the bytes written in
        // between are what gets uploaded.
        button.performClick();
        Files.write(activity.getOutputFile().toPath(), audio);
        button.performClick();
        // The count is taken before the taps, so the wait ends when exactly one message has been
        // added.
        waitFor(() -> activity.adapter.messages.size() == before + 1);
    }

    /** Plays the message in the row and waits until the player plays it. */
    static void play(ConversationActivity activity, int position, String source) {
        // ShadowMediaPlayer can only prepare a data source with registered media info; this one
        // lasts 1000 ms and prepares with no delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(1000, 0));
        row(activity.findViewById(R.id.conversation_list), position).findViewById(R.id.item_play).performClick();
        // The row's message code, checked against the one the player reports.
        String code = activity.adapter.messages.get(position).getUniqueCode();
        // Both conditions are needed: the code shows which message was chosen, isPlaying that
        // playback has started.
        waitFor(() -> code.equals(DashboardActivity.playableUniqueCode) && DashboardActivity.player.isPlaying());
    }

    public static File stored(String conversation, String file) {
        return SERVER.getFilesDir().resolve("data/messages/" + conversation + "/" + file).toFile();
    }

    /** Waits for the next second: the stand-in keeps times in whole seconds. */
    static void nextSecond() throws InterruptedException {
        // Whole seconds since the epoch; the loop polls every 20 ms until the value changes, for
        // example from 12.98 s it waits about 20 ms, from 12.01 s about 990 ms.
        long now = System.currentTimeMillis() / 1000;
        while (System.currentTimeMillis() / 1000 == now) {
            Thread.sleep(20);
        }
    }

    @Test
    public void encryptedMessageIsSentAcceptedAndPlayedByBoth() throws Exception {
        // Alice is registered and logged in first and Bob last, so the device ends on Bob's
        // account while Alice sends the request.
        Map<String, Object> aliceData = register(newName("alice"), "secret1");
        User alice = logIn(aliceData);
        User bob = registerAndLogIn(newName("bob"));
        ConversationsTest.request(alice, bob.username);

        ConversationsActivity requests = openList();
        // Switching to requests lets Bob see Alice's pending request.
        requests.findViewById(R.id.show_requests_button).performClick();
        RecyclerView requestList = requests.findViewById(R.id.conversation_list);
        waitFor(() -> text(row(requestList, 0), R.id.poster_name) != null);
        ConversationActivity chat = openFirst(requests);
        assertEquals(View.VISIBLE, chat.findViewById(R.id.button_reject).getVisibility());
        // Accepting hides the reject button and shows the record button.
        chat.findViewById(R.id.button_right).performClick();
        assertEquals(View.GONE, chat.findViewById(R.id.button_reject).getVisibility());
        assertEquals(View.VISIBLE, chat.findViewById(R.id.record_button).getVisibility());

        nextSecond();
        byte[] audio = "recorded voice".getBytes();
        record(chat, audio);
        Message sent = chat.adapter.messages.get(0);
        // Encrypted messages are stored on the server as <code>.enc.
        File enc = stored(sent.conversation.id, sent.code + ".enc");
        assertTrue(enc.exists());
        // The stored file must not contain the recorded text in plain form.
        assertFalse(new String(Files.readAllBytes(enc.toPath())).contains("recorded voice"));
        // Bob reads the conversation through the API; each side's key field has to be filled.
        Map<String, Object> stored = ((List<Map<String, Object>>) callAs(bob, ApiTaskMethod.GET_CONVERSATION,
                id(sent.conversation.id)).data.get("messages")).get(0);
        assertFalse(((String) stored.get("authorPass")).isEmpty());
        assertFalse(((String) stored.get("recipientPass")).isEmpty());

        // For this message the play URL is a local file path, where playback leaves the decrypted
        // audio.
        File cache = new File(sent.getPlayURL(chat));
        play(chat, 0, cache.getPath());
        // The decrypted cache equals the bytes that were recorded.
        assertArrayEquals(audio, Files.readAllBytes(cache.toPath()));

        // Alice reads it on her own device: no decrypted file, no cached key.
        ItemPlayListener.stopPlaying();
        // Deleting the cache and clearing the message preferences forces Alice's device to fetch
        // and decrypt again; commit writes at once.
        cache.delete();
        chat.getMessageEditor().clear().commit();
        logIn(aliceData);
        ConversationsActivity list = openList();
        RecyclerView rows = list.findViewById(R.id.conversation_list);
        // The unread marker is appended to the row's time in parentheses.
        assertTrue(text(row(rows, 0), R.id.poster_time).endsWith("(" + list.getString(R.string.unread) + ")"));
        assertTrue(ConversationsActivity.unreadConversations.contains(sent.conversation.id));
        ConversationActivity read = openFirst(list);
        // Playing on Alice's side rebuilds the same cache file from the server.
        play(read, 0, cache.getPath());
        assertArrayEquals(audio, Files.readAllBytes(cache.toPath()));
        ConversationsActivity again = openList();
        // Once read, the conversation loses its unread marker.
        assertFalse(text(row(again.findViewById(R.id.conversation_list), 0), R.id.poster_time).contains(list.getString(R.string.unread)));
    }

    /**
     * Returns a mutable map so callers such as send can add more parameters.
     */
    public static Map<String, String> id(String id) {
        Map<String, String> params = new HashMap<>();
        params.put("id", id);
        return params;
    }

    /** A group message sent by another member's app. */
    static String send(User author, String conversation) {
        Map<String, String> params = id(conversation);
        // A length of 1 and three bytes make the smallest message the upload accepts here.
        params.put("length", "1");
        Map<String, ApiFile> files = new HashMap<>();
        files.put("message", new ApiFile("message", new byte[]{1, 2, 3}));
        return (String) callAs(author, ApiTaskMethod.UPLOAD_MESSAGE, params, files).data.get("code");
    }

    /** Swipes the row sideways with a finger and lets the animations end. */
    static void swipe(RecyclerView list, int position) {
        View child = row(list, position);
        int[] at = new int[2];
        list.getLocationOnScreen(at);
        // x is 10 px inside the list's left edge and y the middle of the row, both in screen
        // coordinates.
        float x = at[0] + 10, y = at[1] + child.getTop() + child.getHeight() / 2f;
        // The activity's touch listener on the list is called directly instead of dispatching the
        // events through the view.
        View.OnTouchListener touch = shadowOf(list).getOnTouchListener();
        long time = SystemClock.uptimeMillis();
        // Down, a 300 px move to the right 50 ms later and up at 100 ms form one sideways swipe.
        touch.onTouch(list, MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        touch.onTouch(list, MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_MOVE, x + 300, y, 0));
        touch.onTouch(list, MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, x + 300, y, 0));
        // Moving the main looper on by a second lets the swipe's animations finish.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    @Test
    public void groupMessagesArePlainBoxedAndAutoPlayed() throws Exception {
        User me = registerAndLogIn(newName("grpme"));
        User other = otherUser(newName("grpother"));
        String id = ConversationSettingsTest.group(me, other);
        String first = send(other, id);

        ConversationActivity chat = openFirst(openList());
        byte[] audio = "group voice".getBytes();
        record(chat, audio);
        // Group messages are stored unencrypted as .m4a, so the file holds the recorded bytes;
        // index 1 is the own message, recorded after the other member's first.
        assertArrayEquals(audio, Files.readAllBytes(stored(id, chat.adapter.messages.get(1).code + ".m4a").toPath()));
        // Waiting for the next second gives the next two messages a later time than this first
        // visit, so they count as new when the chat opens again.
        nextSecond();
        String second = send(other, id), third = send(other, id);

        ConversationActivity group = openFirst(openList());
        RecyclerView list = group.findViewById(R.id.conversation_list);
        // The marker text replaces the time of row 2, the first message sent after the earlier
        // visit.
        assertEquals(group.getString(R.string.new_messages), text(row(list, 2), R.id.item_time));
        // Own messages are mirrored (the manifest supports RTL), others' are not.
        assertEquals(View.LAYOUT_DIRECTION_RTL, row(list, 1).getLayoutDirection());
        assertEquals(View.LAYOUT_DIRECTION_LTR, row(list, 0).getLayoutDirection());
        for (String code : new String[]{second, third}) {
            // Media info for the two new messages' server files lets the shadow player play them
            // one after the other.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MainActivity.API_URL + "/data/messages/" + id + "/" + code + ".m4a"),
                    new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        // The auto-play mode starts with the first new message.
        group.findViewById(R.id.spotify_mode).performClick();
        // 100 ms lets the first track start before the wait.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        waitFor(() -> ("message." + second).equals(DashboardActivity.playableUniqueCode) && DashboardActivity.player.isPlaying());
        // 1100 ms exceeds the 1000 ms track length, so the first track ends; the next 100 ms lets
        // the following one start.
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        waitFor(() -> ("message." + third).equals(DashboardActivity.playableUniqueCode) && DashboardActivity.player.isPlaying());
        // Playback is stopped before the swipes begin.
        ItemPlayListener.stopPlaying();

        swipe(list, 0);
        swipe(list, 1);
        // Waits until row 1 shows its box marker before boxing.
        waitFor(() -> row(list, 1).findViewById(R.id.poster_box).getVisibility() == View.VISIBLE);
        group.findViewById(R.id.box_messages).performClick();
        // Boxing leaves two messages, with the first one at index 0.
        waitFor(() -> group.adapter.messages.size() == 2);
        assertEquals(first, group.adapter.messages.get(0).code);
        // An unbox that failed, retried after the list shrank, unboxes the same message.
        String secret = me.loginSecret;
        // A wrong secret makes the unbox request fail, which shows as an alert dialog.
        me.loginSecret = "expired";
        swipe(list, 1);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The real secret is restored before the retry on the shorter list.
        me.loginSecret = secret;
        swipe(list, 0);
        waitFor(() -> group.adapter.messages.size() == 1);
        // The alert from the failed attempt is dismissed with its positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // With nothing left boxed, row 0 shows the empty-box text.
        waitFor(() -> group.getString(R.string.no_boxed_messages).equals(text(row(list, 0), R.id.text_error)));
    }
}

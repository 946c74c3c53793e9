/*
 * Hands RemoteMessage objects built from bundles straight to
 * NotificationListener.onMessageReceived and checks the effects: notifications posted to the
 * shadow NotificationManager, the dashboard's conversations button,
 * ConversationsActivity.unreadConversations, the intents behind taps and answer actions, and an
 * open ConversationActivity's message list. One-to-one conversations come from two users
 * requesting each other through ConversationsTest.request; the second call returns the
 * conversation key the pushes carry. onNewToken is checked against the token the server holds for
 * the user.
 */
package cz.zenrarex.justtalk.Listener;

import static cz.zenrarex.justtalk.Activity.ConversationTest.openFirst;
import static cz.zenrarex.justtalk.Activity.ConversationsTest.openList;
import static cz.zenrarex.justtalk.Activity.ConversationsTest.request;
import static cz.zenrarex.justtalk.Activity.ConversationsTest.resId;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.RemoteMessage;

import cz.zenrarex.justtalk.Activity.ConversationActivity;
import cz.zenrarex.justtalk.Activity.ConversationsActivity;
import cz.zenrarex.justtalk.Activity.DashboardActivity;
import cz.zenrarex.justtalk.AppTestBase;
import cz.zenrarex.justtalk.R;
import cz.zenrarex.justtalk.Api.Entity.User;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

/** Job 21: push messages handed to NotificationListener as the messaging service does. */
public class NotificationListenerTest extends AppTestBase {

    private NotificationListener service;

    @Before
    public void startService() {
        // The callback is static, so it is cleared here and only a dashboard built in this test
        // can have set it.
        DashboardActivity.newNotificationAction = null;
        // setupService creates the service and runs its onCreate, giving each test a fresh
        // instance.
        service = Robolectric.setupService(NotificationListener.class);
    }

    /** A push message with a notification payload; "gcm.n." keys are its notification fields. */
    static RemoteMessage push(String... keyValues) {
        Bundle bundle = new Bundle();
        // "gcm.n.e" set to "1" marks the bundle as a notification message, so getNotification() on
        // the built RemoteMessage is not null.
        bundle.putString("gcm.n.e", "1");
        for (int i = 0; i < keyValues.length; i += 2) {
            bundle.putString(keyValues[i], keyValues[i + 1]);
        }
        return new RemoteMessage(bundle);
    }

    static List<Notification> posted() {
        // The shadow keeps every notification posted through the application's NotificationManager
        // during this test.
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void newMessagePostsANotificationThatOpensTheConversation() {
        User me = registerAndLogIn(newName("me"));
        User bob = otherUser(newName("bob"));
        request(bob, me.username);
        String conversation = request(me, bob.username);
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        RecyclerView voices = dashboard.findViewById(R.id.voice_list);
        waitFor(() -> voices.getAdapter().getItemCount() > 0);
        assertEquals(R.drawable.up_comments, resId(dashboard.findViewById(R.id.open_conversations)));

        // No body_loc_key and no channel are given, yet the text is built from
        // notification_new_message_from with the sender taken from body_loc_args, and the channel
        // is JTmessages.
        service.onMessageReceived(push("gcm.n.click_action", "SHOW_CONVERSATION", "gcm.n.title", "JustTalk",
                "gcm.n.body_loc_args", "[\"" + bob.username + "\"]", "conversation", conversation));
        waitFor(() -> resId(dashboard.findViewById(R.id.open_conversations)) == R.drawable.up_messages);
        Notification notification = posted().get(0);
        assertEquals("JTmessages", notification.getChannelId());
        assertEquals(service.getString(R.string.notification_new_message_from, bob.username),
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(ConversationsActivity.unreadConversations.contains(conversation));
        // A message from another conversation leaves this notification's answer working.
        service.onMessageReceived(push("gcm.n.click_action", "SHOW_CONVERSATION", "gcm.n.body_loc_args", "[\"ann\"]", "conversation", "other"));
        assertFalse(shadowOf(notification.actions[0].actionIntent).isCanceled());

        // The answer action's saved intent is started as a ConversationsActivity, which opens the
        // ConversationActivity of the pushed conversation; peekNextStartedActivity leaves the
        // intent in place for getNextStartedActivity below.
        Intent answer = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        ConversationsActivity opened = Robolectric.buildActivity(ConversationsActivity.class, answer).setup().get();
        waitFor(() -> shadowOf(opened).peekNextStartedActivity() != null);
        Intent chat = shadowOf(opened).getNextStartedActivity();
        assertEquals(ConversationActivity.class.getName(), chat.getComponent().getClassName());
        assertTrue(chat.getStringExtra("conversationJson").contains(conversation));
    }

    static Notification titled(String title) {
        // findFirst().get() throws when no notification has the title, which fails the test.
        return posted().stream().filter(n -> title.equals(n.extras.getCharSequence(Notification.EXTRA_TITLE).toString())).findFirst().get();
    }

    @Test
    public void otherMessagesUseTitleAndBodyOrLocalizationKeys() {
        // Three pushes on the JustTalk channel: one with a plain title and body, one with only
        // localization keys and arguments, and a second profile push that must not disturb the
        // first.
        service.onMessageReceived(push("gcm.n.click_action", "SHOW_USER_PROFILE", "gcm.n.android_channel_id", "JustTalk",
                "gcm.n.title", "New follower", "gcm.n.body", "bob follows you", "userJson", "{\"username\":\"bob\"}"));
        service.onMessageReceived(push("gcm.n.click_action", "SHOW_CONVERSATIONS", "gcm.n.android_channel_id", "JustTalk",
                "gcm.n.title_loc_key", "app_name", "gcm.n.body_loc_key", "notification_new_message_from",
                "gcm.n.body_loc_args", "[\"bob\"]"));
        service.onMessageReceived(push("gcm.n.click_action", "SHOW_USER_PROFILE", "gcm.n.android_channel_id", "JustTalk",
                "gcm.n.title", "Another follower", "userJson", "{\"username\":\"ann\"}"));

        Notification plain = titled("New follower");
        assertEquals("JustTalk", plain.getChannelId());
        assertEquals("bob follows you", plain.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Tapping opens DashboardActivity with the click_action as its action and the userJson
        // data copied as an extra.
        Intent tap = shadowOf(plain.contentIntent).getSavedIntent();
        assertEquals(DashboardActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("SHOW_USER_PROFILE", tap.getAction());
        assertEquals("{\"username\":\"bob\"}", tap.getStringExtra("userJson"));
        // The later follower's notification leaves this one's tap working.
        assertFalse(shadowOf(plain.contentIntent).isCanceled());
        // title_loc_key and body_loc_key name string resources, resolved here with body_loc_args
        // as the format arguments.
        Notification localized = titled(service.getString(R.string.app_name));
        assertEquals(service.getString(R.string.notification_new_message_from, "bob"),
                localized.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void anOpenConversationShowsThePushedMessageInstead() {
        User me = registerAndLogIn(newName("me"));
        User bob = otherUser(newName("bob"));
        request(bob, me.username);
        String conversation = request(me, bob.username);
        ConversationActivity chat = openFirst(openList());

        // With the conversation open, the JSON in the message field goes into its adapter and no
        // notification is posted.
        String message = "{\"code\":\"pushed\",\"author\":{\"username\":\"" + bob.username
                + "\"},\"datetime\":1700000000,\"length\":3,\"boxed\":false}";
        service.onMessageReceived(push("gcm.n.click_action", "SHOW_CONVERSATION", "gcm.n.body_loc_args",
                "[\"" + bob.username + "\"]", "conversation", conversation, "message", message));
        // The chat starts empty since nothing was uploaded, so one message means the pushed one
        // arrived.
        waitFor(() -> chat.adapter.messages.size() == 1);
        assertEquals("pushed", chat.adapter.messages.get(0).code);
        assertTrue(posted().isEmpty());
    }

    @Test
    public void aNewTokenIsSentWhileLoggedIn() {
        User me = registerAndLogIn(newName("me"));
        service.onNewToken("token-" + me.username);
        // waitFor polls until the server reports this user's token as the one just handed to
        // onNewToken.
        waitFor(() -> ("token-" + me.username).equals(SERVER.token(me.username)));
    }
}

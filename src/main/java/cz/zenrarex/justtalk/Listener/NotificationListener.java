/*
 * Receives Firebase push messages and refreshed tokens. When DashboardActivity has registered
 * newNotificationAction, every incoming message is handed to it and nothing is shown here.
 * Otherwise, messages whose click action is SHOW_CONVERSATION raise a new-message notification
 * with an answer action that opens ConversationsActivity. Such messages also add the conversation
 * to the unread set and send a local UpdateMessagesIcon broadcast. All other messages go to
 * showNotification, which opens DashboardActivity. A new token is sent to the API only while a
 * user is logged in.
 */
package cz.zenrarex.justtalk.Listener;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import cz.zenrarex.justtalk.Activity.ConversationsActivity;
import cz.zenrarex.justtalk.Activity.DashboardActivity;
import cz.zenrarex.justtalk.Activity.MainActivity;
import cz.zenrarex.justtalk.Api.ApiTask;
import cz.zenrarex.justtalk.Api.ApiTaskMethod;
import cz.zenrarex.justtalk.R;

import java.util.HashMap;

public class NotificationListener extends FirebaseMessagingService {

    /**
     * Called when new messages received
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        // A registered in-app action takes priority over any system notification.
        if (DashboardActivity.newNotificationAction != null) {
            DashboardActivity.newNotificationAction.accept(remoteMessage);
        }
        else {
            // The constant is on the left, so a missing click action takes the generic path
            // instead of throwing.
            if (!"SHOW_CONVERSATION".equals(remoteMessage.getNotification().getClickAction())) {
                showNotification(remoteMessage);
                return;
            }

            // The conversation id comes from the data payload, not the notification part.
            String conversationId = remoteMessage.getData().get("conversation");
            // The unique id serves as the notification id and the request code. It is also passed
            // under cancelNotificationId so the opened screen receives it.
            int cancelId = View.generateViewId();
            Intent intent = new Intent(NotificationListener.this, ConversationsActivity.class);
            intent.putExtra("conversation", conversationId);
            intent.putExtra("resetNavigation", true);
            intent.putExtra("cancelNotificationId", cancelId);
            // Extras do not count when PendingIntents are matched, so the notification's own id is
            // the request code; FLAG_CANCEL_CURRENT then leaves earlier notifications' intents.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, cancelId, intent, PendingIntent.FLAG_CANCEL_CURRENT);

            // Posted on the JTmessages channel. The body text is built from a string resource
            // filled with the first body localization argument. The conversation opens only
            // through the answer action, since no content intent is set.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(NotificationListener.this, "JTmessages")
                    .setContentTitle(remoteMessage.getNotification().getTitle())
                    .setContentText(getString(R.string.notification_new_message_from, remoteMessage.getNotification().getBodyLocalizationArgs()[0]))
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setStyle(new NotificationCompat.BigTextStyle())
                    .setSmallIcon(R.drawable.ic_notification)
                    .addAction(0, getString(R.string.answer_action), pendingIntent)
                    .setAutoCancel(true);

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(cancelId, builder.build());

            // The unread set is updated before the broadcast, so receivers see the new
            // conversation when they refresh the icon.
            ConversationsActivity.unreadConversations.add(conversationId);
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("UpdateMessagesIcon"));
        }
    }

    /**
     * Builds and shows a notification from the received message
     *
     * @param remoteMessage notification content
     */
    private void showNotification(RemoteMessage remoteMessage) {
        // Title and text each use the plain field when there is no localization key. Otherwise the
        // key is looked up as a string resource name in this package and formatted with its
        // arguments. The channel comes from the message.
        RemoteMessage.Notification notification = remoteMessage.getNotification();

        NotificationCompat.Builder builder = new NotificationCompat.Builder(NotificationListener.this, notification.getChannelId())
                .setSmallIcon(R.drawable.ic_notification);

        if (notification.getTitleLocalizationKey() == null)
            builder.setContentTitle(notification.getTitle());
        else
            builder.setContentTitle(getString(
                    getResources().getIdentifier(
                            notification.getTitleLocalizationKey(),
                            "string",
                            getPackageName()
                    ),
                    notification.getTitleLocalizationArgs()
            ));

        if (notification.getBodyLocalizationKey() == null)
            builder.setContentText(notification.getBody());
        else
            builder.setContentText(getString(
                    getResources().getIdentifier(
                            notification.getBodyLocalizationKey(),
                            "string",
                            getPackageName()
                    ),
                    notification.getBodyLocalizationArgs()
            ));

        Intent intent = new Intent(NotificationListener.this, DashboardActivity.class);
        // The click action is passed on as the intent action for DashboardActivity.
        intent.setAction(notification.getClickAction());

        // Every data payload entry becomes a string extra with the same key.
        for (String extra : remoteMessage.getData().keySet()) {
            intent.putExtra(extra, remoteMessage.getData().get(extra));
        }

        // A fresh id per notification makes them stack instead of replacing each other; as the
        // request code it keeps earlier notifications' intents from being cancelled.
        int id = View.generateViewId();
        builder.setContentIntent(PendingIntent.getActivity(this, id, intent, PendingIntent.FLAG_CANCEL_CURRENT));

        // The notification is removed once its content intent is tapped.
        builder.setAutoCancel(true);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(id, builder.build());
    }

    /**
     * Update currently saved token
     *
     * @param token token string
     */
    @Override
    public void onNewToken(final String token) {
        // Without a logged-in user the new token is not sent. The request gets no activity or
        // response callback.
        if (MainActivity.user != null) {
            new ApiTask(null, ApiTaskMethod.REFRESH_TOKEN, null,
                    new HashMap<String, String> () {{
                        put("token", token);
                    }}
            );
        }
    }
}

/*
 * Shows one conversation's messages in a RecyclerView and lets the user record and send voice
 * messages to it, or accept or reject it when it arrives as a request. onCreate decodes the
 * conversation from the Intent's JSON extra, builds the UI and adapter, then calls initTask, whose
 * request getInitTaskSetup picks from the boxed flag; addItemsToAdapter turns a response's
 * "messages" list into adapter entries. A finished recording goes from stopRecording through
 * uploadToURL, and the upload response reaches finishRecording, which appends the sent message
 * locally. Static fields shared with ConversationsActivity and DashboardActivity carry the updated
 * conversation, a notification callback, a close flag and the auto-play position between screens.
 */
package cz.zenrarex.justtalk.Activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import cz.zenrarex.justtalk.Adapter.MessageAdapter;
import cz.zenrarex.justtalk.Api.ApiCommunicator;
import cz.zenrarex.justtalk.Api.ApiFile;
import cz.zenrarex.justtalk.Api.ApiResponse;
import cz.zenrarex.justtalk.Api.ApiTask;
import cz.zenrarex.justtalk.Api.ApiTaskMethod;
import cz.zenrarex.justtalk.Api.Entity.Conversation;
import cz.zenrarex.justtalk.Api.Entity.Message;
import cz.zenrarex.justtalk.Listener.ItemPlayListener;
import cz.zenrarex.justtalk.Listener.NavigationListener;
import cz.zenrarex.justtalk.Listener.SwipeLeftListener;
import cz.zenrarex.justtalk.R;
import cz.zenrarex.justtalk.Task.InitTaskSetup;
import cz.zenrarex.justtalk.Utils.EncryptionUtility;
import cz.zenrarex.justtalk.Utils.MultipartUtility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.SecretKey;

import pl.bclogic.pulsator4droid.library.PulsatorLayout;

public class ConversationActivity extends Activity {

    /**
     * Replaced by a fresh adapter when the boxed view is toggled and when a message is added after
     * an error, so code must read this field each time rather than keep its own reference.
     */
    public MessageAdapter adapter;
    public Conversation conversation;
    /**
     * Only group conversations can flip this; when true the list is loaded with GET_BOXED_MESSAGES
     * instead of GET_CONVERSATION.
     */
    public boolean boxed = false;

    /**
     * True shows the accept and reject buttons and hides the record controls until the request is
     * accepted.
     */
    private boolean isRequest;
    /**
     * Set from the mere presence of the extra; when false, going back opens ConversationsActivity
     * explicitly.
     */
    private boolean startedConversationActivity = false;
    /**
     * Checked on each resume; once set, the screen backs out as soon as it becomes visible.
     */
    public static boolean SHALL_CLOSE;
    /**
     * Adapter index of the message being auto-played, or -1 when none; while it is not -1, swipe
     * boxing, the box toggle and a new auto-play are all blocked.
     */
    public static int spotifyModePosition = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_conversation);
        overridePendingTransition(0, 0);
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        this.startedConversationActivity = intent.hasExtra("startedConversationActivity");
        // The extra is required: with no "conversationJson", Gson returns null and the next lines
        // throw.
        this.conversation = new Gson().fromJson(intent.getStringExtra("conversationJson"), Conversation.class);
        // A missing extra yields false even though the default passed to getBooleanExtra is true.
        this.isRequest = intent.hasExtra("isRequest") && intent.getBooleanExtra("isRequest", true);
        // Opening the conversation clears its unread mark in the list screen.
        ConversationsActivity.unreadConversations.remove(this.conversation.id);
        this.initUI();

        RecyclerView list = this.findViewById(R.id.conversation_list);
        list.setHasFixedSize(true);
        list.setLayoutManager(new LinearLayoutManager(this));
        this.adapter = new MessageAdapter(this, new ArrayList<>());
        list.setAdapter(this.adapter);

        // Swiping a group message left boxes it, but only when no auto-play is running.
        if (this.conversation.group) {
            list.setOnTouchListener(new SwipeLeftListener(list, (recyclerView, position, leftDirection) -> {
                if (ConversationActivity.spotifyModePosition == -1)
                    this.adapter.boxMessage(recyclerView, position);
            }, true));
        }

        PulsatorLayout pulsatorLayout = this.findViewById(R.id.spotify_pulsator);
        pulsatorLayout.start();

        // If the list is hidden or an auto-play is already running, a tap stops playback instead
        // of starting it.
        this.findViewById(R.id.spotify_mode).setOnClickListener(__ -> {
            if (this.adapter == null || !(list.getVisibility() == View.VISIBLE) || ConversationActivity.spotifyModePosition != -1) {
                ItemPlayListener.stopPlaying();
                return;
            }
            // A boxed group list starts playing from its first entry; otherwise from the adapter's
            // newestMessageAdapterId.
            int messageIndex = (this.conversation.group && this.boxed) ? 0 : this.adapter.newestMessageAdapterId;
            list.smoothScrollToPosition(messageIndex);
            // workaround to check when list has stopped scrolling
            new Handler().postDelayed(() -> {
                // After 50 ms the target row may still not be laid out; findViewByPosition then
                // returns null and nothing is played.
                View view = list.getLayoutManager().findViewByPosition(messageIndex);
                if (!(list.getVisibility() == View.VISIBLE) || view == null || this.adapter.messages.size() < 1)
                    return;
                ItemPlayListener.stopPlaying();
                // The position is recorded before the play click is simulated, so the swipe and
                // box handlers see the mode as active.
                ConversationActivity.spotifyModePosition = messageIndex;
                new ItemPlayListener(ConversationActivity.this, view.findViewById(R.id.item_play),
                        this.adapter.messages.get(messageIndex), view.findViewById(R.id.progress_bar)
                ).onClick(view.findViewById(R.id.item_play));
            }, 50);
        });

        this.toggleGif(true);
        this.initTask();
    }

    private void initUI() {
        ((TextView) this.findViewById(R.id.poster_name)).setText(this.conversation.getTitle());
        if (this.conversation.group) {
            ImageView boxButton = this.findViewById(R.id.box_messages);
            ImageView settings = this.findViewById(R.id.conversation_settings);
            boxButton.setVisibility(View.VISIBLE);
            boxButton.setOnClickListener(__ -> {
                if (ConversationActivity.spotifyModePosition != -1 || NavigationListener.BLOCK_NAVIGATION) return;
                // Toggling rebuilds the adapter and reloads via initTask, because getInitTaskSetup
                // chooses the request and its key from this flag; the pulsator shows only in boxed
                // mode and the recording bar only outside it.
                this.boxed = !this.boxed;
                boxButton.setImageResource(this.boxed ? R.drawable.conversation_boxed_up : R.drawable.conversation_box_up);
                this.toggleGif(true);
                RecyclerView list = this.findViewById(R.id.conversation_list);
                this.adapter = new MessageAdapter(this, new ArrayList<>());
                list.setAdapter(this.adapter);
                this.initTask();
                this.findViewById(R.id.spotify_pulsator).setVisibility(this.boxed ? View.VISIBLE : View.GONE);
                this.findViewById(R.id.chat_bottom).setVisibility(this.boxed ? View.GONE : View.VISIBLE);
            });
            settings.setVisibility(View.VISIBLE);
            settings.setOnClickListener(__ -> {
                Intent intent = new Intent(this, ConversationSettingsActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.putExtra("conversationJson", new Gson().toJson(this.conversation, Conversation.class));
                this.startActivity(intent);
            });
        }
        // For an accepted conversation the right button ends the current recording with the
        // default response.
        if (!this.isRequest) {
            this.findViewById(R.id.button_right).setOnClickListener(__ -> this.finishRecording(ApiCommunicator.getDefaultResponse()));
            return;
        }

        Button rejectButton = this.findViewById(R.id.button_reject);
        rejectButton.setVisibility(View.VISIBLE);
        rejectButton.setOnClickListener(__ -> this.rejectConversationRequest());
        this.findViewById(R.id.record_button).setVisibility(View.GONE);
        this.findViewById(R.id.progress_text).setVisibility(View.GONE);
        Button acceptButton = this.findViewById(R.id.button_right);
        acceptButton.setVisibility(View.VISIBLE);
        acceptButton.setOnClickListener(this::acceptConversationRequest);
        acceptButton.setText(R.string.accept_button);
        acceptButton.setTextColor(Color.rgb(17, 180, 223));
        acceptButton.setBackgroundResource(R.drawable.button_shape);
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) acceptButton.getLayoutParams();
        // Widens the accept button's margin; acceptConversationRequest multiplies by 0.67, which
        // roughly undoes it after int truncation, e.g. 20 becomes 30 here and 30 * 0.67 = 20.1
        // gives 20 there.
        params.rightMargin *= 1.5;
        acceptButton.setLayoutParams(params);
    }

    @Override
    protected void onPause() {
        // Notifications stop being routed to this screen while it is paused, and the list screen
        // receives the conversation so it can refresh its entry.
        DashboardActivity.newNotificationAction = null;
        ConversationsActivity.updateConversation = this.conversation;
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // SHALL_CLOSE is not cleared here, so it stays set for later resumes until other code
        // resets it.
        if (ConversationActivity.SHALL_CLOSE) {
            ConversationsActivity.updateConversation = null;
            this.onBackPressed();
            return;
        }

        // Refreshes the title, since the settings screen may have changed the conversation while
        // this one was paused.
        if (ConversationsActivity.updateConversation != null)
            ((TextView) this.findViewById(R.id.poster_name)).setText(ConversationsActivity.updateConversation.getTitle());

        // Only notifications with click action SHOW_CONVERSATION and a "message" payload are
        // handled; the payload is a JSON string decoded into a Map.
        DashboardActivity.newNotificationAction = (message) -> {
            String clickAction = message.getNotification().getClickAction();
            Map<String, String> data = message.getData();
            if (!"SHOW_CONVERSATION".equals(clickAction) || !data.containsKey("message"))
                return;

            @SuppressWarnings("unchecked")
            Map<String, Object> messageData = new Gson().fromJson(data.get("message"), Map.class);

            // Fire-and-forget sync request with no response callback.
            new ApiTask(this, ApiTaskMethod.CONVERSATION_TIME_SYNC, null, new HashMap<String, String>() {{ put("id", conversation.id); }});
            // The callback may run off the UI thread, so adapter and list changes are posted to
            // it.
            this.runOnUiThread(() -> {
                this.addMessageToAdapter(new Message(messageData, this.conversation));
                this.adapter.notifyDataSetChanged();
                ((RecyclerView) this.getListView()).smoothScrollToPosition(this.adapter.messages.size() - 1);
            });
        };
    }

    @Override
    public void onBackPressed() {
        // When started with the "startedConversationActivity" extra, back just finishes; otherwise
        // ConversationsActivity is opened with "resetNavigation" first.
        if (!this.startedConversationActivity) {
            ConversationsActivity.updateConversation = null;
            Intent intent = new Intent(this, ConversationsActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.putExtra("resetNavigation", true);
            this.startActivity(intent);
        }
        super.onBackPressed();
        overridePendingTransition(0, 0);
    }

    private void rejectConversationRequest() {
        // A false result is treated as a network failure; the dialog's retry calls this method
        // again.
        if (!this.conversation.deleteConversation(this)) {
            this.showInternetErrorDialog((dialog, which) -> this.rejectConversationRequest());
            this.toggleGif(false);
            return;
        }

        ConversationsActivity.updateConversation = null;
        this.onBackPressed();
    }

    private void acceptConversationRequest(View view) {
        // On failure the retry action re-clicks the same accept button, repeating this method.
        if (!this.conversation.requestConversation(this)) {
            this.showInternetErrorDialog((dialog, which) -> view.callOnClick());
            this.toggleGif(false);
            return;
        }

        // After acceptance the right button turns into a red cancel button, hidden until
        // startRecording shows it, and it only acts while recording.
        this.isRequest = false;
        this.findViewById(R.id.button_reject).setVisibility(View.GONE);
        this.findViewById(R.id.record_button).setVisibility(View.VISIBLE);
        this.findViewById(R.id.progress_text).setVisibility(View.VISIBLE);
        Button button = (Button) view;
        button.setText(R.string.cancel_button);
        button.setTextColor(Color.rgb(255, 0, 0));
        button.setBackgroundResource(R.drawable.button_shape_red);
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) view.getLayoutParams();
        params.rightMargin *= 0.67;
        button.setLayoutParams(params);
        button.setVisibility(View.GONE);
        button.setOnClickListener(__ -> {
            if (!this.recording)
                return;
            this.finishRecording(ApiCommunicator.getDefaultResponse());
        });
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void addItemsToAdapter(ApiResponse response) {
        // A null response empties the list.
        if (response == null) {
            this.adapter.messages.clear();
            this.adapter.notifyDataSetChanged();
            return;
        }

        // Without a "messages" key, messages already shown are kept and the error state is set
        // only if the list is empty.
        if (!response.data.containsKey("messages")) {
            this.adapter.error = this.adapter.messages.size() == 0;
            this.adapter.notifyDataSetChanged();
            return;
        }

        for (Map<String, Object> data : (List<Map<String, Object>>) response.data.get("messages"))
            this.addMessageToAdapter(new Message(data, this.conversation));

        // An empty result sets the error state, and the next addMessageToAdapter call swaps in a
        // new adapter.
        this.adapter.error = this.adapter.messages.size() == 0;
        this.adapter.notifyDataSetChanged();
        // The list screen is handed the conversation so it can refresh its entry.
        ConversationsActivity.updateConversation = this.conversation;
        ((RecyclerView) this.getListView()).scrollToPosition(this.adapter.messages.size() - 1);
    }

    private void addMessageToAdapter(Message message) {
        // While the adapter is in the error state, a fresh empty one replaces it before the
        // message is added, rather than adding to the errored adapter.
        if (this.adapter.error) {
            RecyclerView list = this.findViewById(R.id.conversation_list);
            this.adapter = new MessageAdapter(this, new ArrayList<>());
            list.setAdapter(this.adapter);
        }
        this.adapter.messages.add(message);
    }

    @SuppressWarnings("serial")
    @Override
    protected InitTaskSetup getInitTaskSetup() {
        // The third argument is built per view, e.g. id "42" gives "CONVERSATION_42_LIST" normally
        // and "CONVERSATION_BOXED_42_LIST" when boxed.
        return new InitTaskSetup(new HashMap<String, String>() {{ put("id", ConversationActivity.this.conversation.id); }},
                (this.boxed ? ApiTaskMethod.GET_BOXED_MESSAGES : ApiTaskMethod.GET_CONVERSATION),
                "CONVERSATION_" + (this.boxed ? "BOXED_" : "") + this.conversation.id + "_LIST");
    }

    @Override
    protected View getListView() {
        return this.findViewById(R.id.conversation_list);
    }

    @SuppressWarnings("serial")
    @Override
    protected boolean startRecording() {
        // Recording is refused while DashboardActivity.player is set; otherwise true is returned
        // once the permission request is issued, before its outcome, and the right button appears
        // only if super.startRecording succeeds.
        if (DashboardActivity.player != null) return false;

        this.getPermissions(new String[]{ Manifest.permission.RECORD_AUDIO }, (granted) -> {
            if (super.startRecording())
                this.findViewById(R.id.button_right).setVisibility(View.VISIBLE);
        });
        return true;
    }

    @Override
    public boolean stopRecording() {
        if (!super.stopRecording())
            return false;

        ((TextView) this.findViewById(R.id.progress_text)).setText(R.string.default_time);
        ((PulsatorLayout) this.findViewById(R.id.pulsator)).stop();
        // The recorded time is read and reset to 0 before the upload, so the next recording starts
        // counting from zero.
        int uploadTime = this.recordTimeTask.recordTime;
        this.recordTimeTask.recordTime = 0;
        this.uploadToURL(uploadTime);
        return true;
    }

    @SuppressWarnings("serial")
    private void uploadToURL(int length) {
        final Map<String, String> data = new HashMap<String, String>() {{
            put("id", ConversationActivity.this.conversation.id);
            // The length is clamped to 1..60, e.g. 0 sends "1" and 75 sends "60".
            put("length", Integer.toString(Integer.max(1, Integer.min(60, length))));
        }};
        final String password;
        final ApiFile messageFile;
        // For one-to-one chats a new secret key encrypts the audio and its string form is
        // encrypted with the author's and the recipient's public keys; groups upload the raw audio
        // with a null password.
        if (!this.conversation.group) {
            SecretKey key = EncryptionUtility.generateSecretKey();
            password = EncryptionUtility.parseSecretKeyToString(key);
            String authorPassword = EncryptionUtility.encryptPassword(MainActivity.user.getPublicKey(), password);
            String recipientPassword = EncryptionUtility.encryptPassword(this.conversation.recipient.getPublicKey(), password);
            // An empty encrypted password is treated as failure: nothing is uploaded and the
            // recording is finished when the dialog closes.
            if (authorPassword.isEmpty() || recipientPassword.isEmpty()) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.error_decryption_key_title)
                        .setMessage(R.string.error_decryption_key_message)
                        .setOnDismissListener((_v) -> this.finishRecording(ApiCommunicator.getDefaultResponse()))
                        .setOnCancelListener((_v) -> this.finishRecording(ApiCommunicator.getDefaultResponse()))
                        .show();
                return;
            }
            data.put("authorPass", authorPassword);
            data.put("recipientPass", recipientPassword);
            // Any Throwable while reading or encrypting the file, including OutOfMemoryError, is
            // reported as low memory.
            try {
                byte[] array = MultipartUtility.readToBytes(this.getOutputFile());
                array = EncryptionUtility.encryptData(key, array);
                messageFile = new ApiFile("message", array);
            } catch (Throwable e) {
                e.printStackTrace();
                this.showRecordingLowMemory();
                return;
            }
        } else {
            try {
                password = null;
                messageFile = new ApiFile("message", MultipartUtility.readToBytes(this.getOutputFile()));
            } catch (Throwable e) {
                e.printStackTrace();
                this.showRecordingLowMemory();
                return;
            }
        }
        Map<String, ApiFile> fileData = new HashMap<String, ApiFile>() {{ put("message", messageFile); }};
        this.toggleProgress(true);
        this.findViewById(R.id.button_right).setVisibility(View.GONE);
        // The callback runs on the UI thread and merges the password and sent fields into the
        // response, so finishRecording can store the key and build the message.
        new ApiTask(this, ApiTaskMethod.UPLOAD_MESSAGE, (response) -> this.runOnUiThread(() -> {
            response.data.put("password", password);
            response.data.putAll(data);
            this.finishRecording(response);
        }), data, fileData);
    }

    private void showRecordingLowMemory() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.low_memory_error)
                .setMessage(R.string.low_memory_description)
                .setPositiveButton(R.string.understood, null)
                .show();
        // Ends the recording at once, while the dialog is still showing.
        this.finishRecording(ApiCommunicator.getDefaultResponse());
    }

    private void toggleProgress(boolean enabled) {
        this.findViewById(R.id.loading_progress).setVisibility(enabled ? View.VISIBLE : View.GONE);
        this.findViewById(R.id.divider_view).setVisibility(!enabled ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void finishRecording(ApiResponse response) {
        super.finishRecording(response);
        this.toggleProgress(false);
        ((TextView) this.findViewById(R.id.progress_text)).setText(R.string.default_time);
        this.findViewById(R.id.button_right).setVisibility(View.GONE);

        // Only a successful response adds the sent message to the list.
        if (!response.status)
            return;

        // The conversation's datetime becomes the current time in seconds, and the same value
        // stamps the new message.
        int datetime = this.conversation.datetime = (int) (System.currentTimeMillis() / 1000);
        if (!this.conversation.group) {
            String password = (String) response.data.get("password");
            // The key is saved under "CONVERSATION_<id>_<code>_PASS", where code comes from the
            // upload response, e.g. "CONVERSATION_42_abc_PASS".
            this.getMessageEditor().putString("CONVERSATION_" + this.conversation.id + "_" + response.data.get("code") + "_PASS", password).apply();
        }

        // The message is built from the response plus local fields, so it can be shown without
        // reloading the conversation.
        Map<String, Object> messageMap = new HashMap<>(response.data);
        messageMap.put("conversation", this.conversation);
        messageMap.put("author", MainActivity.user);
        // Numbers are stored as Double to match how Gson decodes numbers from server JSON into a
        // Map, which Message receives in addItemsToAdapter.
        messageMap.put("length", Double.parseDouble((String) messageMap.get("length")));
        messageMap.put("datetime", (double) datetime);
        messageMap.put("boxed", false);

        this.addMessageToAdapter(new Message(messageMap, this.conversation));
        this.adapter.notifyDataSetChanged();
        ((RecyclerView) this.getListView()).smoothScrollToPosition(this.adapter.messages.size() - 1);
    }
}

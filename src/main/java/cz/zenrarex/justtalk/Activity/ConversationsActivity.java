/*
 * Lists the user's conversations, or their conversation requests when showingRequests is set, and
 * keeps that list current. getInitTaskSetup chooses the request from the mode, and
 * addItemsToAdapter fills the adapter and the static unreadConversations id list from the
 * response. Two static fields connect this screen to others. A pending Conversation in
 * updateConversation is patched into its row on resume, and ConversationActivity.SHALL_CLOSE
 * forces a full reload. Starting a new conversation goes through SearchActivity and a
 * CHANGE_CONVERSATION request. A conversation id passed in the launching intent is opened once the
 * first response has arrived.
 */
package cz.zenrarex.justtalk.Activity;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;

import cz.zenrarex.justtalk.Adapter.ConversationAdapter;
import cz.zenrarex.justtalk.Api.ApiResponse;
import cz.zenrarex.justtalk.Api.ApiResponseMessage;
import cz.zenrarex.justtalk.Api.ApiTask;
import cz.zenrarex.justtalk.Api.ApiTaskMethod;
import cz.zenrarex.justtalk.Api.Entity.Conversation;
import cz.zenrarex.justtalk.Listener.NavigationListener;
import cz.zenrarex.justtalk.R;
import cz.zenrarex.justtalk.Task.InitTaskSetup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class ConversationsActivity extends Activity{
    /**
     * The request code is matched in onActivityResult to handle the users chosen on the search
     * screen.
     */
    public static final int ADD_USERS_REQUEST_CODE = 632;
    private ConversationAdapter adapter;
    public boolean showingRequests = false;
    /**
     * Holds the ids of conversations with unread messages. It is cleared and refilled on every
     * load and is shared through its static field.
     */
    public static ArrayList<String> unreadConversations = new ArrayList<>();
    /**
     * The settings screen writes title and image changes here. onResume applies the change to the
     * matching row and then sets this back to null.
     */
    public static Conversation updateConversation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_conversations);
        // Transition animations are turned off before the screen is shown.
        overridePendingTransition(0, 0);
        super.onCreate(savedInstanceState);

        findViewById(R.id.new_conversation_button).setOnClickListener((View v) -> {
            if( NavigationListener.BLOCK_NAVIGATION ){
                return;
            }
            Intent intent = new Intent(this, SearchActivity.class).setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.putExtra("resetNavigation", true);
            // The current user is preselected, so the chosen list always starts with them.
            intent.putStringArrayListExtra("selectingUsers", new ArrayList<String>(){{
                add(MainActivity.user.username);
            }});
            startActivityForResult(intent, ADD_USERS_REQUEST_CODE);
        });

        Intent currentIntent = getIntent();
        // A launch from a notification carries its id, so that notification is dismissed here.
        if(currentIntent != null && currentIntent.hasExtra("cancelNotificationId")){
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(currentIntent.getExtras().getInt("cancelNotificationId"));
        }

        findViewById(R.id.show_requests_button).setOnClickListener((View v) -> {
            // Flips the mode between conversations and requests.
            showingRequests = !showingRequests;
            ((ImageView) v).setImageResource(showingRequests ? R.drawable.conversation_requests_click : R.drawable.conversation_requests);
            refreshList();
        });

        SwipeRefreshLayout swipeRefreshLayout = findViewById(R.id.refresh_conversation_list);
        // The swipe spinner is stopped immediately, because refreshList shows its own loading
        // indicator.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            refreshList();
            swipeRefreshLayout.setRefreshing(false);
        });

        RecyclerView list = findViewById(R.id.conversation_list);

        list.setLayoutManager(new LinearLayoutManager(this));
        list.setHasFixedSize(true);
        list.setAdapter(adapter = new ConversationAdapter(this, new ArrayList<>()));
    }

    private void refreshList(){
        ((RecyclerView) findViewById(R.id.conversation_list)).setAdapter(adapter = new ConversationAdapter(this, new ArrayList<>()));

        toggleGif(true);
        initTask();
    }

    @Override
    protected void onPause (){
        // The notification hook is cleared before super.onPause, so no push is handled while the
        // screen is pausing.
        DashboardActivity.newNotificationAction = null;
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Back always returns to the dashboard with a navigation reset and finishes this screen,
        // instead of popping the back stack.
        Intent intent = new Intent(this, DashboardActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("resetNavigation", true);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onResume (){
        super.onResume();

        // A full reload runs when another screen asked for one, when there is no pending patch, or
        // when the list is empty, e.g. on first resume. Otherwise only the patched row changes.
        if(ConversationActivity.SHALL_CLOSE || updateConversation == null || adapter.conversations.isEmpty()){
            adapter.conversations.clear();
            unreadConversations.clear();
            // The reload brings fresh rows, so a pending patch is dropped.
            updateConversation = null;

            toggleGif(true);
            initTask();
        }else{
            updateConversationList(updateConversation);
            updateConversation = null;
        }

        // The close flag is consumed here, so the next resume does not reload again.
        ConversationActivity.SHALL_CLOSE = false;
        DashboardActivity.newNotificationAction = (RemoteMessage message) -> {
            Map<String, String> data = message.getData();
            // A push carrying a "conversation" key rebuilds the list on the UI thread.
            if(data.containsKey("conversation")){
                runOnUiThread(() -> {
                    refreshList();
                });
            }
        };
    }
    private void updateConversationList(Conversation conversation){
        // The lookup relies on Conversation.equals. A conversation not in the loaded list is
        // ignored.
        int index = adapter.conversations.indexOf(conversation);
        if(index == -1){
            return;
        }

        unreadConversations.remove(conversation.id);
        // The row's time is set to now in seconds, e.g. 1,700,000,000,000 ms becomes
        // 1,700,000,000. The conversation's id is also removed from the unread list.
        adapter.conversations.get(index).datetime = (int)(System.currentTimeMillis() / 1000);
        adapter.conversations.get(index).title = conversation.title;
        adapter.conversations.get(index).image = conversation.image;

        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);

        // The users list is sent without a conversation id, unlike the member change on the
        // settings screen.
        if(requestCode == ADD_USERS_REQUEST_CODE && resultCode == RESULT_OK && data != null && data.hasExtra("users")){
            ArrayList<String> users = data.getStringArrayListExtra("users");

            Consumer<ApiResponse> consumer = (ApiResponse res) -> {
                runOnUiThread(() -> {
                    if(!res.status){
                        // A connection error gets the retry dialog. A group that is too large gets
                        // its own message, and anything else gets a generic error. After any error
                        // the list is not reloaded.
                        if(res.getMessage() == ApiResponseMessage.INTERNET_ERROR){
                            showInternetErrorDialog(null);
                        }else{
                            int title = R.string.error_unknown;
                            int text = R.string.unknown_error_occured;

                            if(res.getMessage() == ApiResponseMessage.TOO_MANY_USERS_IN_GROUP){
                                title = R.string.error_too_many_users;
                                text = R.string.error_too_many_users_msg;
                            }

                            AlertDialog.Builder dialog = new AlertDialog.Builder(this)
                                    .setTitle(title)
                                    .setMessage(text)
                                    .setPositiveButton(R.string.ok, null);
                            dialog.show();
                        }
                        return;
                    }
                    toggleGif(true);
                    initTask();
                });
            };
            new ApiTask(this, ApiTaskMethod.CHANGE_CONVERSATION, consumer, new HashMap<String, String>(){{
                put("recipientList", new Gson().toJson(users));
            }});

        }
    }
    @Override
    protected void initBeforeFirstResponse(ApiResponse response) {
        // In conversation mode, a true unreadRequest flag shows the "new requests" icon and is
        // removed from the data. Boolean.TRUE.equals treats a missing or null flag as false.
        unreadConversations.clear();
        if(!showingRequests
                && response.data != null && Boolean.TRUE.equals(response.data.get("unreadRequest"))) {
            response.data.remove("unreadRequest");
            ((ImageView) findViewById(R.id.show_requests_button)).setImageResource(R.drawable.conversation_requests_new);
        }

        if(showingRequests){
            ((ImageView) findViewById(R.id.show_requests_button)).setImageResource(R.drawable.conversation_requests_click);
        }
    }
    @Override
    protected void initAfterFirstResponse(ApiResponse response) {
        // open the conversation passed in the intent, if any
        Intent currentIntent = getIntent();
        // The extra is removed even when the id is not in the loaded list, so later reloads never
        // try to open it again.
        if(currentIntent != null && currentIntent.hasExtra("conversation")){
            Intent intent = new Intent(this, ConversationActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

            // The lookup object carries only the id, so indexOf finds the row only if equality
            // depends on the id.
            Conversation conversation = new Conversation(new HashMap());
            conversation.id = currentIntent.getStringExtra("conversation");

            int index = adapter.conversations.indexOf(conversation);
            if(index != -1){
                Conversation conv = adapter.conversations.get(index);
                intent.putExtra("conversationJson", new Gson().toJson(conv));
                // The current mode tells the conversation screen whether it is showing a request.
                intent.putExtra("isRequest", showingRequests);
                intent.putExtra("startedConversationActivity", true);

                startActivity(intent);
            }
            currentIntent.removeExtra("conversation");
        }
    }

    @Override
    protected void addItemsToAdapter(ApiResponse response) {
        // A null response clears the rows. A response without "conversations" keeps the existing
        // rows and flags an error only if there are none.
        if(response == null){
            adapter.conversations.clear();
            adapter.notifyDataSetChanged();
            return;
        }
        if(!response.data.containsKey("conversations")){
            adapter.error = adapter.conversations.size() == 0;
            adapter.notifyDataSetChanged();
            return;
        }
        List<Map> conversations = (List) response.data.get("conversations");
        for(Map conversation : conversations){
            Conversation conv = new Conversation(conversation);
            adapter.conversations.add(conv);
            if(conv.hasUnreadMessages()){
                unreadConversations.add(conv.id);
            }
        }

        // The error flag is true only when the list ends empty, e.g. after a response with an
        // empty array.
        adapter.error = adapter.conversations.size() == 0;
        adapter.notifyDataSetChanged();
    }

    @Override
    protected InitTaskSetup getInitTaskSetup() {
        // The mode picks both the API method and the key string, e.g. request mode gives
        // GET_CONV_REQUESTS and "REQUESTS_LIST".
        return new InitTaskSetup(new HashMap<>(),
                showingRequests ? ApiTaskMethod.GET_CONV_REQUESTS : ApiTaskMethod.GET_CONVERSATIONS,
                showingRequests ? "REQUESTS_LIST" : "CONVERSATIONS_LIST");
    }

    @Override
    protected TextView getErrorView() {
        return findViewById(R.id.conversation_list_error);
    }

    @Override
    protected View getListView() {
        return findViewById(R.id.conversation_list);
    }
}

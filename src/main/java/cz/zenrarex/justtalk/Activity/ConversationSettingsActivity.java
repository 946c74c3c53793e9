/*
 * Shows and edits one conversation's settings: its title, its image and its member list. The
 * conversation arrives as JSON in the launching intent and is parsed once into the public
 * conversation field, which every request then uses by id. initUI enables the editing controls
 * only when the current user is the creator. Image picks and member picks come back through
 * onActivityResult and are sent as SAVE_CONVERSATION or CHANGE_CONVERSATION requests. Title and
 * image changes are also written to the static ConversationsActivity.updateConversation, if it is
 * set, so the list screen can apply them when it resumes.
 */
package cz.zenrarex.justtalk.Activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;

import cz.zenrarex.justtalk.Adapter.DetailListAdapter;
import cz.zenrarex.justtalk.Api.ApiFile;
import cz.zenrarex.justtalk.Api.ApiResponse;
import cz.zenrarex.justtalk.Api.ApiTask;
import cz.zenrarex.justtalk.Api.ApiTaskMethod;
import cz.zenrarex.justtalk.Api.Entity.Conversation;
import cz.zenrarex.justtalk.Api.Entity.Member;
import cz.zenrarex.justtalk.Listener.NavigationListener;
import cz.zenrarex.justtalk.R;
import cz.zenrarex.justtalk.Task.InitTaskSetup;
import cz.zenrarex.justtalk.Utils.MultipartUtility;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

public class ConversationSettingsActivity extends Activity{

    private final static int CONVERSATION_IMAGE_CHANGE_REQUEST_CODE = 642;
    private final static int ADD_CONVERSATION_USERS_REQUEST_CODE = 643;

    private DetailListAdapter adapter;
    public Conversation conversation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate, so the views exist before the base class setup
        // runs.
        setContentView(R.layout.activity_conversation_settings);
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        String conversationJson = intent.getStringExtra("conversationJson");

        // The intent must carry conversationJson: Gson returns null for a null string, and initUI
        // dereferences conversation straight away.
        conversation = new Gson().fromJson(conversationJson, Conversation.class);
        initUI();

        RecyclerView list = (RecyclerView) getListView();

        list.setHasFixedSize(true);
        list.setLayoutManager(new LinearLayoutManager(this));
        // The adapter starts empty and is filled by addItemsToAdapter once the member request
        // started by initTask answers.
        list.setAdapter(adapter = new DetailListAdapter(this, new ArrayList<>()));

        toggleGif(true);
        initTask();
    }

    private void initUI(){
        TextView title = findViewById(R.id.title_settings);
        title.setText(conversation.getTitle());

        ImageView profileImage = findViewById(R.id.settings_profile_image);
        // The image path is built from the conversation id and image name, e.g. id 17 and image
        // "abc" give folder "messages/17" and file "abc.png".
        loadImage(profileImage, "messages/" + conversation.id, conversation.image + ".png");

        EditText nameInput  = findViewById(R.id.settings_name);
        nameInput.setText(conversation.getTitle());

        ImageView profileImageChange  = findViewById(R.id.settings_add_profile_image);
        ImageView newConversationButton = findViewById(R.id.new_conversation_button);
        View listLabel  = findViewById(R.id.record_label);
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) listLabel.getLayoutParams();


        // The label's top margin is forced to zero on this screen.
        lp.topMargin = 0;

        // Android R and later use setDecorFitsSystemWindows. Older versions clear the no-limits
        // flag so the layout stays inside the system bars.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
            getWindow().setDecorFitsSystemWindows(true);
        }else{
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }

        // Only the conversation's creator gets the rename, image and add-member handlers. Everyone
        // else gets a read-only name field and hidden buttons.
        if(MainActivity.user.equals(conversation.creator)){
            // The keyboard shows a Done key.
            nameInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
            nameInput.setOnEditorActionListener((view, actionId, event) -> {
                // Search, Done and a hardware Enter key-down all save. The null check on event is
                // needed because IME actions can arrive without a KeyEvent.
                if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                        actionId == EditorInfo.IME_ACTION_DONE ||
                        event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    saveConversationTitle(view);
                    return true;
                }
                return false;
            });
            nameInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Any edit shows the save button. saveConversationTitle hides it again once
                    // the save starts.
                    findViewById(R.id.settings_button_save).setVisibility(View.VISIBLE);
                }

                @Override
                public void afterTextChanged(Editable s) {}
            });
            // The gallery picker opens only after storage read permission is granted. A refusal
            // shows an explanatory dialog instead.
            profileImageChange.setOnClickListener(v -> getPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, (success) -> {
                if(success){
                    startActivityForResult(
                            new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
                            CONVERSATION_IMAGE_CHANGE_REQUEST_CODE);
                }else{
                    AlertDialog.Builder dialog = new AlertDialog.Builder(this)
                            .setTitle(R.string.allow_storage_permissions)
                            .setPositiveButton(R.string.understood, null);
                    dialog.show();
                }
            }));
            newConversationButton.setOnClickListener((View v) -> {
                // Clicks are ignored while the static navigation block is set.
                if( NavigationListener.BLOCK_NAVIGATION){
                    return;
                }
                ArrayList<String> users = new ArrayList<>();
                // The current members' usernames are passed as selectingUsers, so the search
                // screen starts with them chosen. The list stays empty if the members have not
                // loaded yet.
                if(adapter != null && adapter.members != null){
                    for(Member member : adapter.members){
                        users.add(member.author.username);
                    }
                }

                Intent intentSearch = new Intent(this, SearchActivity.class).setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intentSearch.putExtra("resetNavigation", true);
                intentSearch.putExtra("selectingUsers", users);
                startActivityForResult(intentSearch, ADD_CONVERSATION_USERS_REQUEST_CODE);
            });
        }else{
            nameInput.setInputType(InputType.TYPE_NULL);
            nameInput.setEnabled(false);
            newConversationButton.setVisibility(View.GONE);
            profileImageChange.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The notification hook is static and shared, so it is cleared on pause so that a
        // background screen does not react to pushes.
        DashboardActivity.newNotificationAction = null;
    }

    @Override
    protected void onResume (){
        super.onResume();
        DashboardActivity.newNotificationAction = (RemoteMessage message) -> {
            Map<String, String> data = message.getData();
            // A push carrying "reload" sets SHALL_CLOSE and leaves this screen. On resume,
            // ConversationsActivity sees the flag and reloads its whole list.
            if(data.containsKey("reload")){
                ConversationActivity.SHALL_CLOSE = true;
                onBackPressed();
            }
        };
    }

    /**
     * Sends the new title and waits up to 5 seconds for the response. A response with a false
     * status is turned into a TimeoutException with the message "Internet error". The catch then
     * tells the error dialog whether that was the cause, and the dialog's retry button calls this
     * method again.
     */
    public void saveConversationTitle(View v){
        try{
            EditText nameTextInput = findViewById(R.id.settings_name);
            String name = nameTextInput.getText().toString();
            ApiTask conversationSave = new ApiTask(this, ApiTaskMethod.SAVE_CONVERSATION, null, new HashMap<String, String>(){{
                put("id", conversation.id);
                put("title", name);
            }});
            toggleGif(true);
            // The field is disabled and the save button hidden before waiting, so the same title
            // cannot be sent twice.
            nameTextInput.setEnabled(false);
            findViewById(R.id.settings_button_save).setVisibility(View.GONE);

            ApiResponse response = conversationSave.get(5, TimeUnit.SECONDS);
            if(!response.status){
                throw new TimeoutException("Internet error");
            }
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(nameTextInput.getWindowToken(), 0);
            TextView title = findViewById(R.id.title_settings);
            title.setText(name);
            // The new title is copied to the list screen's pending patch so its row shows the new
            // title without reloading.
            if(ConversationsActivity.updateConversation != null){
                ConversationsActivity.updateConversation.title = name;
            }
            nameTextInput.setEnabled(true);
            toggleGif(false);
        }catch(ExecutionException | InterruptedException | TimeoutException e){
            toggleGif(false);
            showInternetErrorDialog((di, which) -> {
                saveConversationTitle(v);
            }, "Internet error".equals(e.getMessage()));
            errorReport(e);
        }
    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);

        // Each request code is only acted on with RESULT_OK and a non-null intent, so a cancelled
        // picker does nothing.
        if(requestCode == CONVERSATION_IMAGE_CHANGE_REQUEST_CODE && resultCode == RESULT_OK && data != null){
            updateConversationImage(data);
        }
        if(requestCode == ADD_CONVERSATION_USERS_REQUEST_CODE && resultCode == RESULT_OK && data != null){
            addUsers(data);
        }
    }
    /**
     * Decodes the picked image, scales it to a height of 512 keeping the aspect ratio, and uploads
     * it as the "image" file of a SAVE_CONVERSATION request. Read or decode failures are only
     * printed.
     */
    private void updateConversationImage(Intent data){
        Uri selectedImage = data.getData();
        if(selectedImage == null){
            return;
        }
        try{
            InputStream inputStream = getContentResolver().openInputStream(selectedImage);
            Bitmap imageBitmap = BitmapFactory.decodeStream(inputStream);
            inputStream.close();
            // BitmapFactory returns null for data it cannot decode, which is turned into an
            // IOException here.
            if(imageBitmap == null){
                throw new IOException("Invalid file (could not read)");
            }
            final int resultImageHeight = 512;

            // The ratio scales both axes, e.g. a 2048x1536 image gives 512/1536 ≈ 0.333 and about
            // 683x512. A 256-pixel-tall image gets 2.0 and is enlarged.
            float ratio =  (float) resultImageHeight / (float) imageBitmap.getHeight();
            Matrix matrix = new Matrix();
            matrix.postScale(ratio, ratio);
            Bitmap resultImage = Bitmap.createBitmap(imageBitmap, 0, 0, imageBitmap.getWidth(), imageBitmap.getHeight(), matrix, false);

            byte[] bytes = MultipartUtility.readToBytes(resultImage);
            // An empty encoding is dropped without a request or any message.
            if(bytes.length == 0){
                return;
            }

            Consumer<ApiResponse> consumer = (ApiResponse res) -> {
                runOnUiThread(() -> {
                    // The displayed image is only reloaded when the response has an "image" key
                    // and the list screen's patch object exists. Otherwise the new name is not
                    // kept anywhere here.
                    if(res.data.containsKey("image") && ConversationsActivity.updateConversation != null){
                        ConversationsActivity.updateConversation.image = (String) res.data.get("image");
                        ImageView imageView = findViewById(R.id.settings_profile_image);
                        loadImage(imageView, "messages/" + conversation.id, res.data.get("image") + ".png");
                    }
                });
            };

            new ApiTask(this, ApiTaskMethod.SAVE_CONVERSATION, consumer, new HashMap<String, String>(){{
                put("id", conversation.id);
            }}, new HashMap<String, ApiFile>(){{
                put("image", new ApiFile("image", bytes));
            }});
        }catch(IOException e){
            e.printStackTrace();
            return;
        }
    }

    /**
     * Sends the full chosen user list as a JSON array under recipientList, with the conversation
     * id. On success the member list is requested again through initTask.
     */
    private void addUsers(Intent data){
        ArrayList<String> users = data.getStringArrayListExtra("users");
        Consumer<ApiResponse> consumer = (ApiResponse res) -> {
            runOnUiThread(() -> {
                if(!res.status){
                    // The retry clicks the add-member button, which reopens the search screen
                    // rather than resending the same list.
                    showInternetErrorDialog((DialogInterface dialog, int which) -> {
                        findViewById(R.id.new_conversation_button).callOnClick();
                    });
                    toggleGif(false);
                    return;
                }
                initTask();
            });
        };
        toggleGif(true);

        new ApiTask(this, ApiTaskMethod.CHANGE_CONVERSATION, consumer, new HashMap<String, String>(){{
            put("id", conversation.id);
            put("recipientList", new Gson().toJson(users));
        }});
    }

    @Override
    protected void addItemsToAdapter(ApiResponse response) {
        // A null response clears the members. A response without "users" leaves the list
        // untouched. Otherwise each map is appended as a Member, and existing rows are not removed
        // first.
        if(response == null){
            adapter.members.clear();
            adapter.notifyDataSetChanged();
            return;
        }
        if( !response.data.containsKey("users") ){
            return;
        }
        List<Map> users = (List) response.data.get("users");
        for(Map member : users){
            adapter.members.add(new Member(member));
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    protected InitTaskSetup getInitTaskSetup() {
        HashMap<String, String> data = new HashMap<String, String>(){{
            put("id", conversation.id);
        }};
        // The third argument is a per-conversation key string, e.g. id 17 gives
        // "CONVERSATION_17_MEMBERS".
        return new InitTaskSetup(data, ApiTaskMethod.GET_CONVERSATION_USERS, "CONVERSATION_" + conversation.id + "_MEMBERS");
    }

    @Override
    protected View getListView() {
        return findViewById(R.id.member_list);
    }

    @Override
    public void toggleGif(boolean show) {
        super.toggleGif(show);
        findViewById(R.id.settings_name).setEnabled(!show);
        findViewById(R.id.settings_add_profile_image).setEnabled(!show);
        findViewById(R.id.new_conversation_button).setEnabled(!show);
    }
}

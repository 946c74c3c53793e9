package cz.zenrarex.justtalk.Activity;

import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;

import cz.zenrarex.justtalk.Adapter.CommentListAdapter;
import cz.zenrarex.justtalk.Adapter.SearchAdapter;
import cz.zenrarex.justtalk.Api.ApiResponse;
import cz.zenrarex.justtalk.Api.ApiTask;
import cz.zenrarex.justtalk.Api.ApiTaskMethod;
import cz.zenrarex.justtalk.Api.Entity.Comment;
import cz.zenrarex.justtalk.Api.Entity.Voice;
import cz.zenrarex.justtalk.Listener.PosterImageListener;
import cz.zenrarex.justtalk.Listener.SwipeLeftListener;
import cz.zenrarex.justtalk.R;
import cz.zenrarex.justtalk.Task.InitTaskSetup;
import cz.zenrarex.justtalk.Utils.UiUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

/**
 * CommentActivity displays {@link ArrayList} of {@link Comment} to user.
 * It allows user to write another comment to voice.
 */
public class CommentActivity extends Activity {

    /**
     * {@link CommentListAdapter} providing views for {@link Comment} items.
     */
    private CommentListAdapter adapter;

    /**
     * {@link SearchAdapter} offering users to mention, null when no mention is being written.
     */
    private SearchAdapter mentionAdapter = null;

    /**
     * {@link Voice} which comments it shows.
     */
    private Voice voice;

    /**
     * {@link Comment} that someone is replying to.
     */
    public Comment commenting = null;

    /**
     * {@link Consumer} takes care of UI changes when replying to comment.
     */
    public Consumer<Integer> editTextHintResourceChanger;

    /**
     * {@link Consumer} takes care of UI changes when replying to comment.
     */
    public Consumer<Boolean> posterLayoutBackColorChanger = null;

    /**
     * Initializes UI components.
     *
     * @param savedInstanceState {@link Bundle} with saved behavioral data.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // The layout is set before super.onCreate, so its views already exist during the base
        // class setup.
        setContentView(R.layout.activity_comments);

        super.onCreate(savedInstanceState);
        // Gets only one voice from the intent.
        voice = new Voice(new Gson().fromJson(getIntent().getStringExtra("voiceJson"), Map.class));

        loadUI();

        // Loads TextViews.
        final RecyclerView mRecyclerView = findViewById(R.id.comment_list);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter starts empty and is filled by addItemsToAdapter.
        mRecyclerView.setAdapter(adapter = new CommentListAdapter(voice, new ArrayList<>(), this));
        // A left swipe on a comment is handled like a long press on it.
        mRecyclerView.setOnTouchListener(new SwipeLeftListener(mRecyclerView, (v, position, isLeftSwipe) -> adapter.onCommentLongPressed(v, position), false));
        // Initializes swipe down listener.
        final SwipeRefreshLayout layout = findViewById(R.id.refresh_comment_list);
        layout.setOnRefreshListener(() -> {
            toggleGif(true);
            initTask();
            // The refresh spinner stops immediately, and the gif shows progress instead.
            layout.setRefreshing(false);
        });

        toggleGif(true);
        initTask();
    }

    /**
     * Loads profile image, author nick name, voice time a length.
     * Sets click listener on comment text.
     * And initiates functionality of {@link #editTextHintResourceChanger}.
     */
    private void loadUI() {
        ImageView profileImage = findViewById(R.id.poster_image);
        // Sets poster profile image.
        setProfileImage(profileImage, voice.author.getProfileImage());
        profileImage.setOnClickListener(new PosterImageListener(this, voice.author));
        ((TextView) findViewById(R.id.poster_name)).setText(voice.author.username);
        ((TextView) findViewById(R.id.poster_time)).setText(DateUtils.formatElapsedTime(voice.length));

        UiUtils.applyMentionAnchors(findViewById(R.id.item_name), voice.name);
        final ImageView cProfImage = findViewById(R.id.profile_image);
        setProfileImage(cProfImage, MainActivity.user.getProfileImage());
        final EditText commentEdit = findViewById(R.id.edit_comment);
        commentEdit.setOnClickListener(v -> {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(v, 0);
            }
        });
        addMentionListener(commentEdit);

        // Stored so that other code can change the input hint when a reply starts.
        editTextHintResourceChanger = commentEdit::setHint;
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)findViewById(R.id.record_label).getLayoutParams();
        params.topMargin = 0;

        // Android 11 and above use the decor-fitting call, while older versions clear the no-limits
        // flag; both keep content out from under the system bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
            getWindow().setDecorFitsSystemWindows(true);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
    }

    /**
     * Sends comment on new line and shows list of users to mention after "@".
     *
     * @param commentEdit {@link EditText} with comment input.
     */
    private void addMentionListener(final EditText commentEdit) {
        commentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                final RecyclerView mentionList = findViewById(R.id.mention_list);
                final SwipeRefreshLayout commentList = findViewById(R.id.refresh_comment_list);
                final String text = s.toString();
                // Enter submits the comment and line breaks are stripped, e.g. "hi\n" sends "hi".
                // Sending is posted, so it runs after the field is cleared; the captured text is
                // not affected, and clearing the field re-runs this watcher with empty text, which
                // does nothing.
                if (text.contains("\n")) {
                    // Sends the comment.
                    mentionList.setVisibility(View.GONE);
                    commentList.setVisibility(View.VISIBLE);
                    mentionAdapter = null;
                    commentEdit.post(() -> onSendCommentClicked(text.replace("\n", "")));
                    commentEdit.setText("");
                } else if (text.matches(".* @([^ ]*)$") || text.matches("^@([^ ]*)$")) {
                    String searchString = (text.matches(".* @([^ ]*)$")) ?
                            text.replaceFirst(".* @([^ ]*)$", "$1"):
                            text.replaceFirst("^@([^ ]*)$", "$1");

                    // An open mention list is reused, and only its query changes.
                    if (mentionAdapter != null) {
                        mentionAdapter.startSearch(searchString);
                    } else {
                        commentList.setVisibility(View.GONE);

                        mentionList.setHasFixedSize(true);
                        mentionList.setLayoutManager(new LinearLayoutManager(CommentActivity.this));
                        mentionList.setVisibility(View.VISIBLE);

                        // The trailing "@word" is replaced with the chosen nick, e.g. "hi @jo"
                        // with "john" becomes "hi @john". setText re-runs the watcher while the
                        // adapter is still set, so it only restarts a search; the list is hidden
                        // and the adapter dropped afterwards.
                        Consumer<String> onSelectMention = nick -> {
                            // A selection that arrives after the activity is destroyed is ignored.
                            if (isDestroyed()) {
                                return;
                            }
                            String newText = text.replaceFirst("(.*)@[^ ]*$", "$1@" + nick);
                            commentEdit.setText(newText);
                            commentEdit.setSelection(newText.length());
                            mentionList.setVisibility(View.GONE);
                            commentList.setVisibility(View.VISIBLE);
                            mentionAdapter = null;
                        };

                        mentionList.setAdapter(mentionAdapter = new SearchAdapter(CommentActivity.this, onSelectMention));
                        // The first "@" searches with an empty query.
                        mentionAdapter.startSearch("");
                    }
                } else if (mentionAdapter != null) {
                    mentionList.setVisibility(View.GONE);
                    commentList.setVisibility(View.VISIBLE);
                    mentionAdapter = null;
                }
            }
        });
    }

    /**
     * Overrides back press to finish signing to comment section.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * Appends fresh comments to the comments list.
     * If response is null or there are not comments in it, it returns.
     *
     * @param response {@link ApiResponse} made by {@link ApiTask}.
     */
    @Override
    protected void addItemsToAdapter(ApiResponse response) {
        // A null response empties the list.
        if (response == null) {
            adapter.comments.clear();
            adapter.notifyDataSetChanged();
            return;
        }
        // Without a "comments" key, the current items are kept, and an error is flagged only when
        // the list is empty.
        if (!response.data.containsKey("comments")) {
            adapter.error = adapter.comments.size() == 0;
            return;
        }

        // New comments are appended to what the adapter already holds.
        for (Map<String, Object> data : (List<Map<String, Object>>)response.data.get("comments")) {
            adapter.comments.add(new Comment(data));
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Sets focus on comment input to show keyboard.
     *
     * @param response {@link ApiResponse} which is ignored.
     */
    @Override
    protected void initAfterFirstResponse(ApiResponse response) {
        findViewById(R.id.edit_comment).requestFocus();
    }

    /**
     * Gets setup of task fetching comments of the shown {@link Voice}.
     */
    @Override
    protected InitTaskSetup getInitTaskSetup() {
        return new InitTaskSetup(new HashMap<String, String>() {{
            put("code", voice.code);
        }}, ApiTaskMethod.GET_COMMENTS, "");
    }

    /**
     * Captures clicks on comment send button.
     *
     * @param text String of text inserted in user comment.
     */
    private void onSendCommentClicked(String text) {
        if (text.isEmpty()) {
            return;
        }

        final Comment comment = new Comment(new HashMap<String, Object>() {{
            put("author", MainActivity.user);
            put("voice", CommentActivity.this.voice);
            put("text", text);
            // Whole seconds stored as a double, e.g. 12345678 ms becomes 12345.0; the integer
            // division drops the milliseconds.
            put("datetime", (double) (System.currentTimeMillis() / 1000L));
        }});

        if (commenting != null) {
            // A reply gets a datetime one second before the comment it answers.
            comment.datetime = commenting.datetime - 1;
            comment.reaction = commenting;
        }

        sendComment(comment);
    }

    /**
     * Sends comment to API.
     * If that fails, user is able to try again.
     *
     * @param comment {@link Comment} object with all comment's data.
     */
    private void sendComment(final Comment comment) {
        try {
            // Waits at most 5 seconds and blocks the calling thread meanwhile.
            ApiResponse response = new ApiTask(this, ApiTaskMethod.WRITE_COMMENT_TO_VOICE, null,
                    new HashMap<String, String>() {{
                        put("code", voice.code);
                        put("text", comment.text);
                        // An empty string is sent when the comment is not a reply.
                        put("reaction", (commenting != null ? commenting.id : ""));
                    }}).get(5, TimeUnit.SECONDS);
            if (response.status) {
                comment.id = (String) response.data.get("id");
                comment.text = (String) response.data.get("text");
                // A reply is inserted at the position of the comment it answers; otherwise the
                // comment is appended at the end.
                adapter.addComment(comment, (commenting != null) ? commenting.position : adapter.comments.size());

                EditText commentEdit = findViewById(R.id.edit_comment);
                commentEdit.setText("");
                commentEdit.setHint(R.string.write_comment_hint);
                findViewById(R.id.comments_delete).setVisibility(View.GONE);
                commenting = null;
                if (posterLayoutBackColorChanger != null) {
                    posterLayoutBackColorChanger.accept(true);
                    posterLayoutBackColorChanger = null;
                }
            } else {
                // A non-success status becomes a marked TimeoutException, so it reaches the same
                // retry dialog, and the flag below tells it apart from real timeouts. A retry
                // resends the same comment object.
                throw new TimeoutException("Internet error");
            }
        } catch (TimeoutException | InterruptedException | ExecutionException ex) {
            showInternetErrorDialog((dialog, which) -> sendComment(comment), "Internet error".equals(ex.getMessage()));
            errorReport(ex);
        }
    }

    /**
     * Gets {@link View} according to mentioning it.
     *
     * @return Mention list while mentioning, comment list otherwise.
     */
    @Override
    protected View getListView() {
        // A non-null mention adapter means the mention list is the one shown.
        return findViewById(mentionAdapter == null ? R.id.comment_list : R.id.mention_list);
    }

    /**
     * Gets error {@link TextView} with error message.
     *
     * @return {@link TextView} View with error message.
     */
    @Override
    protected TextView getErrorView() {
        return super.getErrorView();
    }
}

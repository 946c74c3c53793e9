package cz.zenrarex.justtalk.Adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.ArraySet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import cz.zenrarex.justtalk.Activity.ActivityNavigation;
import cz.zenrarex.justtalk.Activity.ConversationActivity;
import cz.zenrarex.justtalk.Activity.ConversationSettingsActivity;
import cz.zenrarex.justtalk.Activity.DashboardActivity;
import cz.zenrarex.justtalk.Activity.DetailListActivity;
import cz.zenrarex.justtalk.Activity.MainActivity;
import cz.zenrarex.justtalk.Activity.SettingsActivity;
import cz.zenrarex.justtalk.Api.ApiResponse;
import cz.zenrarex.justtalk.Api.ApiTask;
import cz.zenrarex.justtalk.Api.ApiTaskMethod;
import cz.zenrarex.justtalk.Api.Entity.Member;
import cz.zenrarex.justtalk.Api.Entity.User;
import cz.zenrarex.justtalk.Listener.PosterImageListener;
import cz.zenrarex.justtalk.R;
import cz.zenrarex.justtalk.Utils.EncryptionUtility;
import cz.zenrarex.justtalk.Utils.UserUtility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

/**
 * DetailListAdapter class represents the adapter for the detail list of users or members.
 */
public class DetailListAdapter extends Adapter<DetailListAdapter.ViewHolder> {

    /**
     * The list of users to display in the detail list.
     */
    public List<User> users = Collections.emptyList();

    /**
     * The list of members to display in the detail list.
     */
    public List<Member> members = Collections.emptyList();

    /**
     * Indicates whether the adapter is for logout purposes.
     */
    private final boolean logout;

    /**
     * Indicates whether the adapter is for a conversation.
     */
    private final boolean conversation;

    /**
     * Constructor for the DetailListAdapter class when used for a conversation.
     * @param conversationSettingsActivity The ConversationSettingsActivity that hosts the adapter.
     * @param members The list of members to display in the detail list.
     */
    public DetailListAdapter(ConversationSettingsActivity conversationSettingsActivity, List<Member> members) {
        super(conversationSettingsActivity, false);
        this.members = members;
        logout = false;
        conversation = true;
    }

    /**
     * Constructor for the DetailListAdapter class when used for a user list.
     * @param detailListActivity The DetailListActivity that hosts the adapter.
     * @param users The list of users to display in the detail list.
     */
    public DetailListAdapter(DetailListActivity detailListActivity, List<User> users) {
        super(detailListActivity, false);
        this.users = users;
        conversation = false;
        logout = false;
    }

    /**
     * Constructor for the DetailListAdapter class when used for logout purposes.
     * @param settingsActivity The SettingsActivity that hosts the adapter.
     */
    public DetailListAdapter(SettingsActivity settingsActivity) {
        super(settingsActivity, false);
        // The current user is always the first row. The anonymous ArrayList makes the list
        // mutable, so cached accounts can be appended below it.
        users = new ArrayList<User>() {
            {
                add(MainActivity.user);
            }
        };
        logout = true;
        conversation = false;
        SharedPreferences preferences = settingsActivity.getSharedPreferences(UserUtility.getPreferencesKey(), Context.MODE_PRIVATE);
        // Each entry in "userCache" is one User stored as JSON. With no cache stored, the list
        // holds only the current user.
        Set<String> userCache = preferences.getStringSet("userCache", new ArraySet<>());
        for (String data : userCache) {
            User user = new Gson().fromJson(data, User.class);
            // Cached accounts are matched by username, so the current user appears once, at the
            // top, and never again from the cache.
            if (user.username.equals(MainActivity.user.username))
                continue;
            users.add(user);
        }
    }

    /**
     * Overrides the onCreateViewHolder() method of the parent Adapter class.
     * @param parent The parent ViewGroup that the ViewHolder will be attached to.
     * @param viewType The view type of the new View.
     * @return A new instance of ViewHolder that holds a View for the item.
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // When the base adapter's error flag is set, the row becomes an error text instead of a
        // user row. It reads no_content when online and error_internet when offline.
        View view = error ? activity.getFatalErrorTextView(parent, activity.isConnected() ? R.string.no_content : R.string.error_internet) : LayoutInflater.from(activity).inflate(R.layout.item_search, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        // Holders are not returned to the pool. update() only ever switches things on (a visible
        // button, the red stop-following style, the star, half opacity), so a reused view would
        // carry one row's state into another.
        viewHolder.setIsRecyclable(false);
        return viewHolder;
    }

    /**
     * Overrides the updatePosition() method of the Adapter class.
     * It updates the ViewHolder at the given position with the corresponding data.
     * @param holder The ViewHolder to update.
     * @param position The position of the item in the dataset.
     */
    @Override
    protected void updatePosition(ViewHolder holder, int position) {
        // The mode chosen in the constructor picks the list. getRealItemCount must read the same
        // list, or positions run past its end.
        if (conversation)
            holder.update(members.get(position), position);
        else
            holder.update(users.get(position), position);
    }

    /**
     * Overrides the getRealItemCount() method of the Adapter class.
     * It returns the number of items in the dataset.
     * @return The number of items in the dataset.
     */
    @Override
    protected int getRealItemCount() {
        return conversation ? members.size() : users.size();
    }

    /**
     * DetailListAdapter's inner ViewHolder class.
     * It represents the view holder for each item in the detail list.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        private final View searchView;

        private final ImageView searchProfile;

        private final ImageView searchProfileStar;

        private final TextView searchUsername;

        private final TextView searchName;

        private final TextView searchDescription;

        private final ImageView conversationButton;

        private final Button followButton;

        /**
         * Constructor for the ViewHolder class.
         * @param view The View object representing the item view.
         */
        ViewHolder(View view) {
            super(view);
            searchView = view;
            searchProfile = view.findViewById(R.id.search_profile);
            searchProfileStar = view.findViewById(R.id.search_profile_star);
            searchUsername = view.findViewById(R.id.search_username);
            searchName = view.findViewById(R.id.search_name);
            searchDescription = view.findViewById(R.id.search_description);
            conversationButton = view.findViewById(R.id.conversation_remove_button);
            followButton = view.findViewById(R.id.follow_button);
        }

        /**
         * Updates the ViewHolder with the corresponding data for a user.
         * @param user The User object representing the user in the list.
         * @param position The position of the item in the dataset.
         */
        void update(User user, int position) {
            updateCommon(user);

            // On the account screen every row gets a log-out or switch button, never a follow
            // button.
            if (logout) {
                logoutButton(user);
                return;
            }

            // The current user's own row gets no follow button.
            if (user.equals(MainActivity.user))
                return;

            followButton.setVisibility(View.VISIBLE);

            // The button is restyled only when the user is already watched. Otherwise the layout's
            // default label stays.
            if (DashboardActivity.watching.contains(user.username)) {
                followButton.setText(R.string.stop_following);
                followButton.setBackgroundResource(R.drawable.button_shape_longer_red);
            }

            // The follower count and the watching set change locally right after the toggle
            // request, without waiting for its result. contains() is read before either change, so
            // it reflects the state before the click.
            followButton.setOnClickListener(view -> {
                // Flags ActivityNavigation to reload.
                ActivityNavigation.shallReload = true;
                user.toggleWatching(activity);
                if (DashboardActivity.watching.contains(user.username)) {
                    user.followers--;
                    DashboardActivity.watching.remove(user.username);
                } else {
                    user.followers++;
                    DashboardActivity.watching.add(user.username);
                }
                // The position was captured at bind time. notifyDataSetChanged rebinds every row,
                // so the button follows the updated watching set.
                users.set(position, user);
                notifyDataSetChanged();
            });
        }

        /**
         * Updates the ViewHolder with the corresponding data for a member.
         * @param member The Member object representing the member in the list.
         * @param position The position of the item in the dataset.
         */
        void update(Member member, int position) {
            updateCommon(member.author);
            // This cast holds because members are only supplied by the
            // ConversationSettingsActivity constructor.
            ConversationSettingsActivity activity = (ConversationSettingsActivity) DetailListAdapter.this.activity;

            // Pending join requests are drawn at half opacity.
            if (member.request)
                searchView.setAlpha(0.5f);

            if (member.author.equals(activity.conversation.creator)) {
                searchProfileStar.setVisibility(View.VISIBLE);
                searchUsername.setText(activity.getString(R.string.group_creator, member.author.username));
            }

            // This must run after the creator label, because it wraps the text already set. The
            // creator's own row then shows both labels.
            if (member.author.equals(MainActivity.user))
                searchUsername.setText(activity.getString(R.string.group_you, searchUsername.getText()));

            // The group creator may remove anyone. Other members see the remove button only on
            // their own row.
            if (!MainActivity.user.equals(activity.conversation.creator) && !MainActivity.user.equals(member.author))
                return;

            conversationButton.setVisibility(View.VISIBLE);

            conversationButton.setOnClickListener(view -> {
                // The button is visible to the creator only on their own row, so "creator" here
                // also means "yourself".
                boolean creator = member.author.equals(activity.conversation.creator);
                boolean yourself = member.author.equals(MainActivity.user);
                // showRandom is true when at least one accepted member other than the current user
                // remains. It picks the message for a creator leaving a group that still has
                // members, instead of the delete message.
                boolean showRandom = false;
                for (Member checkMember : members) {
                    if (!checkMember.request && !checkMember.author.equals(MainActivity.user)) {
                        showRandom = true;
                        break;
                    }
                }
                new AlertDialog.Builder(activity)
                        .setTitle(activity.getString(R.string.group_remove_user, member.author.username))
                        .setMessage(creator && showRandom ? R.string.group_remove_yourself_random : creator ? R.string.group_remove_yourself_delete : yourself ? R.string.group_remove_yourself_rejoin : R.string.group_remove_user_msg)
                        .setNegativeButton(R.string.cancel_button, null)
                        .setPositiveButton(R.string.yes, (dialog, i) -> {
                            // The response is handled on the UI thread, and the loading animation
                            // is hidden before anything else happens.
                            Consumer<ApiResponse> onResponse = (response) -> activity.runOnUiThread(() -> {
                                activity.toggleGif(false);
                                if (!response.status) {
                                    // Retry re-clicks the button, which opens the confirmation
                                    // dialog again.
                                    activity.showInternetErrorDialog((dialog2, which) -> conversationButton.callOnClick());
                                    return;
                                }
                                // Leaving the group flags ConversationActivity to close and backs
                                // out of the settings screen, so the local list is not touched.
                                if (yourself) {
                                    ConversationActivity.SHALL_CLOSE = true;
                                    activity.onBackPressed();
                                    return;
                                }
                                // The member itself: an earlier removal may have moved it.
                                members.remove(member);
                                notifyDataSetChanged();
                            });
                            activity.toggleGif(true);
                            // "other" is sent only when removing someone else. Without it the
                            // request applies to the current user.
                            new ApiTask(activity, ApiTaskMethod.TOGGLE_CONVERSATION, onResponse, new HashMap<String, String>() {
                                {
                                    put("id", activity.conversation.id);
                                    if (!yourself)
                                        put("other", member.author.username);
                                }
                            });
                        }).show();
            });
        }

        /**
         * Sets up the logout button based on the user data.
         * If the user is the current user, it sets the button to "Log Out" and logs out the user when clicked.
         * If the user is not the current user, it sets the button to "Account Switch" and switches the user account when clicked.
         * @param user The User object representing the user.
         */
        private void logoutButton(User user) {
            followButton.setVisibility(View.VISIBLE);
            if (user.equals(MainActivity.user)) {
                followButton.setText(R.string.log_out);
                followButton.setBackgroundResource(R.drawable.button_shape_longer_red);
                // Every cached entry with the same loginSecret is dropped. commit() writes
                // synchronously, so the cache is saved before logOut runs.
                followButton.setOnClickListener(view -> {
                    SharedPreferences preferences = DetailListAdapter.this.activity.getSharedPreferences(UserUtility.getPreferencesKey(), Context.MODE_PRIVATE);
                    // A copy: the set preferences return must not change, and one stored back equal
                    // to it would not be written.
                    Set<String> userCache = new HashSet<>(preferences.getStringSet("userCache", new ArraySet<>()));
                    for (Iterator<String> iterator = userCache.iterator(); iterator.hasNext(); ) {
                        String data = iterator.next();
                        User checkUser = new Gson().fromJson(data, User.class);
                        if (user.loginSecret.equals(checkUser.loginSecret)) {
                            iterator.remove();
                        }
                    }
                    preferences.edit().putStringSet("userCache", userCache).commit();
                    DetailListAdapter.this.activity.logOut();
                });
                return;
            }

            // Switching logs out first and then writes the chosen account's stored credentials
            // into preferences with a synchronous commit().
            followButton.setText(R.string.account_switch);
            followButton.setOnClickListener(view -> DetailListAdapter.this.activity.logOut(consumer -> DetailListAdapter.this.activity.getSharedPreferences(UserUtility.getPreferencesKey(), Context.MODE_PRIVATE).edit()
                    .putString("username", user.username)
                    .putString("publicKey", EncryptionUtility.parsePublicKeyToString(DetailListAdapter.this.activity, user.getPublicKey()))
                    .putString("loginSecret", user.loginSecret)
                    .putString("privateKey", user.privateKey).commit()
            ));
        }

        /**
         * Updates the common UI elements for both user and member items in the detail list.
         * Sets the profile image, username, name, and description of the user.
         * @param user The User object representing the user.
         */
        private void updateCommon(User user) {
            DetailListAdapter.this.activity.setProfileImage(searchProfile, user.getProfileImage());
            searchProfile.setOnClickListener(new PosterImageListener(activity, user));
            searchUsername.setText(user.username);
            // The name is shown in parentheses, e.g. "(Jan)", only when present. Otherwise the
            // field keeps its layout visibility.
            if (user.name != null) {
                searchName.setText("(" + user.name + ")");
                searchName.setVisibility(View.VISIBLE);
            }
            searchDescription.setText(user.getDescription());
        }
    }

}

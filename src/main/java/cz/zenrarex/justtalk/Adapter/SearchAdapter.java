/*
 * Backs a search list of users or voice tags. startSearch either asks the API through ApiTask or
 * filters the current entities locally, endSearch rebuilds the list from a reply, and the base
 * adapter then binds each entity through ViewHolder.update. The hosting activity decides how rows
 * behave: in SearchActivity's selectingUsers mode they toggle selectedUsers, in TagActivity they
 * toggle selectedTags, and otherwise a click goes to the optional consumer or to
 * PosterImageListener. lastQuery is shared between startSearch and the asynchronous reply, so a
 * late reply can be matched against what is typed now. The error flag set by the search methods
 * decides whether views are inflated as items or as one error message.
 */
package cz.zenrarex.justtalk.Adapter;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cz.zenrarex.justtalk.Activity.Activity;
import cz.zenrarex.justtalk.Activity.MainActivity;
import cz.zenrarex.justtalk.Activity.SearchActivity;
import cz.zenrarex.justtalk.Activity.TagActivity;
import cz.zenrarex.justtalk.Api.ApiCommunicator;
import cz.zenrarex.justtalk.Api.ApiResponse;
import cz.zenrarex.justtalk.Api.ApiTask;
import cz.zenrarex.justtalk.Api.ApiTaskMethod;
import cz.zenrarex.justtalk.Api.Entity.ISearchable;
import cz.zenrarex.justtalk.Api.Entity.User;
import cz.zenrarex.justtalk.Api.Entity.VoiceTag;
import cz.zenrarex.justtalk.Listener.PosterImageListener;
import cz.zenrarex.justtalk.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

public class SearchAdapter extends Adapter<SearchAdapter.ViewHolder> {
    /**
     * Reassigned by smartSearch to a new filtered list, so outside code holding the old reference
     * will not see later results.
     */
    public List<ISearchable> entities = new ArrayList<>();
    /**
     * Set to 1 by every startSearch; endSearch keeps existing entities only when this is past 1.
     */
    private int lastPage = 1;
    /**
     * Starts empty, so the first startSearch always goes to the API.
     */
    private String lastQuery = "";
    /**
     * When null, a row click opens the user through PosterImageListener and the loading gif is
     * toggled; when set, a click passes the username here instead.
     */
    private Consumer<String> consumer = null;
    /**
     * Chooses both the request and the row layout: GET_USERS sends "username" and inflates
     * item_search, any other method sends "tag" and inflates item_tag.
     */
    private ApiTaskMethod method = ApiTaskMethod.GET_USERS;

    class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView searchProfile;
        private TextView searchUsername;
        private TextView searchName, searchDescription;
        private View posterLayout;
        private TextView voiceTag;

        /**
         * The layout kind is detected by the presence of R.id.voice_tag. An error text view has
         * neither kind of child, so its user fields stay null, which is harmless because
         * updatePosition returns before binding while error is set.
         */
        ViewHolder(View posterLayout) {
            super(posterLayout);

            if (posterLayout.findViewById(R.id.voice_tag) != null) {
                this.voiceTag = posterLayout.findViewById(R.id.voice_tag);
            } else {
                this.posterLayout = posterLayout;
                this.searchUsername = posterLayout.findViewById(R.id.search_username);
                this.searchName = posterLayout.findViewById(R.id.search_name);
                this.searchDescription = posterLayout.findViewById(R.id.search_description);
                this.searchProfile = posterLayout.findViewById(R.id.search_profile);
            }
        }

        /**
         * Tags are bound by the VoiceTag overload; any entity that is neither a tag nor a User is
         * left unbound.
         */
        void update(ISearchable entity) {
            if (entity instanceof VoiceTag) {
                this.update((VoiceTag) entity);
                return;
            } else if (!(entity instanceof User)) return;

            User user = (User) entity;
            this.searchUsername.setText(user.username);

            // The name row is only ever made visible here, never hidden; that relies on holders
            // not being recycled.
            if (user.name != null) {
                this.searchName.setVisibility(View.VISIBLE);
                this.searchName.setText("(" + user.name + ")");
            }

            this.searchDescription.setText(user.getDescription());
            activity.setProfileImage(this.searchProfile, user.getProfileImage());

            View.OnClickListener defaultListener = new PosterImageListener(activity, user);

            View.OnClickListener listener = (v) -> {
                if (SearchAdapter.this.consumer != null) consumer.accept(user.username);
            };

            // In selection mode the profile image keeps the default action while the rest of the
            // row toggles selection.
            if (activity instanceof SearchActivity && ((SearchActivity) activity).selectingUsers) {
                final SearchActivity sActivity = (SearchActivity) activity;

                if (sActivity.selectedUsers.contains(user)) {
                    posterLayout.setBackgroundColor(Color.rgb(95, 204, 242));
                    posterLayout.findViewById(R.id.conversation_select_button).setVisibility(View.VISIBLE);
                }

                this.searchProfile.setOnClickListener(defaultListener);

                posterLayout.setOnClickListener((v) -> {
                    // Selected plus initial users are capped at 10. With 3 initial and 7 selected,
                    // an unselected user is refused and the search field shows an error for 2500
                    // ms, while deselecting any of the 7 still works.
                    if (sActivity.selectedUsers.size() + sActivity.initialUsers.size() >= 10 && !sActivity.selectedUsers.contains(user)) {
                        EditText field = sActivity.findViewById(R.id.search_field);

                        field.setError(SearchAdapter.this.activity.getString(R.string.error_too_many_users));
                        field.requestFocus();

                        new Handler().postDelayed(() -> {
                            if (field != null) field.setError(null);
                        }, 2500);

                        return;
                    }

                    if (sActivity.selectedUsers.contains(user)) {
                        sActivity.selectedUsers.remove(user);
                    } else {
                        sActivity.selectedUsers.add(user);
                    }

                    // Highlight and check button are recomputed from the set after the toggle, and
                    // the add button is shown only while at least one user is selected.
                    v.setBackgroundColor(sActivity.selectedUsers.contains(user) ? Color.rgb(95, 204, 242) : 0);
                    v.findViewById(R.id.conversation_select_button).setVisibility(sActivity.selectedUsers.contains(user) ? View.VISIBLE : View.GONE);
                    sActivity.findViewById(R.id.add_button).setVisibility(sActivity.selectedUsers.size() > 0 ? View.VISIBLE : View.GONE);
                });
            } else {
                posterLayout.setOnClickListener(SearchAdapter.this.consumer != null ? listener : defaultListener);
            }
        }

        void update(VoiceTag voiceTag) {
            // The cast requires tag layouts to be used only inside TagActivity; any other host
            // would throw here.
            final TagActivity tagActivity = (TagActivity) activity;

            String tag = voiceTag.getName();
            this.voiceTag.setText(tag);
            this.voiceTag.setVisibility(View.VISIBLE);
            this.voiceTag.setBackgroundResource(tagActivity.selectedTags.contains(tag) ? R.drawable.tag_background_selected : R.drawable.tag_background);
            this.voiceTag.setOnClickListener((v) -> {
                // At most 3 tags may be selected; a fourth new tag is refused with the same
                // temporary field error, but an already selected tag can always be removed.
                if (tagActivity.selectedTags.size() >= 3 && !tagActivity.selectedTags.contains(tag)) {
                    EditText field = tagActivity.findViewById(R.id.search_field);

                    field.setError(SearchAdapter.this.activity.getResources().getString(R.string.max_three_tags));
                    field.requestFocus();

                    new Handler().postDelayed(() -> {
                        if (field != null) field.setError(null);
                    }, 2500);

                    return;
                }

                if (tagActivity.selectedTags.contains(tag)) {
                    tagActivity.selectedTags.remove(tag);
                    ((EditText) tagActivity.findViewById(R.id.search_field)).setError(null);
                } else {
                    tagActivity.selectedTags.add(tag);
                }

                this.voiceTag.setBackgroundResource(tagActivity.selectedTags.contains(tag) ? R.drawable.tag_background_selected : R.drawable.tag_background);

                // Without the confirmTags extra a single tap is final: the keyboard is hidden and
                // the confirm_tags button is clicked programmatically.
                if (tagActivity.getIntent() == null || !tagActivity.getIntent().hasExtra("confirmTags")) {
                    InputMethodManager inputManager = (InputMethodManager) SearchAdapter.this.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(SearchAdapter.this.activity.findViewById(R.id.search_field).getWindowToken(), 0);
                    tagActivity.findViewById(R.id.confirm_tags).callOnClick();
                }
            });
        }
    }

    public SearchAdapter(Activity activity, Consumer<String> consumer, ApiTaskMethod method) {
        super(activity, false);
        this.consumer = consumer;
        this.method = method;
    }

    public SearchAdapter(Activity activity) {
        super(activity, false);
    }

    public SearchAdapter(Activity activity, Consumer<String> consumer) {
        // Uses the user search, so tag searches need the three-argument constructor.
        this(activity, consumer, ApiTaskMethod.GET_USERS);
    }

    public void startSearch(String query) {
        String preLastQuery = this.lastQuery;
        this.lastPage = 1;
        this.lastQuery = query;

        // A locally filtered list is trusted only while it holds fewer than this many entities; at
        // 20 users (or 100 tags) a longer query is sent to the API again.
        int smartTagSearchLimit = activity instanceof TagActivity ? 100 : 20;

        // While users are being selected or tags confirmed, every query goes to the API, so
        // endSearch can re-add the selected items and the typed tag.
        boolean dontSmartSearch = (activity instanceof SearchActivity && ((SearchActivity) activity).selectingUsers) || (activity instanceof TagActivity && activity.getIntent() != null && activity.getIntent().hasExtra("confirmTags"));

        // A query that only extends the previous one is filtered locally instead of hitting the API
        if (preLastQuery.isEmpty() || !query.contains(preLastQuery) || entities.size() >= smartTagSearchLimit || dontSmartSearch) {
            // The gif appears only for an empty list with no consumer, and the reply hides it
            // under the same test.
            if (entities.isEmpty() && this.consumer == null) activity.toggleGif(true);

            Consumer<ApiResponse> consumer = (ApiResponse response) -> activity.runOnUiThread(() -> {
                if (entities.isEmpty() && this.consumer == null) activity.toggleGif(false);
                // A reply that comes after the query changed is narrowed to the query typed now when
                // that extends it, and dropped otherwise, as the newer query asked on its own.
                if (!query.equals(lastQuery) && !lastQuery.contains(query)) return;
                this.endSearch(response);
                // For example, a reply for "ja" that arrives after "jan" was typed is stored and
                // then filtered down to "jan".
                if (!query.equals(lastQuery)) this.smartSearch(lastQuery);
            });

            // Offline, the default response goes through the same callback, so the gif and error
            // handling behave as for a real reply.
            if (!activity.isConnected()) {
                consumer.accept(ApiCommunicator.getDefaultResponse());
                return;
            }

            new ApiTask(activity, this.method, consumer, new HashMap<String, String>() {{
                // This method is the adapter's field, which also picked the layout, so the
                // parameter name and the row type stay consistent.
                put(method == ApiTaskMethod.GET_USERS ? "username" : "tag", query);
            }});
        } else {
            this.smartSearch(query);
        }
    }

    /**
     * Matching is a case-insensitive substring test on getName. Selected users and tags are kept
     * even when they do not match, so a selection never disappears from the list.
     */
    private void smartSearch(String query) {
        this.entities = this.entities.stream().filter(entity -> {
            if (this.activity instanceof SearchActivity && ((SearchActivity) this.activity).selectingUsers && ((SearchActivity) this.activity).selectedUsers.contains(entity))
                return true;
            if (this.activity instanceof TagActivity && ((TagActivity) this.activity).selectedTags.contains(entity.getName()))
                return true;
            return entity.getName().toLowerCase().contains(query.toLowerCase());
        }).collect(Collectors.toList());

        // Only sets error when nothing is left; a non-empty result leaves the flag as it was.
        if (this.entities.isEmpty()) this.error = true;

        this.notifyDataSetChanged();
    }

    private void endSearch(ApiResponse response) {
        List<String> usedNames = new ArrayList<>();

        // Page 1 replaces the list; on later pages the existing names are collected so duplicates
        // from the reply are skipped.
        if (this.lastPage == 1) {
            this.entities.clear();
        } else {
            for (ISearchable entity : this.entities) {
                usedNames.add(entity.getName());
            }
        }

        // Selected tags are placed before the reply's results, so they stay visible and the reply
        // cannot add them twice.
        if (activity instanceof TagActivity) {
            for (String tag : ((TagActivity) this.activity).selectedTags) {
                if (!usedNames.contains(tag)) {
                    usedNames.add(tag);
                    this.entities.add(new VoiceTag(tag));
                }
            }
        }

        // Selected users are added ahead of the results, and their usernames are recorded so the
        // reply does not list them again.
        if (this.activity instanceof SearchActivity && ((SearchActivity) this.activity).selectingUsers) {
            for (User user : ((SearchActivity) this.activity).selectedUsers) {
                usedNames.add(user.username);
                this.entities.add(user);
            }
        }

        // With confirmTags, the typed text itself is offered as a new tag when no listed name
        // equals it.
        if (this.activity.getIntent() != null && this.activity.getIntent().hasExtra("confirmTags") && !usedNames.contains(this.lastQuery) && !this.lastQuery.isEmpty()) {
            usedNames.add(this.lastQuery);
            this.entities.add(new VoiceTag(this.lastQuery));
        }

        // An empty list with no "entities" key in the reply becomes the error view at once; the
        // flag is cleared otherwise and checked again after the results are merged.
        if (this.entities.isEmpty() && !response.data.containsKey("entities")) {
            this.error = true;
            this.notifyDataSetChanged();
            return;
        } else {
            this.error = false;
        }

        if (response.data.containsKey("entities")) {
            // A result is added only if its name, a username or a tag, has not been seen yet.
            for (Map<String, Object> entity : (List<Map<String, Object>>) response.data.get("entities")) {
                if (entity.containsKey("username")) {
                    String username = (String) entity.get("username");
                    // The signed-in user and, while selecting, users already in initialUsers are
                    // left out of the results.
                    if (MainActivity.user.username.equals(username)) continue;
                    if (this.activity instanceof SearchActivity && ((SearchActivity) this.activity).selectingUsers && ((SearchActivity) this.activity).initialUsers.contains(username))
                        continue;
                    if (usedNames.contains(username)) continue;
                    usedNames.add(username);
                    this.entities.add(new User(entity));
                } else if (entity.containsKey("name")) {
                    String name = (String) entity.get("name");
                    if (usedNames.contains(name)) continue;
                    usedNames.add(name);
                    this.entities.add(new VoiceTag(name));
                }
            }
        }

        if (this.entities.isEmpty())
            this.error = true;

        this.notifyDataSetChanged();
    }

    @Override
    public SearchAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // In the error state one message view is built: "no users" or "no tags" by method when
        // connected, otherwise the internet error.
        View posterLayout = this.error ? activity.getFatalErrorTextView(parent, activity.isConnected() ? (this.method == ApiTaskMethod.GET_USERS ? R.string.no_users : R.string.no_tags) : R.string.error_internet) : LayoutInflater.from(activity).inflate(this.method == ApiTaskMethod.GET_USERS ? R.layout.item_search : R.layout.item_tag, parent, false);
        ViewHolder holder = new ViewHolder(posterLayout);
        // update only sets visibility and highlight and never resets them, so holders are never
        // recycled and each one starts from a freshly inflated layout.
        holder.setIsRecyclable(false);
        return holder;
    }

    @Override
    protected void updatePosition(ViewHolder holder, int position) {
        // The error view has nothing to bind and no entity at this position.
        if (this.error) return;
        holder.update(this.entities.get(position));
    }

    @Override
    protected int getRealItemCount() {
        return this.entities.size();
    }
}

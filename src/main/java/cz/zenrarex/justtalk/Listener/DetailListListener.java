/*
 * Opens DetailListActivity for a list tied to either a user or a voice. Each public constructor
 * stores exactly one of the two entities. A click first checks the count that belongs to the
 * chosen method and does nothing when it is zero. Otherwise it passes the title resource, the
 * username or voice code, and the method name as intent extras.
 */
package cz.zenrarex.justtalk.Listener;

import android.content.Intent;
import android.view.View;

import cz.zenrarex.justtalk.Activity.Activity;
import cz.zenrarex.justtalk.Activity.DetailListActivity;
import cz.zenrarex.justtalk.Api.ApiTaskMethod;
import cz.zenrarex.justtalk.Api.Entity.User;
import cz.zenrarex.justtalk.Api.Entity.Voice;

/**
 * Adds onClick to open DetailListActivity
 */
public class DetailListListener implements View.OnClickListener {

    private final Activity activity;
    private final ApiTaskMethod method;
    private final int title;

    /**
     * Only one of user and voice is set by the public constructors; the other stays null.
     */
    private User user = null;
    private Voice voice = null;

    private DetailListListener(Activity activity, ApiTaskMethod method, int title) {
        this.activity = activity;
        this.method = method;
        this.title = title;
    }

    public DetailListListener(Activity activity, ApiTaskMethod method, User user, int title) {
        this(activity, method, title);
        this.user = user;
    }

    public DetailListListener(Activity activity, ApiTaskMethod method, Voice voice, int title) {
        this(activity, method, title);
        this.voice = voice;
    }

    @Override
    public void onClick(View v) {
        // Each counted case reads the entity its method belongs to. For example, a voice with 0
        // likes under GET_LIKES makes the click return without opening anything. Methods not
        // listed here always open the list.
        switch (method) {
            case GET_LIKES:
                if (voice.likes == 0)
                    return;
                break;
            case GET_SHARES:
                if (voice.shares == 0)
                    return;
                break;
            case GET_FOLLOWERS:
                if (user.followers == 0)
                    return;
                break;
            case GET_FOLLOWING:
                if (user.following == 0)
                    return;
                break;
        }

        Intent intent = new Intent(activity, DetailListActivity.class);
        intent.putExtra(DetailListActivity.DETAIL_LIST_ACTIVITY_NAME, title);
        // The absent entity is sent as an empty string, so every extra is present whichever
        // constructor was used.
        intent.putExtra(DetailListActivity.DETAIL_LIST_USERNAME, (user == null) ? "" : user.username);
        intent.putExtra(DetailListActivity.DETAIL_LIST_UNIQUE_CODE, (voice == null) ? "" : voice.code);
        // The method travels as its enum constant name string.
        intent.putExtra(DetailListActivity.DETAIL_LIST_METHOD, method.name());

        activity.startActivity(intent);
    }
}

/*
 * Opens the profile screen of a given user. The user is serialized with Gson once, at
 * construction, and sent as the userJson extra on each click. Clicks are ignored while
 * NavigationListener blocks navigation.
 */
package cz.zenrarex.justtalk.Listener;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.google.gson.Gson;

import cz.zenrarex.justtalk.Activity.Activity;
import cz.zenrarex.justtalk.Activity.ProfileActivity;
import cz.zenrarex.justtalk.Api.Entity.User;

/**
 * Opens clicked poster's profile
 */
public class PosterImageListener implements View.OnClickListener {

    private final Context context;
    private final String userJson;

    public PosterImageListener(Context context, User user) {
        this.context = context;

        userJson = new Gson().toJson(user);
    }

    @Override
    public void onClick(View v) {
        if (!NavigationListener.BLOCK_NAVIGATION) {
            // setFlags replaces all flags, so NO_ANIMATION is set first and NEW_TASK is added
            // after it when needed.
            Intent intent = new Intent(context, ProfileActivity.class).setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.putExtra("userJson", userJson);
            intent.putExtra("resetNavigation", true);
            // Starting an activity from a context that is not an Activity needs a new task.
            if (!(context instanceof Activity))
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }
}

package cz.zenrarex.justtalk.Activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.util.Pair;

import cz.zenrarex.justtalk.Api.ApiResponse;
import cz.zenrarex.justtalk.Api.ApiResponseMessage;
import cz.zenrarex.justtalk.Api.ApiTask;
import cz.zenrarex.justtalk.R;
import cz.zenrarex.justtalk.Task.InitTaskSetup;
import cz.zenrarex.justtalk.Utils.IntegerFunction;
import cz.zenrarex.justtalk.Utils.UserUtility;

import java.util.Map;

/**
 * ActivityAuth contains general methods used in login activity
 * and in register activity.
 */
public abstract class ActivityAuth extends AppCompatActivity {

    /**
     * {@link ApiTask} is authenticating user against API.
     */
    protected ApiTask authTask = null;

    /**
     * {@link View} representing the whole form with inputs needed for logging or registering.
     */
    protected View authForm;

    /**
     * Sets full screen settings and initial view values.
     *
     * @param savedInstanceState {@link Bundle} that is saved before app closes.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The action bar is hidden here, so subclasses do not need to hide it again.
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        Window w = getWindow();
        w.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        w.setStatusBarColor(Color.TRANSPARENT);
        w.setNavigationBarColor(Color.rgb(255, 255, 255));
    }

    /**
     * Checks whether valid username has been inserted.
     *
     * @param view {@link TextView} for username input.
     * @return True if input is valid, false otherwise.
     */
    protected boolean isUsernameValid(TextView view) {
        // Usernames need 6 to 16 ASCII letters, digits or underscores, e.g. "user_01" passes while
        // "abc" or "jan.novak" fails.
        return view.getText().toString().matches("^[A-Za-z0-9_]{6,16}$");
    }

    /**
     * Checks whether valid password has been inserted.
     *
     * @param view {@link TextView} for password input.
     * @return True if input is valid, false otherwise.
     */
    protected boolean isPasswordValid(TextView view) {
        // Any 6 to 16 characters pass, but "." does not match a line break, so a password
        // containing one fails.
        return view.getText().toString().matches("^.{6,16}$");
    }


    /**
     * Checks whether valid email has been inserted.
     *
     * @param view {@link TextView} for email input.
     * @return True if input is valid, false otherwise.
     */
    protected boolean isEmailValid(TextView view) {
        return view.getText().toString().matches("^([A-Za-z0-9._\\-]+)@([A-Za-z0-9\\-]+)(\\.[A-Za-z0-9\\-]+)+$");
    }

    /**
     * Gets a {@link Map} of {@link IntegerFunction} functions to apply to input fields.
     * Whether or not whole form is valid depends on these functions accuracy.
     *
     * @return {@link Map} of {@link IntegerFunction}.
     */
    protected abstract Map<Integer, IntegerFunction<TextView>> getValidators();

    /**
     * Gets {@link InitTaskSetup} configuration used for authenticating user.
     *
     * @return {@link InitTaskSetup} object configuration class.
     */
    protected abstract InitTaskSetup getAuthTaskSetup();

    /**
     * Validates AuthForm and then attempts to authenticate the user on server.
     * Login and password must be valid.
     */
    protected void attemptAuth() {
        // A non-null task means an attempt is already running, so repeated calls do nothing until
        // it is cleared below.
        if (authTask != null) {
            return;
        }

        // Form with registry or login inputs.
        Map<Integer, IntegerFunction<TextView>> validators = getValidators();
        // Holds a string resource id; validators return -1 for a valid field.
        int errorMessage;
        // User password (it must be in scope for further use)
        String password = ((TextView) findViewById(R.id.password)).getText().toString();
        // This TextView stores last view with validation error.
        // If this view == null, it means that form is valid.
        TextView focusView = null;

        // Field values validation.
        for (Integer id : validators.keySet()) {
            // Every field is checked so that each one shows its own error; focus ends on the last
            // failing field in the map's iteration order.
            TextView view = findViewById(id);
            if ((errorMessage = validators.get(id).accept(view)) != -1) {
                view.setError(getString(errorMessage));
                focusView = view;
            }
        }

        // Cannot auth when form is invalid.
        if (focusView != null) {
            focusView.requestFocus();
            return;
        }

        showProgress(true);
        InitTaskSetup setup = getAuthTaskSetup();
        // The reply is handled on the UI thread when it arrives, so that thread is not blocked and
        // the progress shows meanwhile; a failed request gives the default response, which is
        // handled like a normal result.
        authTask = new ApiTask(null, setup.getMethod(), response -> runOnUiThread(() -> {
            showProgress(false);
            // The task is cleared before the result is handled, so a failed attempt can be retried
            // at once.
            authTask = null;

            if (!response.status) {
                Pair<Integer, Integer> errorInfo = getErrorFromResponse(response.getMessage());
                // The mapped field id must exist in the subclass layout, because the view is used
                // without a null check.
                TextView errorView = findViewById(errorInfo.second);
                // Shows message below wrong field.
                errorView.setError(getString(errorInfo.first));
                errorView.requestFocus();
            } else {
                // Inputs are cleared before the user is saved, which is why the password was read
                // before validation.
                for (Integer id : validators.keySet()) {
                    ((TextView)findViewById(id)).setText("");
                }

                // Saves user data to device.
                UserUtility.saveUserToPreferences(this, response.data, password);
                // Shows user profile.
                startActivity(new Intent(this, DashboardActivity.class));
            }
        }), setup.getParameters());
    }

    /**
     * Gets a {@link ApiResponseMessage} from {@link ApiResponse} and returns an {@link Integer} input id
     * in which is that error corresponded to server response interpreted.
     * Also returns a {@link Integer} id of error input.
     *
     * @param message {@link ApiResponseMessage} from {@link ApiTask} response.
     * @return {@link Pair} of error message and form input id.
     */
    private Pair<Integer, Integer> getErrorFromResponse(ApiResponseMessage message) {
        // Errors with no matching field are shown on the password field, and unknown messages fall
        // back to the generic error.
        switch(message) {
            case VERSION_NOT_COMPATIBLE:
                return new Pair<>(R.string.update_required, R.id.password);
            case SERVER_MAINTENANCE:
                return new Pair<>(R.string.server_maintenance, R.id.password);
            case USED_USERNAME:
                return new Pair<>(R.string.register_error_existing_name, R.id.username);
            case USED_EMAIL:
                return new Pair<>(R.string.register_error_existing_mail, R.id.email);
            case INTERNET_ERROR:
                return new Pair<>(R.string.internet_error, R.id.password);
            case USER_DOES_NOT_EXIST:
                return new Pair<>(R.string.login_error_not_registered, R.id.email_or_username);
            case WRONG_PASSWORD:
                return new Pair<>(R.string.login_error_wrong_password, R.id.password);
            default:
                return new Pair<>(R.string.error_unknown, R.id.password);
        }
    }

    /**
     * Shows the progress UI and hides the auth form with animation.
     *
     * @param show True for showing progress bar, false for hiding it.
     */
    private void showProgress(final boolean show) {
        // Visibility is applied at once and again when the fade ends, so the form finishes in the
        // state requested by this call.
        authForm.setVisibility(show ? View.GONE : View.VISIBLE);
        authForm.animate().setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime)).alpha(
                show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                authForm.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        });
    }
}

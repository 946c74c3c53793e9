/*
 * Runs one API call as an AsyncTask that starts itself in its constructor. The constructor adds
 * the version, the call's type and method, and a credential to the caller's parameter map. The
 * background step then calls ApiCommunicator and hands the result to the optional consumer.
 * Callers either react in the consumer or block on get() for the returned response.
 */
package cz.zenrarex.justtalk.Api;

import android.os.AsyncTask;

import cz.zenrarex.justtalk.Activity.Activity;
import cz.zenrarex.justtalk.Activity.MainActivity;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

public class ApiTask extends AsyncTask<Void, Void, ApiResponse> {

    private final Map<String, String> params;
    private final Map<String, ApiFile> files;
    private final Consumer<ApiResponse> consumer;

    /**
     * Convenience form for calls without files; a fresh empty map stands in as the file set.
     */
    public ApiTask(Activity activity, ApiTaskMethod apiTaskMethod, Consumer<ApiResponse> consumer, Map<String, String> params) {
        this(activity, apiTaskMethod, consumer, params, new HashMap<>());
    }

    @Override
    protected ApiResponse doInBackground(Void... voids) {
        final ApiResponse result = ApiCommunicator.getURLContents(params, files);

        // The consumer runs on the background thread before the task finishes. Any UI work it does
        // must be posted to the UI thread, as Conversation.requestConversation does.
        if (consumer != null)
            consumer.accept(result);

        return result;
    }

    /**
     * The params map is changed in place: the caller's map gains version, type, method and a
     * credential, so it must be mutable.
     */
    public ApiTask(Activity activity, ApiTaskMethod apiTaskMethod,
                   Consumer<ApiResponse> consumer, Map<String, String> params, Map<String, ApiFile> files) {
        this.consumer = consumer;
        this.params = params;
        this.files = files;

        this.params.put("version", Integer.toString(MainActivity.APP_VERSION));
        this.params.put("type", apiTaskMethod.getType());
        this.params.put("method", apiTaskMethod.getMethod());

        // For public calls, the signed-in user's name is added only when an activity is given and
        // the caller set no username. Private calls always carry loginSecret. Both branches read
        // MainActivity.user, which must be set by then.
        if (apiTaskMethod.getType().equals("public") && activity != null && !params.containsKey("username")) {
            this.params.put("username", MainActivity.user.getName());
        } else if (apiTaskMethod.getType().equals("private")) {
            this.params.put("loginSecret", MainActivity.user.loginSecret);
        }

        // The task starts right away on the shared thread pool.
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

}

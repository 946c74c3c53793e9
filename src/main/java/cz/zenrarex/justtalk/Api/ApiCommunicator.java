/*
 * Sends one multipart POST to MainActivity.API_URL, carrying string parameters and files, and
 * parses the JSON reply into an ApiResponse with Gson. Failures do not throw to the caller. A
 * malformed or empty reply becomes a failed response marked INVALID_API_RESPONSE. An I/O or URI
 * error becomes a failed response marked INTERNET_ERROR. getDefaultResponse is public, so callers
 * can produce the same network-failure result without sending anything.
 */
package cz.zenrarex.justtalk.Api;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import cz.zenrarex.justtalk.Activity.MainActivity;
import cz.zenrarex.justtalk.Utils.MultipartUtility;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Map;

public class ApiCommunicator {

    private static final String JUST_TALK_DEBUG = "JTdebug";

    /**
     * Both maps must be non-null because both are iterated. Each entry becomes one form field or
     * one file part of the same request.
     */
    static ApiResponse getURLContents(Map<String, String> params, Map<String, ApiFile> files) {
        try {
            MultipartUtility mp = new MultipartUtility(MainActivity.API_URL, "UTF-8");

            for (Map.Entry<String, String> entry : params.entrySet()) {
                // Only the parameter name is logged, values may carry secrets.
                Log.d(JUST_TALK_DEBUG, "Param: " + entry.getKey());
                mp.addPost(entry.getKey(), entry.getValue());
            }

            for (Map.Entry<String, ApiFile> entry : files.entrySet()) {
                Log.d(JUST_TALK_DEBUG, "File param: " + entry.getKey());
                mp.addFile(entry.getKey(), entry.getValue());
            }

            // Logs the address with only the parameter names as a JSON array, for example
            // ["version","type","method"], so no values reach the log.
            Log.d(JUST_TALK_DEBUG, MainActivity.API_URL + "/?req=" + new Gson().toJson(params.keySet()));

            // finish() yields the reply body as text, and everything below parses that string.
            String result = mp.finish();
            // Only the reply's length is logged, as login replies carry the user's secrets.
            Log.d(JUST_TALK_DEBUG, "Result: " + result.length() + " chars");
            try {
                ApiResponse response = new Gson().fromJson(result, ApiResponse.class);
                // An empty reply parses to null, which is no reply either.
                if (response == null) {
                    throw new JsonSyntaxException("empty");
                }
                return response;
            } catch (JsonSyntaxException e) {
                // The raw reply is attached to the rethrown error for the stack trace. The outer
                // catch then turns it into an INVALID_API_RESPONSE result.
                throw new JsonSyntaxException("Nesprávný formát JSON\n\n" + result);
            }
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            return getFailResponse(ApiResponseMessage.INVALID_API_RESPONSE);
        } catch (IOException | URISyntaxException e) {
            e.printStackTrace();
            Log.d(JUST_TALK_DEBUG, "Exception: " + e.getLocalizedMessage());
            return getDefaultResponse();
        }
    }

    public static ApiResponse getDefaultResponse() {
        return getFailResponse(ApiResponseMessage.INTERNET_ERROR);
    }

    /**
     * Only the message is set. status stays false and data stays an empty map, from ApiResponse's
     * field defaults.
     */
    private static ApiResponse getFailResponse(ApiResponseMessage message) {
        ApiResponse response = new ApiResponse();
        response.message = message.getName();

        return response;
    }
}

/*
 * Fetches an encrypted voice message from the API, decrypts it with that message's password and
 * writes the result to the message's play path, then reports to a consumer. The constructor
 * resolves the password from message preferences, or from the user's private key, and starts
 * itself on the thread pool, so creating an instance is what starts the download. doInBackground
 * turns each outcome into a result code. onPostExecute turns that code into a consumer call, an
 * error dialog or a retry dialog.
 */
package cz.zenrarex.justtalk.Task;

import android.app.AlertDialog;
import android.os.AsyncTask;

import cz.zenrarex.justtalk.Activity.Activity;
import cz.zenrarex.justtalk.Activity.MainActivity;
import cz.zenrarex.justtalk.Api.Entity.Message;
import cz.zenrarex.justtalk.R;
import cz.zenrarex.justtalk.Utils.EncryptionUtility;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;
import java.util.function.Consumer;

@SuppressWarnings("WeakerAccess")
public class DecryptVoiceTask extends AsyncTask<Void, Void, Integer> {

    /**
     * Result codes passed from doInBackground to onPostExecute.
     */
    private static final int SUCCESS = 0;
    private static final int ERROR_INVALID_KEYS = 1;
    private static final int ERROR_INVALID_PASSWORD = 2;
    private static final int ERROR_OUTDATED_DEVICE = 3;
    private static final int ERROR_INTERNET = 4;

    /**
     * Weakly held, so a task still running does not keep a closed activity alive.
     */
    private final WeakReference<Activity> activity;
    private final String filePath;
    private final Message message;
    private final Consumer<Boolean> consumer;
    private String password;

    public DecryptVoiceTask(Activity activity, Message message, Consumer<Boolean> consumer) {
        this.activity = new WeakReference<>(activity);
        filePath = message.getPlayURL(activity);
        this.message = message;
        this.consumer = consumer;
        // Per-message preference key; conversation 7 with code "abc" gives
        // "CONVERSATION_7_abc_PASS".
        String key = "CONVERSATION_" + message.conversation.id + "_" + message.code + "_PASS";
        password = activity.getMessagePreferences().getString(key, "");
        if("".equals(password)) {
            // The author's copy of the password is authorPass and the recipient's is
            // recipientPass. An empty result later leads to ERROR_INVALID_PASSWORD.
            password = EncryptionUtility.decryptPassword(MainActivity.user.getPrivateKey(), message.isUserAuthor() ? message.authorPass : message.recipientPass);

            // Cache the decrypted password
            activity.getMessageEditor().putString(key, password);
        }
        // Each construction starts a download; the retry in onPostExecute relies on this.
        this.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected Integer doInBackground(Void... voids) {
        if("".equals(password)) {
            return ERROR_INVALID_PASSWORD;
        }

        try {
            String url = MainActivity.API_URL + "/data/messages/" + message.conversation.id + "/" + message.code + ".enc";
            URLConnection connection = new URL(url).openConnection();
            InputStream encryptionStream = connection.getInputStream();

            ByteArrayOutputStream os = new ByteArrayOutputStream();
            // The whole file is read one byte at a time into memory before decryption, which is
            // why running out of memory is caught below.
            int data = encryptionStream.read();

            while (data != -1) {
                os.write(data);
                data = encryptionStream.read();
            }
            os.flush();
            encryptionStream.close();

            byte[] fileBytes = os.toByteArray();
            byte[] bytes = EncryptionUtility.decryptData(EncryptionUtility.parseStringToSecretKey(password), fileBytes);

            // An empty decryption result is reported as a wrong key.
            if(bytes.length == 0) {
                return ERROR_INVALID_KEYS;
            }

            try (FileOutputStream fileOs = new FileOutputStream(filePath)) {
                fileOs.write(bytes);
            }

            return SUCCESS;
        } catch(IllegalArgumentException e) {
            // Any IllegalArgumentException thrown in the try is reported as a key error.
            return ERROR_INVALID_KEYS;
        } catch(OutOfMemoryError e) {
            return ERROR_OUTDATED_DEVICE;
        } catch (IOException e) {
            // Every IOException, including a failed write of the output file, is reported as an
            // internet error.
            return ERROR_INTERNET;
        }
    }

    @Override
    protected void onPostExecute(Integer errorCode) {
        Activity a = this.activity.get();
        // A description of -1 means no message text; only the default case leaves it at -1.
        int title, description = -1;
        switch(errorCode) {
            case SUCCESS:
                // The consumer hears of success even if the activity is gone.
                consumer.accept(true);
                return;
            case ERROR_INTERNET:
                consumer.accept(false);
                // The activity is weakly held: once the user has left it, no dialog is shown.
                if (a == null) {
                    return;
                }
                // The retry button builds a new task, which starts itself with the same message
                // and consumer.
                a.showInternetErrorDialog((dialog, which) -> new DecryptVoiceTask(a, message, consumer));
                return;
            case ERROR_OUTDATED_DEVICE:
                title = R.string.low_memory_error;
                description = R.string.low_memory_description;
                break;
            case ERROR_INVALID_KEYS:
            case ERROR_INVALID_PASSWORD:
                title = R.string.error_decryption_key_title;
                description = R.string.error_decryption_key_message;
                break;
            default:
                title = R.string.unknown_error_occured;
                break;
        }

        if (a == null) {
            return;
        }
        new AlertDialog.Builder(a)
                .setTitle(title)
                .setMessage(description == -1 ? "" : a.getString(description))
                .setPositiveButton(R.string.understood, null)
                .show();
    }
}

/*
 * Sets up a one-to-one conversation, has the other user upload three messages whose passes cannot
 * give the logged-in user the key that sealed them, then opens that conversation and plays each
 * row. Each play is judged by the title of the alert dialog it raises: the decryption-key dialog
 * for a pass that does not open or opens to the wrong key, and the internet-error dialog when the
 * message's stored file is gone.
 */
package cz.zenrarex.justtalk.Task;

import static cz.zenrarex.justtalk.Activity.ConversationTest.id;
import static cz.zenrarex.justtalk.Activity.ConversationTest.openFirst;
import static cz.zenrarex.justtalk.Activity.ConversationTest.stored;
import static cz.zenrarex.justtalk.Activity.ConversationsTest.openList;
import static cz.zenrarex.justtalk.Activity.ConversationsTest.request;
import static cz.zenrarex.justtalk.Activity.ConversationsTest.row;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import androidx.recyclerview.widget.RecyclerView;

import cz.zenrarex.justtalk.Activity.ConversationActivity;
import cz.zenrarex.justtalk.Activity.DashboardActivity;
import cz.zenrarex.justtalk.AppTestBase;
import cz.zenrarex.justtalk.R;
import cz.zenrarex.justtalk.Api.ApiFile;
import cz.zenrarex.justtalk.Api.ApiTaskMethod;
import cz.zenrarex.justtalk.Api.Entity.User;
import cz.zenrarex.justtalk.Utils.EncryptionUtility;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;
import java.util.Map;

/** DecryptVoiceTask's error paths, reached by playing one-to-one messages that cannot be opened. */
public class DecryptVoiceTaskTest extends AppTestBase {

    /** A message as the other side's app would upload it, with the given passes. */
    static String send(User author, String conversation, String pass) {
        // id(conversation) gives the conversation's request parameters; both passes get the same
        // value.
        Map<String, String> params = id(conversation);
        params.put("length", "1");
        params.put("authorPass", pass);
        params.put("recipientPass", pass);
        Map<String, ApiFile> files = new HashMap<>();
        // The payload is sealed under a fresh key that no pass carries, so even a pass that
        // unwraps yields a key that cannot open it.
        byte[] sealed = EncryptionUtility.encryptData(EncryptionUtility.generateSecretKey(), "voice".getBytes());
        files.put("message", new ApiFile("message", sealed));
        return (String) callAs(author, ApiTaskMethod.UPLOAD_MESSAGE, params, files).data.get("code");
    }

    static String titleAfterPlaying(ConversationActivity chat, int position) {
        RecyclerView list = chat.findViewById(R.id.conversation_list);
        // The dialog shown before the click is kept and compared by reference, so the wait ends
        // only once a new dialog has appeared.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        row(list, position).findViewById(R.id.item_play).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    @Test
    public void noUsableKeyShowsTheDecryptionDialogAndAMissingFileTheInternetDialog() {
        // The static player is cleared here because this class extends AppTestBase, not
        // VoiceTestBase, which resets it.
        DashboardActivity.player = null;
        User me = registerAndLogIn(newName("me"));
        User bob = otherUser(newName("bob"));
        request(bob, me.username);
        String conversation = request(me, bob.username);
        String wrongKey = EncryptionUtility.parseSecretKeyToString(EncryptionUtility.generateSecretKey());
        send(bob, conversation, "bm90IGEga2V5"); // no key wrapped for me
        // These passes unwrap with the logged-in user's private key, but to wrongKey rather than
        // the key that sealed the data.
        send(bob, conversation, EncryptionUtility.encryptPassword(me.getPublicKey(), wrongKey));
        String missing = send(bob, conversation, EncryptionUtility.encryptPassword(me.getPublicKey(), wrongKey));
        // Removing the third message's stored file sends its play to the internet-error dialog
        // instead.
        stored(conversation, missing + ".enc").delete();

        ConversationActivity chat = openFirst(openList());
        String decryption = chat.getString(R.string.error_decryption_key_title);
        assertEquals(decryption, titleAfterPlaying(chat, 0));
        assertEquals(decryption, titleAfterPlaying(chat, 1));
        assertEquals(chat.getString(R.string.internet_error), titleAfterPlaying(chat, 2));
    }
}

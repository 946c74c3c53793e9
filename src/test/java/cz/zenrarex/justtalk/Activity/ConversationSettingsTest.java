/*
 * Robolectric tests of ConversationSettingsActivity for a group. group creates one through the API
 * as its creator and has each listed member accept it, members reads the member list from the API,
 * and confirm presses the positive button of the latest dialog. openSettings goes from the
 * conversation list through the first row's chat to the settings screen, pausing the chat on the
 * way and keeping its controller so a test can resume it later. One test has the creator rename
 * the group, set its image, add a member and remove one; the other shows a member no edit controls
 * and lets them leave.
 */
package cz.zenrarex.justtalk.Activity;

import static cz.zenrarex.justtalk.Activity.ConversationTest.id;
import static cz.zenrarex.justtalk.Activity.ConversationsTest.openList;
import static cz.zenrarex.justtalk.Activity.ConversationsTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import cz.zenrarex.justtalk.AppTestBase;
import cz.zenrarex.justtalk.R;
import cz.zenrarex.justtalk.Api.ApiTaskMethod;
import cz.zenrarex.justtalk.Api.Entity.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/** Job 18: group settings in ConversationSettingsActivity. */
public class ConversationSettingsTest extends AppTestBase {

    /**
     * Set by openSettings; resuming it later plays the return from the settings screen to the
     * chat.
     */
    private ActivityController<ConversationActivity> chat;

    /** A group of the logged-in user with the given accepted members; returns its id. */
    static String group(User creator, User... members) {
        // Builds a JSON array of usernames, for example members ann and bob give ["ann","bob"].
        StringBuilder list = new StringBuilder();
        for (User member : members) {
            list.append(list.length() == 0 ? "[" : ",").append('"').append(member.username).append('"');
        }
        Map<String, String> params = new HashMap<>();
        params.put("recipientList", list + "]");
        // The creator's CHANGE_CONVERSATION reply carries the new group's id.
        String id = (String) callAs(creator, ApiTaskMethod.CHANGE_CONVERSATION, params).data.get("id");
        // Each member toggles the conversation with their own account, so the group holds accepted
        // members.
        for (User member : members) {
            callAs(member, ApiTaskMethod.TOGGLE_CONVERSATION, id(id));
        }
        return id;
    }

    /** From the list through the group's screen to its settings, with its members loaded. */
    ConversationSettingsActivity openSettings() {
        ConversationsActivity list = openList();
        // The new group is expected to be the list's first row.
        row(list.findViewById(R.id.conversation_list), 0).performClick();
        chat = Robolectric.buildActivity(ConversationActivity.class, shadowOf(list).getNextStartedActivity()).setup();
        // Waiting for messages or the error flag keeps a group without messages from blocking the
        // wait.
        waitFor(() -> chat.get().adapter.messages.size() > 0 || chat.get().adapter.error);
        chat.get().findViewById(R.id.conversation_settings).performClick();
        Intent intent = shadowOf(chat.get()).getNextStartedActivity();
        // The chat is paused as it would be behind the settings screen.
        chat.pause();
        ConversationSettingsActivity settings = Robolectric.buildActivity(ConversationSettingsActivity.class, intent).setup().get();
        RecyclerView members = settings.findViewById(R.id.member_list);
        // More than one row means the creator and at least one member are loaded.
        waitFor(() -> members.getAdapter().getItemCount() > 1);
        return settings;
    }

    static List<Map<String, Object>> members(User user, String id) {
        return (List<Map<String, Object>>) callAs(user, ApiTaskMethod.GET_CONVERSATION_USERS, id(id)).data.get("users");
    }

    /**
     * Presses the positive button of whichever dialog opened last, so it must be called right
     * after the action that shows the confirmation.
     */
    static void confirm() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void creatorRenamesSetsImageAddsAndRemovesMembers() throws Exception {
        User me = registerAndLogIn(newName("creator"));
        User member = otherUser(newName("member"));
        User added = otherUser(newName("added"));
        String id = group(me, member);
        ConversationSettingsActivity settings = openSettings();
        RecyclerView members = settings.findViewById(R.id.member_list);
        View creatorRow = row(members, 0);
        // Only the creator's row shows the star.
        assertEquals(View.VISIBLE, creatorRow.findViewById(R.id.search_profile_star).getVisibility());
        // The creator's own row nests the creator label inside the "you" label.
        assertEquals(settings.getString(R.string.group_you, settings.getString(R.string.group_creator, me.username)),
                text(creatorRow, R.id.search_username));
        assertEquals(member.username, text(row(members, 1), R.id.search_username));

        EditText name = settings.findViewById(R.id.settings_name);
        name.setText("Band practice");
        settings.findViewById(R.id.settings_button_save).performClick();
        // After saving, the header shows the new name.
        assertEquals("Band practice", text(settings.findViewById(R.id.record_label), R.id.title_settings));

        File picked = File.createTempFile("picked", ".png");
        // A 64 by 48 PNG written on the JVM side serves as the picked gallery image.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", picked);
        // The storage permission is granted before the tap that opens the picker.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        settings.findViewById(R.id.settings_add_profile_image).performClick();
        Intent gallery = shadowOf(settings).getNextStartedActivityForResult().intent;
        // The gallery's answer is the temp file's Uri, delivered as a successful result.
        shadowOf(settings).receiveResult(gallery, android.app.Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // The static updateConversation gets the image name once the upload ends; the server then
        // stores it as that name plus .png.
        waitFor(() -> !ConversationsActivity.updateConversation.image.isEmpty());
        assertTrue(ConversationTest.stored(id, ConversationsActivity.updateConversation.image + ".png").exists());

        // Adding members goes through SearchActivity, started for a result.
        settings.findViewById(R.id.new_conversation_button).performClick();
        Intent pick = shadowOf(settings).getNextStartedActivityForResult().intent;
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, pick).setup().get();
        RecyclerView found = search.findViewById(R.id.search_list);
        waitFor(() -> found.getAdapter().getItemCount() > 0);
        ((EditText) search.findViewById(R.id.search_field)).setText(added.username);
        // Waits until the search for the typed name puts that user in the first row.
        waitFor(() -> added.username.equals(text(row(found, 0), R.id.search_username)));
        row(found, 0).performClick();
        search.findViewById(R.id.add_button).performClick();
        // The search screen's result intent is handed back to settings as its answer.
        shadowOf(settings).receiveResult(pick, android.app.Activity.RESULT_OK, shadowOf(search).getResultIntent());
        waitFor(() -> members.getAdapter().getItemCount() == 3);
        assertEquals(added.username, text(row(members, 2), R.id.search_username));
        // The newly added member's row is drawn at half opacity.
        assertEquals(0.5f, row(members, 2).getAlpha(), 0f);

        // Removing the original member after confirming leaves the creator and the added user,
        // both on screen and on the server.
        row(members, 1).findViewById(R.id.conversation_remove_button).performClick();
        confirm();
        waitFor(() -> members.getAdapter().getItemCount() == 2);
        assertEquals(2, members(me, id).size());

        // Resuming the chat and reopening the list shows the new name in the group's row.
        chat.resume();
        ConversationsActivity list = openList();
        assertEquals("Band practice", text(row(list.findViewById(R.id.conversation_list), 0), R.id.poster_name));
    }

    @Test
    public void memberCannotEditAndLeaves() {
        // The member is registered and logged in before the creator, and logged in again after the
        // group exists, so the device ends on the member's account.
        Map<String, Object> memberData = register(newName("member"), "secret1");
        User member = logIn(memberData);
        User creator = registerAndLogIn(newName("creator"));
        String id = group(creator, member);
        logIn(memberData);

        ConversationSettingsActivity settings = openSettings();
        ((EditText) settings.findViewById(R.id.settings_name)).setText("Renamed");
        assertEquals(View.GONE, settings.findViewById(R.id.settings_button_save).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.new_conversation_button).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.settings_add_profile_image).getVisibility());
        RecyclerView members = settings.findViewById(R.id.member_list);
        // A member has no remove button on the creator's row.
        assertEquals(View.GONE, row(members, 0).findViewById(R.id.conversation_remove_button).getVisibility());

        // Row 1 is the member's own row; its remove button leaves the group.
        row(members, 1).findViewById(R.id.conversation_remove_button).performClick();
        confirm();
        // Leaving closes the settings screen.
        waitFor(settings::isFinishing);
        chat.resume();
        // The resumed chat closes as well, since the user is no longer in the group.
        assertTrue(chat.get().isFinishing());
        // Only the creator remains.
        assertEquals(1, members(creator, id).size());
    }
}

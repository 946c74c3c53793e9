/*
 * Exercises RecordActivity under Robolectric. The main test picks tags through TagActivity and
 * loads a camera shot, then a gallery image, into the cropper, cut to 16:9. It records, replays
 * and uploads, then checks the stored voice, its files and the EXIF location on the server. Other
 * tests cover a denied microphone, an unreadable recording, the name and tag rules, the three-tag
 * limit and the 1-to-60-second length clamp. No real microphone runs: after starting a recording
 * each test writes AUDIO into record.m4a in the cache directory, and time moves by idling the main
 * looper.
 */
package cz.zenrarex.justtalk.Activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.exifinterface.media.ExifInterface;
import androidx.recyclerview.widget.RecyclerView;

import com.canhub.cropper.BitmapUtils;
import com.canhub.cropper.CropImageView;

import cz.zenrarex.justtalk.Api.ApiTaskMethod;
import cz.zenrarex.justtalk.Api.Entity.User;
import cz.zenrarex.justtalk.Listener.NavigationListener;
import cz.zenrarex.justtalk.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RecordTest extends VoiceJobsBase {

    /**
     * These bytes are written as the recorded file and later compared with the file the server
     * stored.
     */
    private static final byte[] AUDIO = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'M', '4', 'A', ' '};

    @Before
    public void device() throws ReflectiveOperationException {
        // The device: the GPU's texture size (the cropper asks EGL, which the host lacks), animations off.
        Field size = BitmapUtils.class.getDeclaredField("mMaxTextureSize");
        size.setAccessible(true);
        size.setInt(null, 4096);
        // A duration scale of 0 makes animations end at once, so views reach their final state
        // without moving the clock.
        ValueAnimator.setDurationScale(0);
        // Granted up front so tests start past these prompts; the denial test revokes the
        // microphone itself.
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @Test
    public void recordsAndPublishesAVoiceWithTagsImageAndLocation() throws IOException {
        User me = registerAndLogIn(newName("rec"));
        RecordActivity screen = Robolectric.buildActivity(RecordActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.voice_name)).setText("Rainy day");

        // Tags come from the tag picker.
        screen.findViewById(R.id.voice_tags).performClick();
        // The tag picker is started for a result; the test builds it from that same intent, taps
        // tags, and feeds its result intent back with receiveResult.
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        TagActivity picker = Robolectric.buildActivity(TagActivity.class, pick.intent).setup().get();
        tapTags(picker, "calm", "rain");
        picker.findViewById(R.id.confirm_tags).performClick();
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        assertEquals("calm", text(screen.findViewById(R.id.tag_1), R.id.voice_tag));
        assertEquals("rain", text(screen.findViewById(R.id.tag_2), R.id.voice_tag));
        // Only two tags were chosen, so the third tag slot stays hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.tag_3).getVisibility());

        // The camera button asks for the camera, then the cropper loads the photo the camera wrote.
        ResolveInfo camera = new ResolveInfo();
        // A camera activity is registered for ACTION_IMAGE_CAPTURE so the capture intent resolves
        // and the screen starts it.
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        screen.findViewById(R.id.take_voice_image).performClick();
        // The first click only asks for the CAMERA permission; the test then grants it and
        // delivers the request result itself.
        assertTrue(List.of(shadowOf(screen).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.CAMERA));
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        screen.onRequestPermissionsResult(987, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult shot = shadowOf(screen).getNextStartedActivityForResult();
        // The photo is written where EXTRA_OUTPUT points, 640 px wide, at latitude 10.5.
        File shotFile = photo(new File(((Uri) shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 640, 10.5);
        shadowOf(screen).receiveResult(shot.intent, Activity.RESULT_OK, null);
        CropImageView cropper = screen.findViewById(R.id.voice_image);
        // The cropper decodes the image asynchronously; its whole-image rectangle stays null until
        // loading ends.
        waitFor(() -> cropper.getWholeImageRect() != null);
        assertEquals(640, cropper.getWholeImageRect().width());
        // Once loaded, the camera's file is gone from disk.
        assertFalse(shotFile.exists());
        // Cancel drops the camera photo, so its latitude is not the one checked after the upload.
        screen.findViewById(R.id.cancel_record).performClick();

        // A gallery image is cropped to 16:9 and shown as the preview.
        screen.findViewById(R.id.voice_image_placeholder).performClick();
        ShadowActivity.IntentForResult gallery = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        // The gallery image is 800 px wide at latitude 50.0875; this is the location the upload's
        // EXIF check expects.
        File picked = photo(new File(screen.getCacheDir(), "picked.jpg"), 800, 50.0875);
        shadowOf(screen).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // Waiting for width 800 rather than any image keeps an earlier 640 px load from passing
        // the check.
        waitFor(() -> cropper.getWholeImageRect() != null && cropper.getWholeImageRect().width() == 800);
        screen.findViewById(R.id.accept_record).performClick();
        Bitmap preview = ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.voice_image_placeholder)).getDrawable()).getBitmap();
        // The 800 by 600 source is cropped to about 1.778; the 0.02 tolerance covers rounding to
        // whole pixels.
        assertEquals(16 / 9f, preview.getWidth() / (float) preview.getHeight(), 0.02);

        // Record (the microphone writes the file), stop, replay.
        screen.findViewById(R.id.record_button).performClick();
        // The file is written after recording starts, as if the microphone had produced it.
        Files.write(new File(screen.getCacheDir(), "record.m4a").toPath(), AUDIO);
        // 5500 ms of recording shows "00:05", so the timer drops partial seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5500));
        assertEquals("00:05", text(screen.getWindow().getDecorView(), R.id.progress_text));
        screen.findViewById(R.id.record_button).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.record_replay).getVisibility());
        assertEquals("00:05", text(screen.findViewById(R.id.record_replay), R.id.poster_time));
        // The shadow player accepts only registered sources; this makes the recorded file play for
        // 5000 ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new File(screen.getCacheDir(), "record.m4a").getPath()),
                new ShadowMediaPlayer.MediaInfo(5000, 0));
        screen.findViewById(R.id.item_play).performClick();
        // The shared player can be null until the first playback creates it, hence the null check.
        waitFor(() -> DashboardActivity.player != null && DashboardActivity.player.isPlaying());
        // The second click stops the replay before the upload starts.
        screen.findViewById(R.id.item_play).performClick();

        // Accept uploads everything and returns to the dashboard.
        shadowOf(screen).clearNextStartedActivities();
        // Clearing first means the peek below can only see the start caused by this accept.
        screen.findViewById(R.id.accept_record).performClick();
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent dashboard = shadowOf(screen).getNextStartedActivity();
        assertEquals(DashboardActivity.class.getName(), dashboard.getComponent().getClassName());

        // Page 1 lists the newest voice first, so index 0 is the one just uploaded.
        Map<String, Object> voice = list(call(ApiTaskMethod.GET_VOICES, params("recipient", me.username, "page", "1")), "voices").get(0);
        assertEquals("Rainy day", voice.get("name"));
        // 5.5 s recorded is stored as a length of 5; Gson reads untyped JSON numbers as Double,
        // hence 5.0.
        assertEquals(5.0, voice.get("length"));
        assertEquals(List.of("calm", "rain"), voice.get("tags"));
        // The EXIF text is the failure message; "50°" matches the gallery photo's latitude
        // 50.0875, not the cancelled 10.5.
        assertTrue((String) voice.get("exif"), ((String) voice.get("exif")).contains("\"GPS Latitude\":\"50°"));
        // The server stores the files under data/voice/<user>/<code>: the audio as .m4a, the image
        // with its extension, and the full image with -full before its extension.
        File stored = SERVER.getFilesDir().resolve("data/voice/" + me.username + "/" + voice.get("code")).toFile();
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(stored.getPath() + ".m4a").toPath()));
        assertTrue(new File(stored.getPath() + "." + voice.get("image")).isFile());
        assertTrue(new File(stored.getPath() + "-full." + voice.get("imageFull")).isFile());

        // The new voice shows on the dashboard and the profile, with its image.
        for (ActivityNavigation list : new ActivityNavigation[]{
                Robolectric.buildActivity(DashboardActivity.class, dashboard).setup().get(),
                Robolectric.buildActivity(ProfileActivity.class).setup().get()}) {
            // row finds the row in the list whose item_name text is "Rainy day"; the image view
            // must be shown on both screens.
            View row = row(list.findViewById(R.id.voice_list), R.id.item_name, "Rainy day");
            assertEquals(View.VISIBLE, row.findViewById(R.id.voice_image).getVisibility());
        }

        // The next voice, with no image, is sent with no location.
        screen.findViewById(R.id.record_button).performClick();
        Files.write(new File(screen.getCacheDir(), "record.m4a").toPath(), AUDIO);
        screen.findViewById(R.id.record_button).performClick();
        // Setting BLOCK_NAVIGATION_UNTIL to -1 lifts the navigation block, so this second accept
        // can start the dashboard again soon after the first.
        ReflectionHelpers.setStaticField(NavigationListener.class, "BLOCK_NAVIGATION_UNTIL", -1L);
        shadowOf(screen).clearNextStartedActivities();
        screen.findViewById(R.id.accept_record).performClick();
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        // With no image there is no EXIF source, so the voice is stored with an empty exif string.
        assertEquals("", list(call(ApiTaskMethod.GET_VOICES, params("recipient", me.username, "page", "1")), "voices").get(0).get("exif"));
    }

    @Test
    public void deniedMicrophoneOrUnreadableRecordingResetsTheForm() {
        registerAndLogIn(newName("deny"));
        RecordActivity screen = Robolectric.buildActivity(RecordActivity.class).setup().get();
        // A crash must fail this test, not end the test JVM.
        Thread.setDefaultUncaughtExceptionHandler(null);
        ((EditText) screen.findViewById(R.id.voice_name)).setText("No mic");
        // The tag picker is not built here; a result with one tag is fed straight into the intent
        // it was started with.
        screen.findViewById(R.id.voice_tags).performClick();
        Intent tags = new Intent().putStringArrayListExtra("tags", new ArrayList<>(List.of("talk")));
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_OK, tags);

        // With the permission denied, the record click asks again, and the test delivers the
        // denial itself.
        shadowOf(app()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        screen.findViewById(R.id.record_button).performClick();
        screen.onRequestPermissionsResult(987, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(screen.isRecording());
        // No recording starts, and a dialog titled with the microphone-permission text is shown.
        assertEquals(screen.getString(R.string.allow_microphone_permissions), shadowOf(ShadowDialog.getLatestDialog()).getTitle());

        // The microphone wrote no file: the upload cannot read it, and the form comes back.
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Start and stop with nothing written, so the upload finds no file.
        screen.findViewById(R.id.record_button).performClick();
        screen.findViewById(R.id.record_button).performClick();
        screen.findViewById(R.id.accept_record).performClick();
        // Hiding the replay panel marks the reset form, and the name field is editable again.
        waitFor(() -> screen.findViewById(R.id.record_replay).getVisibility() == View.GONE);
        assertTrue(screen.findViewById(R.id.voice_name).isEnabled());
    }

    @Test
    public void shortNameOrNoTagRecordsNothingAndAtMostThreeTagsArePicked() {
        registerAndLogIn(newName("rul"));
        RecordActivity screen = Robolectric.buildActivity(RecordActivity.class).setup().get();
        EditText name = screen.findViewById(R.id.voice_name);
        // A one-character name is refused with the length dialog before any recording starts.
        name.setText("R");
        screen.findViewById(R.id.record_button).performClick();
        assertEquals(screen.getString(R.string.voice_name_too_short_or_long), shadowOf(ShadowDialog.getLatestDialog()).getTitle());
        // "Rain" passes the name check, but with no tag the category dialog stops the recording.
        name.setText("Rain");
        screen.findViewById(R.id.record_button).performClick();
        assertEquals(screen.getString(R.string.voice_must_contain_at_least_1_category), shadowOf(ShadowDialog.getLatestDialog()).getTitle());
        assertFalse(screen.isRecording());

        // The picker opens with three tags already chosen through the confirmTags extra.
        Intent intent = new Intent(app(), TagActivity.class).putStringArrayListExtra("confirmTags", new ArrayList<>(List.of("a1", "b2", "c3")));
        TagActivity picker = Robolectric.buildActivity(TagActivity.class, intent).setup().get();
        // A fourth tag is refused with the error on the search field, and the chosen tags stay the
        // same.
        tapTags(picker, "d4");
        assertEquals(screen.getString(R.string.max_three_tags), ((EditText) picker.findViewById(R.id.search_field)).getError().toString());
        // Tapping "a1" again removes it, which leaves room for "d4"; the result keeps the
        // remaining order and appends the new tag.
        tapTags(picker, "a1", "d4");
        picker.findViewById(R.id.confirm_tags).performClick();
        assertEquals(List.of("b2", "c3", "d4"), shadowOf(picker).getResultIntent().getStringArrayListExtra("tags"));
    }

    @Test
    public void uploadLengthIsClampedToOneToSixtySeconds() throws IOException {
        User me = registerAndLogIn(newName("len"));
        RecordActivity screen = Robolectric.buildActivity(RecordActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.voice_name)).setText("Long one");
        screen.findViewById(R.id.voice_tags).performClick();
        Intent tags = new Intent().putStringArrayListExtra("tags", new ArrayList<>(List.of("talk")));
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_OK, tags);

        // Recording stops by itself at 60 seconds; one stopped at once is sent as 1 second.
        for (long millis : new long[]{75000, 0}) {
            screen.findViewById(R.id.record_button).performClick();
            Files.write(new File(screen.getCacheDir(), "record.m4a").toPath(), AUDIO);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
            if (millis == 0) {
                screen.findViewById(R.id.record_button).performClick();
            }
            // The user records again later than the navigation debounce.
            ReflectionHelpers.setStaticField(NavigationListener.class, "BLOCK_NAVIGATION_UNTIL", -1L);
            shadowOf(screen).clearNextStartedActivities();
            screen.findViewById(R.id.accept_record).performClick();
            // The upload has ended on the screen once it starts the dashboard; only then is the file free.
            waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        }
        List<Map<String, Object>> voices = list(call(ApiTaskMethod.GET_VOICES, params("recipient", me.username, "page", "1")), "voices");
        // The 0 ms recording is newest, so it is index 0 with length 1.0; the 75-second one is
        // index 1, clamped to 60.0.
        assertEquals(1.0, voices.get(0).get("length"));
        assertEquals(60.0, voices.get(1).get("length"));
    }

    private static void tapTags(TagActivity picker, String... tags) {
        // Each tag is typed into the search field so that its row appears, then the row whose
        // voice_tag text matches is clicked.
        RecyclerView list = picker.findViewById(R.id.search_list);
        for (String tag : tags) {
            ((EditText) picker.findViewById(R.id.search_field)).setText(tag);
            row(list, R.id.voice_tag, tag).findViewById(R.id.voice_tag).performClick();
        }
    }

    /** A JPEG as a camera makes it, with the GPS position in its EXIF data. */
    private static File photo(File file, int width, double latitude) throws IOException {
        file.getParentFile().mkdirs();
        // The height is three quarters of the width, for example 640 by 480 or 800 by 600.
        Bitmap bitmap = Bitmap.createBitmap(width, width * 3 / 4, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(file.getPath());
        // Only the latitude varies between calls; the longitude is fixed at 14.42.
        exif.setLatLong(latitude, 14.42);
        // saveAttributes rewrites the JPEG on disk with the GPS tags included.
        exif.saveAttributes();
        return file;
    }
}

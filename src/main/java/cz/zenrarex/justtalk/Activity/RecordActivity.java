/*
 * Builds and uploads a voice post: a name of 2 to 40 characters, at least one tag chosen in
 * TagActivity, an optional cropped picture with its GPS EXIF data, and an audio recording made by
 * the base class. Gallery and camera images come back in onActivityResult, which swaps the form
 * for a cropper until the user accepts or cancels. After recording stops, the user can replay the
 * take and then discard it or upload it on a worker thread. finishRecording then clears the post
 * fields, and goes to the dashboard on success or restores the form on failure.
 */
package cz.zenrarex.justtalk.Activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.canhub.cropper.CropImageView;
import com.drew.imaging.ImageMetadataReader;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.Tag;
import com.drew.metadata.exif.GpsDirectory;
import com.google.gson.Gson;

import cz.zenrarex.justtalk.Api.ApiCommunicator;
import cz.zenrarex.justtalk.Api.ApiFile;
import cz.zenrarex.justtalk.Api.ApiResponse;
import cz.zenrarex.justtalk.Api.ApiTask;
import cz.zenrarex.justtalk.Api.ApiTaskMethod;
import cz.zenrarex.justtalk.Api.Entity.Playable;
import cz.zenrarex.justtalk.Listener.ItemPlayListener;
import cz.zenrarex.justtalk.R;
import cz.zenrarex.justtalk.Utils.MultipartUtility;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class RecordActivity extends ActivityNavigation {
    /**
     * Separate request codes let onActivityResult tell apart the tag screen, the gallery and the
     * camera results.
     */
    private final static int VOICE_TAGS_REQUEST_CODE = 618;
    private final static int VOICE_IMAGE_REQUEST_CODE = 619;
    private final static int TAKE_VOICE_IMAGE_REQUEST_CODE = 620;

    private CropImageView voiceImageView;
    /**
     * voiceImageFull is taken when an image finishes loading into the cropper, at most 1920x1080;
     * voiceImage is the accepted 1280x720 crop. Images are uploaded only when both are set.
     */
    private Bitmap voiceImageFull = null, voiceImage = null;
    private ArrayList<String> voiceTags = new ArrayList<>();

    /**
     * JSON object mapping GPS tag names to their descriptions, or an empty string when the image
     * has none.
     */
    private String voiceExifLocation = "";
    /**
     * File name of the camera photo. It is kept from launching the camera until its result is
     * handled, so each getImageFile call points at the same file, and resetCroppingUI clears it.
     */
    private String takeVoicePhotoPath = "";
    private String voiceName = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_record);

        overridePendingTransition(0,0);
        super.onCreate(savedInstanceState);

        voiceImageView = findViewById(R.id.voice_image);
    }

    public void onVoiceTagClick(View view) {
        Intent intent = new Intent(RecordActivity.this, TagActivity.class);
        // The current tags go along as confirmTags; the tags extra of the result replaces the
        // list.
        intent.putExtra("resetNavigation", true);
        intent.putExtra("confirmTags", voiceTags);
        startActivityForResult(intent, VOICE_TAGS_REQUEST_CODE);
    }

    public void onVoiceImageClick(View view) {
        getPermissions(new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, allow -> {
            if (!allow) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.allow_storage_permissions)
                        .setPositiveButton(R.string.understood, null)
                        .show();
                return;
            }

            startActivityForResult(
                    new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
                    VOICE_IMAGE_REQUEST_CODE
            );
        });
    }

    public void onTakeVoiceImageClick(View view) {
        getPermissions(new String[] {
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA
        }, allow -> {
            if (!allow) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.allow_camera_permissions)
                        .setPositiveButton(R.string.understood, null)
                        .show();
                return;
            }

            StrictMode.VmPolicy policy = new StrictMode.VmPolicy.Builder().build();
            StrictMode.setVmPolicy(policy);

            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            // If no app can take the picture, nothing happens.
            if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(getImageFile()));
                startActivityForResult(takePictureIntent, TAKE_VOICE_IMAGE_REQUEST_CODE);
            }
        });
    }

    private File getImageFile() {
        // The name is made once per crop session, e.g. JT_<millis>.jpg in the public Downloads
        // folder, and is reused until resetCroppingUI clears it.
        if (takeVoicePhotoPath.isEmpty())
            takeVoicePhotoPath = "JT_" + System.currentTimeMillis() + ".jpg";

        return new File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                takeVoicePhotoPath
        );
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A tag result is taken whenever data comes back, whatever the result code. Images are
        // handled only on RESULT_OK, and a gallery pick also needs data; the camera writes to the
        // file from getImageFile instead.
        if (requestCode == VOICE_TAGS_REQUEST_CODE && data != null) {
            voiceTags = data.getStringArrayListExtra("tags");

            updateTagUI();
            return;
        } else if ((requestCode != VOICE_IMAGE_REQUEST_CODE && requestCode != TAKE_VOICE_IMAGE_REQUEST_CODE)
                || resultCode != RESULT_OK || (requestCode == VOICE_IMAGE_REQUEST_CODE && data == null)) {
            return;
        }

        // The form and tag slots are hidden while the cropper is shown; resetCroppingUI brings
        // them back.
        findViewById(R.id.voice_name).setVisibility(View.GONE);
        findViewById(R.id.voice_tags).setVisibility(View.GONE);

        findViewById(R.id.tag_1).setVisibility(View.GONE);
        findViewById(R.id.tag_2).setVisibility(View.GONE);
        findViewById(R.id.tag_3).setVisibility(View.GONE);

        findViewById(R.id.voice_image_placeholder).setVisibility(View.GONE);
        findViewById(R.id.pulsator).setVisibility(View.GONE);
        findViewById(R.id.progress_text).setVisibility(View.GONE);
        findViewById(R.id.take_voice_image).setVisibility(View.GONE);

        voiceImageView.setVisibility(View.VISIBLE);

        voiceImageView.setCropShape(CropImageView.CropShape.RECTANGLE);
        voiceImageView.setScaleType(CropImageView.ScaleType.CENTER_INSIDE);
        voiceImageView.setAutoZoomEnabled(true);
        voiceImageView.setShowProgressBar(true);

        ImageView accept = findViewById(R.id.accept_record);
        accept.setImageResource(R.drawable.crop_accept);
        accept.setOnClickListener(v -> {
            // The accepted crop is scaled to 1280x720, which matches the 16:9 ratio fixed once the
            // image has loaded.
            voiceImage = voiceImageView.getCroppedImage(1280, 720);
            ImageView imageView = findViewById(R.id.voice_image_placeholder);
            imageView.setImageBitmap(voiceImage);

            resetCroppingUI();
        });

        accept.setVisibility(View.VISIBLE);

        ImageView cancel = findViewById(R.id.cancel_record);
        cancel.setImageResource(R.drawable.crop_cancel);
        // A cancelled crop keeps the image before it, and so that image's location.
        String keptLocation = voiceExifLocation;
        cancel.setOnClickListener(v -> {
            voiceExifLocation = keptLocation;
            resetCroppingUI();
        });

        cancel.setVisibility(View.VISIBLE);

        // The gallery Uri is used when one is given, otherwise the camera file. EXIF is read
        // from its own stream before the cropper loads the image. A failure is only logged and
        // leaves the new image without a location.
        try (InputStream stream = requestCode == VOICE_IMAGE_REQUEST_CODE && data.getData() != null
                    ? getContentResolver().openInputStream(data.getData())
                    : getContentResolver().openInputStream(Uri.fromFile(getImageFile()))) {
            voiceExifLocation = loadLocationFromFile(stream);
        } catch (Exception e) {
            voiceExifLocation = "";
            e.printStackTrace();
        }

        voiceImageView.setImageUriAsync(requestCode == VOICE_IMAGE_REQUEST_CODE ? data.getData() : Uri.fromFile(getImageFile()));
        voiceImageView.setOnSetImageUriCompleteListener((cropImageView, uri, error) -> {
            // The full image is taken after loading but before the 16:9 ratio is fixed.
            voiceImageFull = voiceImageView.getCroppedImage(1920, 1080, CropImageView.RequestSizeOptions.RESIZE_FIT);

            File file = getImageFile();
            // This removes the camera photo. For a gallery pick, getImageFile makes up a new name
            // for a file that does not exist, so the delete does nothing.
            file.delete();

            voiceImageView.setAspectRatio(16, 9);
            voiceImageView.setFixedAspectRatio(true);
        });
    }

    private void resetCroppingUI() {
        findViewById(R.id.voice_name).setVisibility(View.VISIBLE);
        findViewById(R.id.voice_tags).setVisibility(View.VISIBLE);
        updateTagUI();

        findViewById(R.id.voice_image_placeholder).setVisibility(View.VISIBLE);
        findViewById(R.id.pulsator).setVisibility(View.VISIBLE);
        findViewById(R.id.progress_text).setVisibility(View.VISIBLE);
        findViewById(R.id.take_voice_image).setVisibility(View.VISIBLE);

        voiceImageView.setVisibility(View.GONE);

        takeVoicePhotoPath = "";

        findViewById(R.id.accept_record).setVisibility(View.GONE);
        findViewById(R.id.cancel_record).setVisibility(View.GONE);
    }

    private void updateTagUI() {
        // Tag slots 1 and 2 show when the list holds at least that many tags, and slot 3 only when
        // it holds exactly three; a hidden slot's ConstraintLayout is gone and its text is empty.
        TextView tag_1 = findViewById(R.id.tag_1).findViewById(R.id.voice_tag);
        ((ConstraintLayout)tag_1.getParent()).setVisibility(voiceTags.size() >= 1 ? View.VISIBLE : View.GONE);
        tag_1.setText(voiceTags.size() >= 1 ? voiceTags.get(0) : "");

        TextView tag_2 = findViewById(R.id.tag_2).findViewById(R.id.voice_tag);
        ((ConstraintLayout)tag_2.getParent()).setVisibility(voiceTags.size() >= 2 ? View.VISIBLE : View.GONE);
        tag_2.setText(voiceTags.size() >= 2 ? voiceTags.get(1) : "");

        TextView tag_3 = findViewById(R.id.tag_3).findViewById(R.id.voice_tag);
        ((ConstraintLayout)tag_3.getParent()).setVisibility(voiceTags.size() == 3 ? View.VISIBLE : View.GONE);
        tag_3.setText(voiceTags.size() == 3 ? voiceTags.get(2) : "");
    }

    private String loadLocationFromFile(InputStream stream) throws Exception {
        // Exceptions from the reader pass to the caller, which then leaves the location empty.
        Metadata metadata = ImageMetadataReader.readMetadata(stream);
        if (!metadata.containsDirectoryOfType(GpsDirectory.class))
            return "";

        Directory directory = metadata.getFirstDirectoryOfType(GpsDirectory.class);
        Map<String, String> values = new HashMap<>();

        // Tags that share a name overwrite each other, so the last one is kept.
        for (Tag tag : directory.getTags()) {
            values.put(tag.getTagName(), tag.getDescription());
        }

        return new Gson().toJson(values);
    }

    public void onButtonClick(View view) {
        // While recording, a click goes straight to the base class; the checks below run only
        // before a recording starts.
        if (recording) {
            super.onButtonClick(view);
            return;
        }

        EditText field = findViewById(R.id.voice_name);
        voiceName = field.getText().toString();

        // Length counts chars, so 2 to 40 inclusive passes; a one-letter name or a 41-character
        // name is refused.
        if (voiceName.length() < 2 || voiceName.length() > 40) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.voice_name_too_short_or_long)
                    .setPositiveButton(R.string.understood, null)
                    .show();
            return;
        }

        if (voiceTags.isEmpty()) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.voice_must_contain_at_least_1_category)
                    .setPositiveButton(R.string.understood, null)
                    .show();
            return;
        }

        super.onButtonClick(view);
    }

    protected boolean startRecording() {
        // The permission request is asynchronous: true is returned at once, and the real start
        // happens in the callback, possibly later.
        getPermissions(new String[] { Manifest.permission.RECORD_AUDIO }, allow -> {
            // A denial is told and reset like a failed start.
            if (!allow) {
                super.finishRecording(new ApiResponse());
                new AlertDialog.Builder(this)
                        .setTitle(R.string.allow_microphone_permissions)
                        .setPositiveButton(R.string.understood, null)
                        .show();
                return;
            }

            // If the base start fails, the inputs stay enabled; otherwise the name and image
            // inputs stay locked until clearView.
            if (!super.startRecording())
                return;

            findViewById(R.id.voice_name).setEnabled(false);
            findViewById(R.id.voice_image_placeholder).setEnabled(false);
            findViewById(R.id.take_voice_image).setEnabled(false);
        });

        return true;
    }

    public boolean stopRecording() {
        if (!super.stopRecording())
            return false;

        findViewById(R.id.pulsator).setVisibility(View.INVISIBLE);
        findViewById(R.id.progress_text).setVisibility(View.INVISIBLE);
        // The elapsed time is read before the counter is reset, and this copy feeds both the
        // replay length and the upload.
        int uploadTime = recordTimeTask.recordTime;

        recordTimeTask.recordTime = 0;

        findViewById(R.id.record_replay).setVisibility(View.VISIBLE);
        // Replay uses the local output file path with a fixed unique code.
        findViewById(R.id.item_play).setOnClickListener(new ItemPlayListener(this, findViewById(R.id.item_play), new Playable() {
            @Override
            public String getPlayURL(Activity context) {
                return getOutputFile().getPath();
            }

            @Override
            public int getLength() {
                return uploadTime;
            }

            @Override
            public String getUniqueCode() {
                return "voicerecord";
            }
        }));

        ((TextView)findViewById(R.id.poster_time)).setText(DateUtils.formatElapsedTime(uploadTime));

        ImageView accept = findViewById(R.id.accept_record);
        ImageView cancel = findViewById(R.id.cancel_record);

        accept.setImageResource(R.drawable.record_accept);
        // Accepting hides both buttons and removes its own listener, so a second tap cannot start
        // another upload; reading the files and sending the request run on a new thread.
        accept.setOnClickListener(v -> {
            accept.setVisibility(View.GONE);
            cancel.setVisibility(View.GONE);

            toggleGif(true);
            accept.setOnClickListener(null);

            new Thread(() -> uploadToURL(uploadTime)).start();
        });

        accept.setVisibility(View.VISIBLE);

        cancel.setImageResource(R.drawable.record_cancel);
        // Cancel calls the base finishRecording, not the override, so the name, tags, image and
        // location stay for the next take.
        cancel.setOnClickListener(v -> {
            super.finishRecording(new ApiResponse());
            clearView();
        });

        cancel.setVisibility(View.VISIBLE);
        return true;
    }

    private void uploadToURL(int uploadTime) {
        HashMap<String, String> parameters = new HashMap<String, String>() {{
            put("name", voiceName);
            // Length is clamped to 1 to 60 seconds, so 0 is sent as 1 and 75 as 60.
            put("length", Integer.toString(Math.max(1, Math.min(60, uploadTime))));
            put("exif", voiceExifLocation);

            if (!voiceTags.isEmpty()) {
                put("tags", new Gson().toJson(voiceTags));
            }
        }};

        Map<String, ApiFile> fileParameters = new HashMap<>();
        try {
            fileParameters.put("voiceRecording", new ApiFile("voiceRecording", MultipartUtility.readToBytes(getOutputFile())));

            // Both images are sent, or neither.
            if (voiceImage != null && voiceImageFull != null) {
                fileParameters.put("voiceImage", new ApiFile("voiceImage", MultipartUtility.readToBytes(voiceImage)));
                fileParameters.put("voiceImageFull", new ApiFile("voiceImageFull", MultipartUtility.readToBytes(voiceImageFull)));
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A read failure ends the recording with the default response on the UI thread, since
            // views must not be touched from the worker thread.
            runOnUiThread(() -> finishRecording(ApiCommunicator.getDefaultResponse()));
            return;
        }

        // The ApiTask callback also switches to the UI thread before calling finishRecording.
        new ApiTask(this, ApiTaskMethod.UPLOAD_VOICE, response -> runOnUiThread(() -> finishRecording(response)), parameters, fileParameters);
    }

    protected void finishRecording(ApiResponse response) {
        // Base cleanup runs first. The tags are kept, while the name, images and location are
        // cleared whatever the outcome.
        super.finishRecording(response);

        voiceImageFull = null;
        voiceImage = null;
        voiceExifLocation = "";
        voiceName = "";

        // Success moves to the dashboard; a failure restores the form for another try.
        if (response.status) {
            navigationListener.action(R.id.navigation_dashboard);
        } else {
            clearView();
        }
    }

    private void clearView() {
        // Puts the form back into its ready state: default time text, inputs enabled, and the
        // replay and accept/cancel controls hidden.
        TextView textView = findViewById(R.id.progress_text);
        textView.setVisibility(View.VISIBLE);
        textView.setText(R.string.default_time);

        findViewById(R.id.voice_name).setEnabled(true);

        findViewById(R.id.voice_image_placeholder).setEnabled(true);
        findViewById(R.id.take_voice_image).setEnabled(true);
        findViewById(R.id.pulsator).setVisibility(View.VISIBLE);
        findViewById(R.id.record_replay).setVisibility(View.GONE);
        findViewById(R.id.accept_record).setVisibility(View.GONE);
        findViewById(R.id.cancel_record).setVisibility(View.GONE);
    }

    protected View getListView() {
        return findViewById(R.id.layout_record);
    }
}

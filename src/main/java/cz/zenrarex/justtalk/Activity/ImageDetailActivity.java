/*
 * Full-screen dialog that displays a voice's image with close, like, share and comment controls.
 * The caller must set the public voice field before the view is created, because onCreateView
 * reads it immediately. onCreateView inflates the layout, passes it to the inherited initUI() and
 * loads the image through the hosting app Activity. getUISettings() maps setting keys to this
 * layout's view ids and white drawables for the inherited code. onActivityCreated then moves the
 * close button and help view clear of the system bars.
 */
package cz.zenrarex.justtalk.Activity;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;

import cz.zenrarex.justtalk.Api.Entity.Voice;
import cz.zenrarex.justtalk.R;
import cz.zenrarex.justtalk.Utils.UiUtils;

import java.util.HashMap;
import java.util.Map;

public class ImageDetailActivity extends DialogDetail {

    public Voice voice;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Dialog dialog = getDialog();
        // Without a dialog there are no dialog views to adjust, so the system bar offsets are
        // skipped.
        if (dialog == null) {
            return;
        }

        /**
         * Offset the views by the status bar and navigation bar heights.
         */
        int statusBarHeight = UiUtils.getResourceHeight(getDialog().getContext(), "status_bar_height");
        View closeButton = dialog.findViewById(R.id.image_dialog_close);
        // Top padding equal to the status bar height keeps the close button below the status bar.
        closeButton.setPadding(0, statusBarHeight, 0, 0);

        int navigationBarHeight = UiUtils.getResourceHeight(getDialog().getContext(), "navigation_bar_height");

        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) dialog.findViewById(R.id.help_view).getLayoutParams();
        // A bottom margin equal to the navigation bar height lifts the help view above the
        // navigation bar.
        params.setMargins(0, 0, 0, navigationBarHeight);
        dialog.findViewById(R.id.help_view).setLayoutParams(params);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_image_detail, container, false);

        initUI(view);

        view.findViewById(R.id.image_dialog_comment).setOnClickListener(
                v -> {
                    // A tap on comment is passed on through the inherited consumer, tagged as
                    // TYPE_IMAGE_COMMENT.
                    consumer.accept(TYPE_IMAGE_COMMENT);
                });

        ImageView image = view.findViewById(R.id.image_dialog_image);

        // The full-size image is used when voice.imageFull is non-empty. For username "u1", code
        // "c9" and imageFull "png" the path is "u1/c9-full.png"; with imageFull "" and image "jpg"
        // it is "u1/c9.jpg".
        String imagePath =
                voice.imageFull.isEmpty() ? "." + voice.image : "-full." + voice.imageFull;
        ((Activity)getActivity()).loadImage(image, Activity.IMAGE_TYPE_VOICE, voice.author.username + '/' + voice.code + imagePath);

        return view;
    }

    @Override
    protected Map<String, Integer> getUISettings() {
        return new HashMap<String, Integer>() {{
            put("CLOSE_BUTTON_ID", R.id.image_dialog_close);
            put("LIKE_BUTTON_ID", R.id.image_dialog_like);
            put("SHARE_BUTTON_ID", R.id.image_dialog_share);
            put("LIKED_DRAWABLE", R.drawable.voice_below_liked_white);
            put("LIKE_DRAWABLE", R.drawable.voice_below_like_white);
            put("SHARED_DRAWABLE", R.drawable.voice_below_shared_white);
            put("SHARE_DRAWABLE", R.drawable.voice_below_share_white);
        }};
    }

    @Override
    public Voice getVoice() {
        return voice;
    }
}

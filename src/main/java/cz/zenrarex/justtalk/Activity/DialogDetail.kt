/*
 * Shows a full-screen dialog for one voice, with close, like and share buttons that subclasses
 * wire up through getUISettings, a map of view ids and drawables keyed by fixed strings. initUI
 * finds each button by its mapped id. It sets the like and share icons from the voice's flags. A
 * like or share click passes a TYPE_IMAGE_* code to consumer and then redraws the icon. consumer
 * must be assigned before either button is clicked, or the lateinit access throws.
 */
package cz.zenrarex.justtalk.Activity

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import androidx.fragment.app.DialogFragment
import cz.zenrarex.justtalk.Api.Entity.Voice
import java.util.function.Consumer

abstract class DialogDetail : DialogFragment() {

    /**
     * Read again on every icon refresh, so the icon follows whatever voice the subclass currently
     * returns.
     */
    protected abstract fun getVoice(): Voice?

    protected abstract fun getUISettings(): Map<String, Int>

    /**
     * Receives TYPE_IMAGE_LIKE or TYPE_IMAGE_SHARE on button clicks; the subclass decides what the
     * action actually does.
     */
    lateinit var consumer: Consumer<Int>

    companion object {

        const val TYPE_IMAGE_LIKE = 0
        const val TYPE_IMAGE_COMMENT = 1
        const val TYPE_IMAGE_SHARE = 2

    }

    /**
     * Stretches the dialog window to fill the screen in both directions and lets it draw behind
     * the status bar with its own bar background instead of a translucent one.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        dialog?.window?.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        dialog?.window?.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
    }

    protected open fun initUI(view: View?) {
        view?.findViewById<View>(getUISettings()["CLOSE_BUTTON_ID"] ?: -1 )?.setOnClickListener { dismiss() }

        val likeButton = view?.findViewById<ImageView>(getUISettings()["LIKE_BUTTON_ID"] ?: -1)

        if (likeButton != null) {
            // Shows the liked icon only when likedByUser is true; null counts as not liked.
            setImageResource(likeButton, getVoice()?.likedByUser, getUISettings()["LIKED_DRAWABLE"], getUISettings()["LIKE_DRAWABLE"])
        }

        likeButton?.setOnClickListener {

            consumer.accept(TYPE_IMAGE_LIKE)
            // Redrawn after accept returns, so the icon shows the flag as it stands once the
            // consumer has run.
            setImageResource(likeButton, getVoice()?.likedByUser, getUISettings()["LIKED_DRAWABLE"], getUISettings()["LIKE_DRAWABLE"])
        }

        val shareButton = view?.findViewById<ImageView>(getUISettings()["SHARE_BUTTON_ID"] ?: -1)

        if (shareButton != null) {
            setImageResource(shareButton, getVoice()?.sharedByUser, getUISettings()["SHARED_DRAWABLE"], getUISettings()["SHARE_DRAWABLE"])
        }

        shareButton?.setOnClickListener {

            consumer.accept(TYPE_IMAGE_SHARE)
            setImageResource(shareButton, getVoice()?.sharedByUser, getUISettings()["SHARED_DRAWABLE"], getUISettings()["SHARE_DRAWABLE"])
        }
    }

    fun setImageResource(imageView: ImageView, condition: Boolean?, whenTrue: Int?, whenFalse: Int?) {
        // true == condition makes a null condition choose whenFalse.
        imageView.setImageResource(if (true == condition) whenTrue ?: -1 else whenFalse ?: -1)
    }

}

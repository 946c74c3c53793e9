/*
 * Shows the voice at voicesPosition in the host activity's voice_list adapter in a dialog, plays
 * it, and steps to the next or previous voice. The companion fields are shared by every instance
 * and outlive a dismissal, so voicesPosition must point at the wanted voice before the dialog is
 * shown. onCreateView calls initUI. initUI lets the base class wire close, like and share, then
 * fills in the image, name and length. It sets consumer so like and share clicks land on the
 * matching list row, and finally replaces the running player with one for this voice. Next and
 * previous move voicesPosition and rerun initUI on the same view.
 */
package cz.zenrarex.justtalk.Activity

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import cz.zenrarex.justtalk.Adapter.Adapter
import cz.zenrarex.justtalk.Adapter.VoiceListAdapter
import cz.zenrarex.justtalk.Api.Entity.Voice
import cz.zenrarex.justtalk.Listener.ItemPlayListener
import cz.zenrarex.justtalk.R
import cz.zenrarex.justtalk.Utils.UiUtils
import java.util.function.Consumer

/**
 * Dialog showing the detail of a voice from the voice list.
 *
 */
class VoiceDetailActivity : DialogDetail() {

    companion object {
        var player: ItemPlayListener? = null
        var playerPaused: Boolean = false
        var voicesPosition = 0
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.activity_voice_detail, container, false)
        initUI(view)
        return view
    }

    /**
     * Passes the current player one more click with a hidden ImageView and the progress bar, then
     * drops it so a later dialog starts without it.
     */
    override fun onDismiss(dialog: DialogInterface) {
        val dummyView = ImageView(activity as Context)
        dummyView.visibility = View.GONE
        player?.onClick(dummyView, view?.findViewById<ProgressBar>(R.id.progress_bar))
        player = null
    }

    private fun initLikeShareButton() {

        val voiceList = activity?.findViewById<RecyclerView>(R.id.voice_list)

        voiceList?.let {
            // Scrolls the list one row past the shown voice unless voicesPosition already equals
            // the item count. For example, voicesPosition 3 of 10 items scrolls to 4.
            val position = if (voicesPosition == it.layoutManager?.itemCount) voicesPosition else voicesPosition + 1
            it.smoothScrollToPosition(position)
        }

        // Replays a like or share click on the list row itself, so the row's own handler performs
        // the action. The row is found at voicesPosition plus the adapter's extra offset, for
        // example 2 + 1 gives row 3. If that row is not laid out, findViewByPosition yields null
        // and nothing happens.
        consumer = Consumer { type ->
            val itemView = voiceList?.layoutManager?.findViewByPosition(voicesPosition + ((voiceList?.adapter as Adapter?)?.extra ?: 0)) as RelativeLayout?

            when (type) {
                TYPE_IMAGE_LIKE -> itemView?.findViewById<ImageView>(R.id.item_like)?.also {
                    it.callOnClick()
                }
                TYPE_IMAGE_SHARE -> itemView?.findViewById<ImageView>(R.id.item_share)?.also {
                    it.callOnClick()
                }
            }
        }
    }

    override fun initUI(view: View?) {
        super.initUI(view)

        val activity = activity as Activity?
        val dummyView = ImageView(activity)
        dummyView.visibility = View.GONE

        val listener = View.OnClickListener {
            dismiss()
        }

        view?.findViewById<View>(R.id.voice_dialog_close)?.setOnClickListener(listener)
        // This dismiss listener is replaced in initPlayerUI, which runs later and sets a
        // play/pause toggle on the same view.
        view?.findViewById<View>(R.id.voice_detail_pause)?.setOnClickListener(listener)
        dialog?.setOnDismissListener { dismiss() }
        dialog?.setOnCancelListener { dismiss() }

        val dialogImage = view?.findViewById<ImageView>(R.id.voice_dialog_image)
        val image = getVoice()?.image
        if (image != null && image.isNotEmpty()) {
            // Image path is username/code.image, loaded only when the voice has a non-empty image
            // name.
            activity?.loadImage(dialogImage, Activity.IMAGE_TYPE_VOICE, "${getVoice()?.author?.username}/${getVoice()?.code}.${image}")
        } else {
            dialogImage?.setImageResource(R.drawable.placeholder)
        }

        val voiceName = view?.findViewById<TextView>(R.id.voice_name)
        UiUtils.applyMentionAnchors(voiceName, getVoice()?.name)
        view?.findViewById<TextView>(R.id.poster_name)?.text = getVoice()?.author?.username
        // Length is in seconds; 75 shows as 01:15, and a missing length shows 00:00.
        view?.findViewById<TextView>(R.id.poster_length)?.text = DateUtils.formatElapsedTime((getVoice()?.length ?: 0).toLong())

        initLikeShareButton()

        initPlayerUI(activity, getVoice(), view, dummyView)
    }

    private fun initPlayerUI(activity: Activity?, voice: Voice?, view: View?, dummyView: ImageView) {
        // Enabled icon only when a voice exists at voicesPosition + 1.
        view?.findViewById<ImageView>(R.id.voice_detail_next)?.setImageResource(if (hasNextVoice()) R.drawable.voice_detail_next else R.drawable.voice_detail_next_disabled)
        view?.findViewById<ImageView>(R.id.voice_detail_next)?.setOnClickListener {

            if (!hasNextVoice()) {
                return@setOnClickListener
            }
            // Rerunning initUI on the same view rewires every button and starts a player for the
            // new voice.
            voicesPosition++
            initUI(view)
        }
        view?.findViewById<ImageView>(R.id.voice_detail_previous)?.setImageResource(if (voicesPosition > 0) R.drawable.voice_detail_previous else R.drawable.voice_detail_previous_disabled)
        // The previous button gets a click handler only if it is visible when this runs.
        if (view?.findViewById<ImageView>(R.id.voice_detail_previous)?.visibility == View.VISIBLE) {
            view?.findViewById<ImageView>(R.id.voice_detail_previous)?.setOnClickListener {

                if (voicesPosition == 0) {
                    return@setOnClickListener
                }
                voicesPosition--
                initUI(view)
            }
        }

        view?.findViewById<View>(R.id.voice_detail_pause)?.setOnClickListener {

            // Acts only when both DashboardActivity.player and this dialog's player exist;
            // otherwise clicks leave the state unchanged.
            if (DashboardActivity.player != null && player != null) {
                if (playerPaused) {
                    DashboardActivity.player?.start()
                    (it as ImageView).setImageResource(R.drawable.voice_detail_pause)
                    player?.setStopActions(dummyView, view.findViewById(R.id.progress_bar))
                } else {
                    DashboardActivity.player?.pause()
                    (it as ImageView).setImageResource(R.drawable.voice_detail_play)
                }

                playerPaused = !playerPaused
            }
        }

        // Sends the old player one final click and clears it, resets the pause state and icon,
        // then creates a player for this voice and clicks it once with the hidden view and
        // progress bar.
        player?.onClick(dummyView, view?.findViewById(R.id.progress_bar))
        player = null
        playerPaused = false
        view?.findViewById<ImageView>(R.id.voice_detail_pause)?.setImageResource(R.drawable.voice_detail_pause)
        player = ItemPlayListener(activity, dummyView, voice, view?.findViewById(R.id.progress_bar))
        playerPaused = false
        player?.onClick(dummyView, view?.findViewById(R.id.progress_bar))
    }

    /**
     * Temporarily advances voicesPosition so getVoice reads the next index, then restores it. At
     * position 4 with 5 voices, getOrNull(5) is null, so the result is false.
     */
    private fun hasNextVoice(): Boolean {
        voicesPosition++
        val nextVoice = getVoice()
        voicesPosition--

        return nextVoice != null
    }

    /**
     * Keys match those read by DialogDetail.initUI.
     */
    override fun getUISettings(): Map<String, Int> {
        return mapOf(
            "CLOSE_BUTTON_ID" to R.id.voice_dialog_close,
            "LIKE_BUTTON_ID" to R.id.voice_detail_like,
            "LIKED_DRAWABLE" to R.drawable.voice_below_liked,
            "LIKE_DRAWABLE" to R.drawable.voice_below_like,
            "SHARE_BUTTON_ID" to R.id.voice_detail_share,
            "SHARED_DRAWABLE" to R.drawable.voice_below_shared,
            "SHARE_DRAWABLE" to R.drawable.voice_below_share,
        )
    }

    /**
     * Looked up from the host's list on each call; null when there is no activity, no list or
     * adapter, or voicesPosition is out of range.
     */
    override fun getVoice(): Voice? {

        val voiceList = activity?.findViewById<RecyclerView>(R.id.voice_list)
        val voices = (voiceList?.adapter as VoiceListAdapter?)?.voices

        return voices?.getOrNull(voicesPosition)
    }
}

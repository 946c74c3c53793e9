/*
 * Ticks once a second while the activity is recording, showing the elapsed time in progress_text
 * and stopping the recording after 60 seconds. The constructor only stores the activity, so the
 * caller must post the first run on activity.executor. Each tick reposts itself while that
 * executor stays non-null.
 */
package cz.zenrarex.justtalk.Task;

import android.text.format.DateUtils;
import android.widget.TextView;

import cz.zenrarex.justtalk.Activity.Activity;
import cz.zenrarex.justtalk.R;

@SuppressWarnings("WeakerAccess")
public class RecordTimeTask implements Runnable {

    public int recordTime = 0;
    private final Activity activity;

    public RecordTimeTask(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        TextView progressText = activity.findViewById(R.id.progress_text);
        if(activity.isRecording() && progressText != null && activity.executor != null) {
            // Pre-increment, so the first tick shows 1 second, formatted as "00:01".
            progressText.setText(DateUtils.formatElapsedTime(++recordTime));
            if(recordTime == 60) {
                activity.stopRecording();
                // Nulling the executor ends this loop and any later tick's check.
                activity.executor = null;
            }
            if(activity.executor != null) {
                activity.executor.postDelayed(this, 1000);
            }
        }
    }
}

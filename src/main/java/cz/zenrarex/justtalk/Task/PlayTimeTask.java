/*
 * Polls a MediaPlayer every 15 ms on the given Handler, storing whole seconds in
 * DashboardActivity.playTime and passing the millisecond position to progressBarAction unless
 * progressBlocked is set. The constructor schedules the first run. Polling stops once playTime is
 * -1, the action is null, or playTime reaches voiceLength.
 */
package cz.zenrarex.justtalk.Task;

import android.media.MediaPlayer;
import android.os.Handler;

import cz.zenrarex.justtalk.Activity.DashboardActivity;

public class PlayTimeTask implements Runnable {

    private final MediaPlayer player;
    private final int voiceLength;
    private final Handler executor;

    public PlayTimeTask(Handler executor, MediaPlayer mediaPlayer, int voiceLength) {
        this.player = mediaPlayer;
        this.voiceLength = voiceLength;
        this.executor = executor;
        this.executor.postDelayed(this, 15);
    }

    @Override
    public void run() {
        if(DashboardActivity.playTime != -1 && DashboardActivity.progressBarAction != null) {
            try {
                int currentPosition = player.getCurrentPosition();
                // Integer division keeps whole seconds: 2750 ms gives 2.
                DashboardActivity.playTime = currentPosition / 1000;
                if(!DashboardActivity.progressBlocked)
                    DashboardActivity.progressBarAction.accept(currentPosition);
            } catch(Exception e) {
                // Any failure reading the player resets playTime to 0, and polling continues.
                DashboardActivity.playTime = 0;
            }

            // voiceLength is compared with whole seconds; a value of 5 stops polling once the
            // position reaches 5000 ms.
            if(DashboardActivity.playTime < voiceLength) {
                executor.postDelayed(this, 15);
            }
        }
    }
}

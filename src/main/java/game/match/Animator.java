package game.match;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Counts the seconds of the smile and the reversed keys.
 */
public final class Animator {
    public int step;

    private Timer timer;

    /** Ends any running count and starts a new one from 0. */
    public final void startCount() {
        stopCount();
        step = 0;
        timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                step++;
            }
        }, 1000L, 1000L);
    }

    /** Ends the count. */
    public final void stopCount() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
}

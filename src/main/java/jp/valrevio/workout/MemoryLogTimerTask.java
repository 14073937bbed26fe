/*
 * A timer task that on each tick posts a MemoryLogRunnable to the given Handler, so the logging
 * runs on that Handler's thread.
 */
package jp.valrevio.workout;

import android.os.Handler;

import java.util.TimerTask;

class MemoryLogTimerTask extends TimerTask {
    MainFragmentActivity activity;
    Handler handler;

    MemoryLogTimerTask(MainFragmentActivity activity, Handler _handler) {
        super();
        handler     = _handler;
        this.activity   = activity;
    }

    @Override
    public void run() {
        handler.post(new MemoryLogRunnable(this));
    }
}

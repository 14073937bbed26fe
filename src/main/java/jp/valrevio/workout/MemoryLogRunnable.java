/*
 * Each time it runs, writes one debug log line with the runtime's free, used, total and maximum
 * heap in kilobytes.
 */
package jp.valrevio.workout;

import android.util.Log;

class MemoryLogRunnable implements Runnable {

    MemoryLogTimerTask timerTask;

    public MemoryLogRunnable(MemoryLogTimerTask _timerTask) {
        timerTask = _timerTask;
    }

    public void run() {
        // 端末情報の取得
        Runtime hRuntime = Runtime.getRuntime();
        // Each byte count is divided by 1024 and truncated, and used is total minus free.
        Log.d("MEMORY", "free:" + (int)(hRuntime.freeMemory() / 1024)
                + " / " + "used:" + (int)((hRuntime.totalMemory() - hRuntime.freeMemory()) / 1024)
                + " / " + "total:" + (int)(hRuntime.totalMemory() / 1024)
                + " / " + "max:" + (int)(hRuntime.maxMemory() / 1024)
                + "  (KB)");
    }

}

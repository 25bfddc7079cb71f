/*
 * Runs tick on the main thread at once and then every 500 ms until stop. start first removes any
 * pending run, so calling it twice does not double the rate.
 */
package com.galviLin;

import android.os.Handler;
import android.os.Looper;

final class BlinkTimer {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable repeat = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, 500);
        }
    };
    BlinkTimer(Runnable tick) {
        this.tick = tick;
    }
    void start() {
        handler.removeCallbacks(repeat);
        handler.post(repeat);
    }
    void stop() {
        handler.removeCallbacks(repeat);
    }
}

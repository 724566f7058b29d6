package com.mivorio.dev739462.app897220;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a blink step on the main thread at a steady pace between {@link #start()} and {@link #stop()}.
 */
public class BlinkController {

    /**
     * Time between two blink steps, in milliseconds.
     */
    private static final long BLINK_INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable blinkStep;

    private boolean blinking;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            blinkStep.run();
            handler.postDelayed(this, BLINK_INTERVAL_MILLIS);
        }
    };

    /**
     * @param blinkStep what to run at each blink step
     */
    public BlinkController(Runnable blinkStep) {
        this.blinkStep = blinkStep;
    }

    /**
     * Starts blinking, unless it is blinking already.
     */
    public void start() {
        if (!blinking) {
            blinking = true;
            handler.post(tick);
        }
    }

    /**
     * Stops blinking.
     */
    public void stop() {
        blinking = false;
        handler.removeCallbacks(tick);
    }
}

package com.mivorio.dev739462.app897220;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that tell the app's pending intents apart.
 */
public final class RequestCodes {

    private static final AtomicInteger lastCode = new AtomicInteger();

    private RequestCodes() {
    }

    /**
     * @return a request code not handed out before in this process
     */
    public static int next() {
        return lastCode.incrementAndGet();
    }
}

/*
 * Reports the preloads as finished once their latch has been counted down.
 */
package com.tapjoy.internal;

/**
 * The state of the preloads.
 */
final class Preloads {

    static boolean isDone() {
        return SdkLatches.preloadReady.getCount() == 0;
    }
}

/*
 * Two one-shot latches, each opened by its first countDown and then open for good, so later
 * countDowns do nothing.
 */
package com.tapjoy.internal;

import java.util.concurrent.CountDownLatch;

/**
 * The caller that loads the identity or the preloads counts these down.
 */
final class SdkLatches {

    static final CountDownLatch identityReady = new CountDownLatch(1);
    static final CountDownLatch preloadReady = new CountDownLatch(1);
}

/*
 * Command-line driver that opens both latches, attaches a listener printing each batch, requests a
 * flush, polls every 100 ms until the in-memory store and the file are both empty, then exits.
 */
package com.tapjoy.internal;

import java.io.File;

/**
 * Runs the uploader as its caller would, on the event file named by the argument, and prints each
 * batch it is handed.
 */
public final class UploadExample {

    public static void main(String[] args) throws Exception {
        File file = new File(args[0]);
        SdkLatches.identityReady.countDown();
        SdkLatches.preloadReady.countDown();
        EventUploader uploader = new EventUploader(file);
        // Printing never throws, so no batch is kept back for a retry.
        uploader.listener = batch -> {
            System.out.println("batch of " + batch.getEntries().size());
            for (StoredEvent ev : batch.getEntries()) {
                System.out.println(ev.time + "\t" + ev.type + "\t" + ev.device.identity);
            }
        };
        uploader.requestFlush();
        // The file check waits for the flush that rewrites it; while a batch stays stored this
        // loop keeps polling.
        while (!uploader.store.isEmpty() || file.length() > 0) {
            Thread.sleep(100);
        }
        // The uploader's thread never ends by itself.
        System.exit(0);
    }
}

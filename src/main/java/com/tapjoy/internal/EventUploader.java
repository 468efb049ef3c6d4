package com.tapjoy.internal;

import java.io.File;
import java.util.concurrent.TimeUnit;

/**
 * A background thread that hands stored events to a listener in batches.
 */
public final class EventUploader implements Runnable {

    final EventStore store;
    private final Object lock;
    private final Thread thread;
    private boolean forceFlush;
    BatchListener listener;

    public EventUploader(File storePath) {
        store = new EventStore(storePath);
        // The store doubles as the monitor, so setForceFlush and the worker thread wait and notify
        // on the same object.
        lock = store;
        Object[] sizeArgs = {store.size()};

        thread = new Thread(this, "5Rocks");
        thread.start();
    }

    final void setForceFlush(boolean forceFlush) {
        synchronized (lock) {
            this.forceFlush = forceFlush;
            lock.notify();
        }
    }

    @Override
    public final void run() {
        int attemptCount = 1;
        long sleep = 0L;
        for (;;) {
            try {
                if (listener != null && store.size() > 0 && sleep <= 0L) {
                    // Never store more than 10000 events
                    int maxEventCount = 10000;
                    if (store.size() > maxEventCount) {
                        // The oldest events are dropped first. For example, 10250 stored events
                        // loses 250.
                        store.removeOldest(store.size() - maxEventCount);
                    }

                    // Pull the next batch
                    StoredEvent ev = store.get(0);
                    if (ev != null) {
                        // Wait at most 3 sec until the identity is ready
                        if (ev.device != null && ev.device.identity == null) {
                            SdkLatches.identityReady.await(3, TimeUnit.SECONDS);
                        }

                        // Wait at most 3 sec until the preloads are done
                        if (!Preloads.isDone()) {
                            SdkLatches.preloadReady.await(3, TimeUnit.SECONDS);
                        }

                        // Check if there are items that should wait a bit longer
                        long collectMinDurationMillis = 60000;
                        int collectMinItemCount       = 100;
                        // Small batches are held until 100 events exist or the head event is 60 s
                        // old. A forced flush or an APP event skips the hold.
                        if (!forceFlush
                            && ev.type != EventType.APP
                            && store.size() < collectMinItemCount
                            && ev.time <= System.currentTimeMillis()) {

                            // The wait is clamped to 0..60000 ms. For example, an event stamped
                            // 20000 ms ago gives 40000 ms.
                            sleep = Math.min(Math.max(ev.time + collectMinDurationMillis - System.currentTimeMillis(), 0), collectMinDurationMillis);
                        } else {
                            sleep = 0L;
                        }

                        // Proceed with upload if conditions are met
                        if (sleep <= 0L) {
                            EventBatch batch = new EventBatch();
                            batch.add(ev);
                            Object[] eventArgs = {ev};

                            // Add more events to batch if available
                            int batchSize = 100;
                            for (int i = 1; i < batchSize && i < store.size(); i++) {
                                StoredEvent nextEv = store.get(i);
                                // Batches take events in order from the head and stop at the first
                                // one that is null or rejected.
                                if (nextEv != null && batch.add(nextEv)) {
                                    eventArgs = new Object[]{nextEv};
                                } else {
                                    break;
                                }
                            }

                            // Do the upload
                            attemptCount += 1;
                            try {
                                Object[] uploadArgs = {batch.getEntries(), attemptCount};
                                listener.upload(batch);
                                // Entries are removed only after upload returns normally, so a
                                // failed batch stays stored for the retry.
                                store.removeEntries(batch.getEntries());
                                attemptCount = 0;
                                uploadArgs = new Object[]{batch.getEntries()};
                            } catch (Exception e) {
                                Object[] failureArgs = {batch.getEntries(), e};
                                // Retry after 5 minutes. A forced flush covers one pass only.
                                sleep = 300000L;
                                setForceFlush(false);
                            }

                            // Go straight to the next batch without flushing or waiting. After a
                            // failure, the 5-minute sleep skips the upload branch.
                            continue;
                        }
                    }
                }

                store.flush();

                // Must be idle waiting
                if (sleep > 0L) {
                    synchronized (lock) {
                        Object[] waitArgs = {sleep};
                        // Notify from setForceFlush can end this wait early, and a flush requested
                        // since the hold was computed skips it.
                        if (!forceFlush) {
                            lock.wait(sleep);
                        }
                    }
                } else {
                    synchronized (lock) {
                        // Idle until notified
                        if (listener == null || store.isEmpty()) {
                            forceFlush = false;
                            lock.wait();
                        }
                    }
                }
                sleep = 0L;
            } catch (Exception e) {
                // Any failure, including an interrupt, ends the thread
                return;
            }
        }
    }

    /**
     * This does nothing when there is no listener or nothing is stored.
     */
    public final void requestFlush() {
        if (listener != null && !store.isEmpty()) {
            setForceFlush(true);
        }
    }
}

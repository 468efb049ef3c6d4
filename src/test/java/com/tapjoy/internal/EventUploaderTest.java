/*
 * Drives the uploader end to end on temporary event files: each test writes a file, starts an
 * uploader whose listener records batches or throws while offline, then polls until the expected
 * uploads and store or file states appear. The fields are read and written from the uploader's
 * thread as well, hence the copy-on-write list and volatile flags. The assertions cover batch size
 * and identity grouping, holding back recent events, the cap of ten thousand events and retrying
 * after a failed upload.
 */
package com.tapjoy.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EventUploaderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Each element is one batch's entry list, in the order the batches arrived.
     */
    private final List<List<StoredEvent>> sent = new CopyOnWriteArrayList<>();
    private volatile boolean offline;
    /**
     * Counts the uploads that threw; the tests only check that it rose above zero.
     */
    private volatile int failures;

    private EventUploader start(File file, String text) throws IOException {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        // Opens both latches; the tests share them, so every later start finds them already open.
        SdkLatches.identityReady.countDown();
        SdkLatches.preloadReady.countDown();
        EventUploader uploader = new EventUploader(file);
        uploader.listener = batch -> {
            if (offline) {
                failures++;
                throw new IOException("offline");
            }
            sent.add(batch.getEntries());
        };
        return uploader;
    }

    /**
     * Builds count lines with consecutive times, e.g. events(0, 2, "CUSTOM\ta") gives
     * "0\tCUSTOM\ta\n1\tCUSTOM\ta\n".
     */
    private static String events(long firstTime, int count, String typeAndIdentity) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < count; i++) {
            text.append(firstTime + i).append('\t').append(typeAndIdentity).append('\n');
        }
        return text.toString();
    }

    private static void await(BooleanSupplier done, Runnable poke) throws InterruptedException {
        // Polls up to 200 times at 50 ms, about ten seconds, running poke each round so a flush is
        // requested again.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            poke.run();
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private List<Long> sentTimes() {
        List<Long> times = new ArrayList<>();
        for (List<StoredEvent> batch : sent) {
            for (StoredEvent ev : batch) {
                times.add(ev.time);
            }
        }
        return times;
    }

    @Test
    public void batchesHoldOneIdentityAndLeaveTheStore() throws Exception {
        File file = folder.newFile();
        // 150 events of identity a, one with no identity, then an APP event of a: expected as
        // batches of 100 and 50, then one each, since a batch holds at most 100 and a change of
        // identity ends it.
        EventUploader uploader = start(file, events(0, 150, "CUSTOM\ta") + "150\tCUSTOM\t\n151\tAPP\ta\n");
        await(() -> sent.size() == 4 && uploader.store.isEmpty(), uploader::requestFlush);
        assertEquals(100, sent.get(0).size());
        assertEquals(50, sent.get(1).size());
        assertEquals(null, sent.get(2).get(0).device.identity);
        assertEquals(EventType.APP, sent.get(3).get(0).type);
        List<Long> times = sentTimes();
        // Times 0 through 151 in order show the batches leave oldest first with none skipped.
        for (int i = 0; i < 152; i++) {
            assertEquals(i, (long) times.get(i));
        }
        // The file empties only when the store is flushed, which can come after the last upload.
        await(() -> file.length() == 0, () -> { });
    }

    @Test
    public void recentEventsWaitForAForcedFlushUnlessAnAppEventLeads() throws Exception {
        long now = System.currentTimeMillis();
        // Two custom events timed now, with no APP event among them.
        EventUploader uploader = start(folder.newFile(), events(now, 2, "CUSTOM\ta"));
        for (int i = 0; i < 5; i++) {
            // Unforced flush signals over about 250 ms are expected to send nothing while the
            // events are recent.
            uploader.setForceFlush(false);
            Thread.sleep(50);
        }
        assertEquals(0, sent.size());
        // A forced flush then sends both as one batch.
        await(() -> sent.size() == 1, uploader::requestFlush);

        // With an APP event leading, the same recent events go out unforced, all three in one
        // batch.
        EventUploader app = start(folder.newFile(), now + "\tAPP\ta\n" + events(now, 2, "CUSTOM\ta"));
        await(() -> sent.size() == 2, () -> app.setForceFlush(false));
        assertEquals(3, sent.get(1).size());
    }

    @Test
    public void theOldestEventsPastTenThousandAreDropped() throws Exception {
        // 10050 events against a cap of 10000: the oldest 50 are expected gone, so the first time
        // sent is 50.
        EventUploader uploader = start(folder.newFile(), events(0, 10050, "CUSTOM\ta"));
        await(uploader.store::isEmpty, uploader::requestFlush);
        List<Long> times = sentTimes();
        assertEquals(10000, times.size());
        assertEquals(50, (long) times.get(0));
    }

    @Test
    public void aFailedUploadStaysStoredUntilALaterFlush() throws Exception {
        File file = folder.newFile();
        // Two events of identity a and one of unknown identity, which cannot share a batch.
        String text = events(0, 2, "CUSTOM\ta") + "2\tCUSTOM\t\n";
        offline = true;
        EventUploader uploader = start(file, text);
        await(() -> failures > 0, uploader::requestFlush);
        // Every failed event is still held in memory.
        assertEquals(3, uploader.store.size());
        // Gives a stray flush time to rewrite the file; it must still be byte-identical.
        Thread.sleep(200);
        assertEquals(text, read(file));

        offline = false;
        // Back online, a forced flush sends all three events and leaves the file empty.
        await(() -> file.length() == 0, uploader::requestFlush);
        assertEquals(3, sentTimes().size());
    }
}

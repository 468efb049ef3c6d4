/*
 * Loads events from a tab-separated file into memory, lets callers read and trim them under the
 * instance lock, and writes the survivors back only on flush. Until flush runs, the file still
 * holds events already removed from memory.
 */
package com.tapjoy.internal;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The stored events, oldest first, kept in a text file: one event a line, its time, type name and
 * identity split by tabs, the identity empty where unknown. A missing file is an empty store.
 */
final class EventStore {

    private final File file;
    private final List<StoredEvent> events = new ArrayList<>();

    EventStore(File file) {
        this.file = file;
        if (!file.exists()) {
            return;
        }
        try {
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                // The -1 limit keeps trailing empty fields, so a line ending in a tab still yields
                // three fields, the last empty for an unknown identity.
                String[] fields = line.split("\t", -1);
                String identity = fields[2].isEmpty() ? null : fields[2];
                // A malformed line throws from the index, parseLong or valueOf, failing the whole
                // constructor.
                events.add(new StoredEvent(Long.parseLong(fields[0]), EventType.valueOf(fields[1]), new Device(identity)));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    final synchronized int size() {
        return events.size();
    }

    final synchronized boolean isEmpty() {
        return events.isEmpty();
    }

    /**
     * Returns null past the end.
     */
    final synchronized StoredEvent get(int index) {
        return index < events.size() ? events.get(index) : null;
    }

    final synchronized void removeOldest(int count) {
        // count must not exceed size(), or subList throws; with 10050 events and a count of 50,
        // times 50 onward remain.
        events.subList(0, count).clear();
    }

    final synchronized void removeEntries(List<StoredEvent> entries) {
        // StoredEvent doesn't override equals, so removeAll drops only these exact instances, even
        // when other events share their fields.
        events.removeAll(entries);
    }

    /**
     * Rewrites the file with the events left.
     */
    final synchronized void flush() throws IOException {
        List<String> lines = new ArrayList<>();
        for (StoredEvent ev : events) {
            // Writes the format the constructor reads, a null identity becoming an empty last
            // field.
            lines.add(ev.time + "\t" + ev.type + "\t" + (ev.device.identity == null ? "" : ev.device.identity));
        }
        // Files.write with no options truncates, so an empty store leaves a zero-length file.
        Files.write(file.toPath(), lines, StandardCharsets.UTF_8);
    }
}

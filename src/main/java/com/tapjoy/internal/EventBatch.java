/*
 * Collects stored events that share one device identity, for a single upload.
 */
package com.tapjoy.internal;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The events of one device identity, handed to the listener in one upload.
 */
final class EventBatch {

    private final List<StoredEvent> entries = new ArrayList<>();

    /**
     * Adds nothing and returns false when the event's identity differs from the first entry's.
     */
    final boolean add(StoredEvent event) {
        // Objects.equals counts two null identities as equal, so events of unknown identity batch
        // together, and an empty batch accepts any event.
        if (!entries.isEmpty() && !Objects.equals(entries.get(0).device.identity, event.device.identity)) {
            return false;
        }
        // ArrayList.add always returns true, so true means the event was accepted.
        return entries.add(event);
    }

    final List<StoredEvent> getEntries() {
        return entries;
    }
}

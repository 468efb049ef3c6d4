/*
 * One event as read from or written to the store file; its fields are final once constructed.
 */
package com.tapjoy.internal;

/**
 * One event waiting in the store.
 */
final class StoredEvent {

    // ms since the epoch
    final long time;
    final EventType type;
    final Device device;

    StoredEvent(long time, EventType type, Device device) {
        this.time = time;
        this.type = type;
        this.device = device;
    }
}

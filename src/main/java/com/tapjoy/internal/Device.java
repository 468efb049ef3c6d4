/*
 * Wraps the identity that stored events compare when they are grouped into batches.
 */
package com.tapjoy.internal;

/**
 * The device that stored an event.
 */
final class Device {

    // null while the device's identity isn't known yet
    final String identity;

    Device(String identity) {
        this.identity = identity;
    }
}

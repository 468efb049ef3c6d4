/*
 * Tags each event; the tests expect a leading APP event to send recent events unforced.
 */
package com.tapjoy.internal;

/**
 * The kind of a stored event.
 */
enum EventType {
    APP,
    // Every event that isn't an APP event
    CUSTOM
}

/*
 * The tests expect this text, such as track, in an event's type field.
 */
package com.calrivik.log.ebarton;

public enum EventType {
    TRACK("track"),
    PROFILE("profile");

    private final String eventType;

    EventType(String eventType) {
        this.eventType = eventType;
    }

    public String getEventType() {
        return eventType;
    }
}

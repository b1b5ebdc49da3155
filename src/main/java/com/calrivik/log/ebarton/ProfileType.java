/*
 * Each profile operation's text; the tests expect profileTrack to send it as the event name, with
 * profile as the event's type.
 */
package com.calrivik.log.ebarton;

/**
 * The profile operations; each one's event type names the event that profileTrack sends.
 */
public enum ProfileType {
    PROFILE_SET("profile_set"),
    PROFILE_SET_ONCE("profile_set_once"),
    PROFILE_INCREMENT("profile_increment"),
    PROFILE_DELETE("profile_delete");

    private final String eventType;

    ProfileType(String eventType) {
        this.eventType = eventType;
    }

    public String getEventType() {
        return eventType;
    }
}

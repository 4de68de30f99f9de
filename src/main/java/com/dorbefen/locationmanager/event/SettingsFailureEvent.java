package com.dorbefen.locationmanager.event;

/**
 * Posted on the EventBus when the settings' verification fails.
 */
public class SettingsFailureEvent {
    private final String message;
    private final String detail;

    /**
     * Neither string is checked; both are stored as given.
     */
    public SettingsFailureEvent(String message, String detail) {
        this.message = message;
        this.detail = detail;
    }

    public String getMessage() {
        return message;
    }

    public String getDetail() {
        return detail;
    }
}

package com.lannebex.vdc;

/**
 * A log line of the SDK: its text, time and properties.
 */
public final class LogEvent {
    private final String name;
    public final long timestamp;
    private final String[] properties;

    public LogEvent(String name, long timestamp, String[] properties) {
        this.name = name;
        this.timestamp = timestamp;
        this.properties = properties;
    }

    public String getName() {
        return name;
    }

    public String[] getProperties() {
        return properties;
    }
}

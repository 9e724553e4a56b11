/*
 * Turns an event code, a time, a data array and a media snapshot into a SendEvent. The shorter
 * overloads default the time to now, the severity to INFO and the base to 0, and all of them lead
 * into the full builder.
 */
package com.lannebex.vdc;

import android.content.Context;

import app.monitor.ConfigStore;

/**
 * Builds the event records: the data fills the details, the media snapshot {first id, second id,
 * media type, stream handle} the results.
 */
public final class EventsFactory {

    private EventsFactory() {
    }

    public static SendEvent createEvent(Context context, ConfigStore config, int code, long[] data, long[] snapshot) {
        return createEvent(context, config, code, System.currentTimeMillis(), data, snapshot, Monitor.Severity.INFO, 0L);
    }

    public static SendEvent createEvent(Context context, ConfigStore config, int code, long[] data, long[] snapshot, long base) {
        return createEvent(context, config, code, System.currentTimeMillis(), data, snapshot, Monitor.Severity.INFO, base);
    }

    public static SendEvent createEvent(Context context, ConfigStore config, int code, long ts, long[] data, long[] snapshot) {
        return createEvent(context, config, code, ts, data, snapshot, Monitor.Severity.INFO, 0L);
    }

    public static SendEvent createEvent(Context context, ConfigStore config, int code, long ts, long[] data, long[] snapshot, long base) {
        return createEvent(context, config, code, ts, data, snapshot, Monitor.Severity.INFO, base);
    }

    public static SendEvent createEvent(Context context, ConfigStore config, int code, long ts, long[] data, long[] snapshot,
                                        Monitor.Severity severity, long base) {
        SendEvent event = new SendEvent();
        // The name is built from the code, so 418 becomes "event_418". The base argument is stored
        // as durationMs.
        event.eventId = code;
        event.name = "event_" + code;
        event.timestamp = ts;
        // Severity is stored as its numeric id, for example 0x60000 for INFO.
        event.severity = severity.getId();
        event.durationMs = base;
        // Null or short arrays are padded with zeros, and entries past index 3 are dropped. For
        // example, {-1, ip, port} fills detail0 to detail2 and leaves detail3 at 0.
        long[] d = data != null ? data : new long[0];
        event.detail0 = d.length > 0 ? d[0] : 0L;
        event.detail1 = d.length > 1 ? d[1] : 0L;
        event.detail2 = d.length > 2 ? d[2] : 0L;
        event.detail3 = d.length > 3 ? d[3] : 0L;
        long[] r = snapshot != null ? snapshot : new long[0];
        event.result0 = r.length > 0 ? r[0] : 0L;
        event.result1 = r.length > 1 ? r[1] : 0L;
        event.result2 = r.length > 2 ? r[2] : 0L;
        event.result3 = r.length > 3 ? r[3] : 0L;
        return event;
    }
}

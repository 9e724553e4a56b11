package com.lannebex.vdc;

import java.util.Map;

/**
 * One event for the monitor server: its code, time, severity, four details (d0..d3) and four
 * results (r0..r3), as sigevent.pl takes them.
 */
public final class SendEvent {
    public int eventId;
    public String name;
    public long timestamp;
    public long flagOffset;
    public long severity;
    public long detailType;
    public long durationMs;
    public long detail0;
    public long detail1;
    public long detail2;
    public long detail3;
    public long result0;
    public long result1;
    public long result2;
    public long result3;
    public Map<String, String> attributes;
}

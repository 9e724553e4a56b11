package fi.lanrovia.hbx.api.hal.data.filter;

import org.joda.time.DateTime;

/**
 * Per channel the programme running at an instant: "now" or epoch milliseconds.
 */
public class OngoingTerm extends ValueTerm {
    private OngoingTerm(String instant) {
        super("ongoing", instant);
    }

    public static OngoingTerm now() {
        return new OngoingTerm("now");
    }

    public static OngoingTerm of(DateTime instant) {
        return new OngoingTerm(String.valueOf(instant.getMillis()));
    }
}

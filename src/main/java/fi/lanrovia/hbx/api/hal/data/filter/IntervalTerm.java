/*
 * Builds a start-interval term from epoch milliseconds, given either as longs or as Joda DateTime
 * instants.
 */
package fi.lanrovia.hbx.api.hal.data.filter;

import org.joda.time.DateTime;

/**
 * Items starting in [start, end), as "<startMillis>/<endMillis>".
 */
public class IntervalTerm extends ValueTerm {
    private IntervalTerm(long startMillis, long endMillis) {
        super(MediaQueryFilter.START_INTERVAL, startMillis + "/" + endMillis);
    }

    public static IntervalTerm of(long startMillis, long endMillis) {
        return new IntervalTerm(startMillis, endMillis);
    }

    public static IntervalTerm of(DateTime start, DateTime end) {
        // A start of 1000 ms and an end of 5000 ms give "1000/5000"; the order of the two is not
        // checked.
        return new IntervalTerm(start.getMillis(), end.getMillis());
    }
}

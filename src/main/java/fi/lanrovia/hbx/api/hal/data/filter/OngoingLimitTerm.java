package fi.lanrovia.hbx.api.hal.data.filter;

/**
 * With an ongoing term: per channel "limit" programmes from "offset" after the running one.
 */
public class OngoingLimitTerm extends ValueTerm {
    private OngoingLimitTerm(int limit, int offset) {
        super("ongoing-limit", limit + "," + offset);
    }

    public static OngoingLimitTerm of(int limit, int offset) {
        return new OngoingLimitTerm(limit, offset);
    }
}

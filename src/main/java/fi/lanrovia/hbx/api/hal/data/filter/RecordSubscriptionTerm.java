/*
 * Record-subscription term with type "record-subscription"; its only constant, FAVORITE, sends the
 * value "favorite".
 */
package fi.lanrovia.hbx.api.hal.data.filter;

public enum RecordSubscriptionTerm implements Term {
    FAVORITE("favorite");

    private final String term;

    RecordSubscriptionTerm(String term) {
        this.term = term;
    }

    @Override
    public String getType() {
        return "record-subscription";
    }

    @Override
    public String getTerm() {
        return term;
    }
}

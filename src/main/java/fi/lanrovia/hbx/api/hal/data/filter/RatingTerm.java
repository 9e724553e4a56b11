/*
 * Rating term with type "rating"; its only constant, EXPLICIT, sends the value "explicit".
 */
package fi.lanrovia.hbx.api.hal.data.filter;

public enum RatingTerm implements Term {
    EXPLICIT("explicit");

    private final String term;

    RatingTerm(String term) {
        this.term = term;
    }

    @Override
    public String getType() {
        return "rating";
    }

    @Override
    public String getTerm() {
        return term;
    }
}

/*
 * Group terms with type "group" and the value "title" or "series", one per constant.
 */
package fi.lanrovia.hbx.api.hal.data.filter;

public enum GroupingTerm implements Term {
    TITLE("title"),
    SERIES("series");

    private final String term;

    GroupingTerm(String term) {
        this.term = term;
    }

    @Override
    public String getType() {
        return "group";
    }

    @Override
    public String getTerm() {
        return term;
    }
}

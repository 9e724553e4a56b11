/*
 * Fixed access term with type "access" and the single value "vod".
 */
package fi.lanrovia.hbx.api.hal.data.filter;

public enum AccessTerm implements Term {
    VOD("vod");

    private final String term;

    AccessTerm(String term) {
        this.term = term;
    }

    @Override
    public String getType() {
        return "access";
    }

    @Override
    public String getTerm() {
        return term;
    }
}

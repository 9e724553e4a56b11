/*
 * Category-level terms with type "category-level" whose values run "1" to "3", in order from
 * GENERAL to SUB_COLLECTION.
 */
package fi.lanrovia.hbx.api.hal.data.filter;

public enum MediaCategoryLevelTerm implements Term {
    GENERAL("1"),
    GENRE("2"),
    SUB_COLLECTION("3");

    private final String term;

    MediaCategoryLevelTerm(String term) {
        this.term = term;
    }

    @Override
    public String getType() {
        return "category-level";
    }

    @Override
    public String getTerm() {
        return term;
    }
}

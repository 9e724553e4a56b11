package fi.lanrovia.hbx.api.hal.data.filter;

/**
 * Free-text search over title, description and people.
 */
public class SearchTerm extends ValueTerm {
    private SearchTerm(String text) {
        super("search", text);
    }

    public static SearchTerm of(String text) {
        return new SearchTerm(text);
    }
}

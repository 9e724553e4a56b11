/*
 * Builds a category term whose value is the given category terms joined by single spaces.
 */
package fi.lanrovia.hbx.api.hal.data.filter;

import java.util.Arrays;
import java.util.Collection;

/**
 * Category datalist terms ("ct-..."), any of which matches.
 */
public class CategoryTerm extends ValueTerm {
    private CategoryTerm(String terms) {
        super(MediaQueryFilter.CATEGORY, terms);
    }

    public static CategoryTerm of(Collection<String> categories) {
        return new CategoryTerm(join(categories));
    }

    /**
     * For example, of("ct-a", "ct-b") gives the value "ct-a ct-b" under the category type.
     */
    public static CategoryTerm of(String... categories) {
        return of(Arrays.asList(categories));
    }
}

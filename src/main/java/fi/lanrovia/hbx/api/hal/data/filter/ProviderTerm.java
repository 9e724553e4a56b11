/*
 * Builds a provider term whose value is the given provider terms joined by single spaces.
 */
package fi.lanrovia.hbx.api.hal.data.filter;

import java.util.Arrays;
import java.util.Collection;

/**
 * Provider datalist terms ("pv-..."), any of which matches.
 */
public class ProviderTerm extends ValueTerm {
    private ProviderTerm(String terms) {
        super(MediaQueryFilter.PROVIDER, terms);
    }

    public static ProviderTerm of(Collection<String> providers) {
        return new ProviderTerm(join(providers));
    }

    /**
     * Wraps the arguments in a list, so of("pv-a", "pv-b") gives "pv-a pv-b".
     */
    public static ProviderTerm of(String... providers) {
        return of(Arrays.asList(providers));
    }
}

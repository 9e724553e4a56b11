/*
 * Keeps a type and a value fixed at construction for the terms that factories build.
 */
package fi.lanrovia.hbx.api.hal.data.filter;

import com.google.common.base.Joiner;

/**
 * A term built from a value at run time.
 */
abstract class ValueTerm implements Term {
    private final String type;
    private final String term;

    ValueTerm(String type, String term) {
        this.type = type;
        this.term = term;
    }

    static String join(Iterable<?> values) {
        // Uses each element's toString with one space between elements. Guava's Joiner throws on a
        // null element.
        return Joiner.on(' ').join(values);
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public String getTerm() {
        return term;
    }

    @Override
    public String toString() {
        // Prints only the value, not the type.
        return term;
    }
}

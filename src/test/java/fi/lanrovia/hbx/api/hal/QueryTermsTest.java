/*
 * Builds one MediaQueryFilter with a term of each kind and compares its toString with an exact
 * JSON string. That fixes the order of the terms, the string form of each value, where logic
 * appears, and the top-level limit and view fields.
 */
package fi.lanrovia.hbx.api.hal;

import static org.junit.Assert.assertEquals;

import fi.lanrovia.hbx.api.hal.data.filter.CategoryTerm;
import fi.lanrovia.hbx.api.hal.data.filter.ChannelTypeTerm;
import fi.lanrovia.hbx.api.hal.data.filter.IntervalTerm;
import fi.lanrovia.hbx.api.hal.data.filter.Logic;
import fi.lanrovia.hbx.api.hal.data.filter.MediaProfileTerm;
import fi.lanrovia.hbx.api.hal.data.filter.MediaQueryFilter;
import fi.lanrovia.hbx.api.hal.data.filter.OngoingLimitTerm;
import fi.lanrovia.hbx.api.hal.data.filter.OngoingTerm;
import fi.lanrovia.hbx.api.hal.data.filter.OrderTerm;

import org.joda.time.DateTime;
import org.junit.Test;

/** The query JSON the terms make, in the wire strings the backend reads. */
public class QueryTermsTest {

    @Test
    public void termsSerialiseWithTheirTypesValuesAndLogic() {
        // Profile terms are written as one term, first in the output; the addProfile call after
        // the filter is built adds to it, giving "program recording".
        MediaQueryFilter filter = new MediaQueryFilter()
                .setProfile(MediaProfileTerm.PROGRAM)
                .addTerm(ChannelTypeTerm.TV, Logic.MUST)
                .addTerm(OngoingTerm.of(new DateTime(5000L)))
                .addTerm(OngoingLimitTerm.of(2, 0))
                .addTerm(IntervalTerm.of(1000L, 2000L))
                .addTerm(CategoryTerm.of("ct-a", "ct-b"), Logic.SHOULD)
                .addTerm(OrderTerm.of("title"))
                .setLimit(300)
                .setView(MediaQueryFilter.MediaView.PARTIAL);
        filter.addProfile(MediaProfileTerm.RECORDING);

        // Every value is written as a string: the ongoing time as epoch milliseconds, the limit
        // pair joined by a comma, the interval as start/end, categories joined by spaces and limit
        // 300 as "300"; logic appears only on the terms added with one.
        assertEquals("{\"query\":{\"terms\":["
                + "{\"type\":\"profile\",\"term\":\"program recording\"},"
                + "{\"type\":\"channel-type\",\"term\":\"tv\",\"logic\":\"must\"},"
                + "{\"type\":\"ongoing\",\"term\":\"5000\"},"
                + "{\"type\":\"ongoing-limit\",\"term\":\"2,0\"},"
                + "{\"type\":\"start-interval\",\"term\":\"1000/2000\"},"
                + "{\"type\":\"category\",\"term\":\"ct-a ct-b\",\"logic\":\"should\"},"
                + "{\"type\":\"order\",\"term\":\"title\"}]},"
                + "\"limit\":\"300\",\"view\":\"partial\"}", filter.toString());
        // now() writes the literal "now" instead of a timestamp.
        assertEquals("now", OngoingTerm.now().getTerm());
    }
}

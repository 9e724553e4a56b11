package fi.lanrovia.hbx.api.hal.data.filter;

/**
 * Sort order of a query; of() takes any order value the server offers (e.g. "title").
 */
public class OrderTerm extends ValueTerm {
    public static final OrderTerm LATEST = new OrderTerm("latest");
    public static final OrderTerm OLDEST = new OrderTerm("oldest");
    public static final OrderTerm POPULARITY = new OrderTerm("popularity");
    public static final OrderTerm MOST_RECORDED = new OrderTerm("most-recorded");

    private OrderTerm(String order) {
        super(MediaQueryFilter.ORDER, order);
    }

    public static OrderTerm of(String order) {
        return new OrderTerm(order);
    }
}

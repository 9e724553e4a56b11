/*
 * Writes list contents for the openbeans encoder as add statements. For each index, initialize
 * writes the get(i) expression, finds the encoder's copy of that element, and compares it with the
 * element at the same index of the new instance. Only elements that PersistenceDelegates.mutatesTo
 * does not match are written as add calls, in index order. An exception at one index goes to the
 * encoder's exception listener, and the loop moves on.
 */
package app.persistence;

import com.googlecode.openbeans.DefaultPersistenceDelegate;
import com.googlecode.openbeans.Encoder;
import com.googlecode.openbeans.Expression;
import com.googlecode.openbeans.Statement;

import java.util.List;

public class ListPersistenceDelegate extends DefaultPersistenceDelegate {

    @Override
    public void initialize(Class<?> type, Object oldInstance, Object newInstance, Encoder out) {
        List<?> list = (List<?>) oldInstance;
        int size = list.size();
        for (int i = 0; i < size; i++) {
            Expression getExpr = new Expression(oldInstance, "get", new Object[] { i });
            try {
                Object oldGetter = getExpr.getValue();
                out.writeExpression(getExpr);
                Object newGetter = out.get(oldGetter);
                Object e = null;
                try {
                    // When the new list is shorter than the old one, e stays null here instead of
                    // the exception propagating.
                    e = new Expression(newInstance, "get", new Object[] { i }).getValue();
                }
                catch (IndexOutOfBoundsException ex) {
                }
                Statement stm = null;
                if (newGetter == null) {
                    // A null element is skipped when the new list also holds null at that index.
                    // Otherwise an explicit add(null) is written.
                    if (e == null && i < ((List<?>) newInstance).size()) {
                        continue;
                    }
                    stm = new Statement(oldInstance, "add", new Object[] { null });
                }
                else {
                    boolean mutates = PersistenceDelegates.mutatesTo(out.getPersistenceDelegate(newGetter.getClass()), newGetter, e);
                    if (mutates) {
                        continue;
                    }
                    // The statement names the old list and the old element; the encoder maps them
                    // to their written copies.
                    stm = new Statement(oldInstance, "add", new Object[] { oldGetter });
                }
                out.writeStatement(stm);
            }
            catch (Exception e) {
                out.getExceptionListener().exceptionThrown(e);
            }
        }
    }
}

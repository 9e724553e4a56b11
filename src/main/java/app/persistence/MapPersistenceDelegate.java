/*
 * Writes map entries for the openbeans encoder as put statements. For each key, initialize writes
 * the get(key) expression, finds the encoder's copy of the value, and compares it with the new
 * map's value for that key. Values that PersistenceDelegates.mutatesTo does not match become
 * put(key, value) statements. A failure for one key goes to the encoder's exception listener, and
 * the remaining keys are still processed.
 */
package app.persistence;

import com.googlecode.openbeans.DefaultPersistenceDelegate;
import com.googlecode.openbeans.Encoder;
import com.googlecode.openbeans.Expression;
import com.googlecode.openbeans.Statement;

import java.util.Map;

public class MapPersistenceDelegate extends DefaultPersistenceDelegate {

    @Override
    public void initialize(Class<?> type, Object oldInstance, Object newInstance, Encoder out) {
        // The superclass writes its property statements before the put statements below.
        super.initialize(type, oldInstance, newInstance, out);
        Map<?, ?> map = (Map<?, ?>) oldInstance;
        
        for (Object key : map.keySet()) {
            Expression getExpr = new Expression(oldInstance, "get", new Object[] { key });
            try {
                Object oldGetter = getExpr.getValue();
                out.writeExpression(getExpr);
                Object newGetter = out.get(oldGetter);
                Object e = null;
                try {
                    e = new Expression(newInstance, "get", new Object[] { key }).getValue();
                }
                catch (ArrayIndexOutOfBoundsException ex) {
                }
                Statement stm = null;
                if (newGetter == null) {
                    // A null value needs put(key, null) only when the new map lacks the key or
                    // holds a non-null value for that key.
                    if (e == null && ((Map<?, ?>) newInstance).containsKey(key)) {
                        continue;
                    }
                    stm = new Statement(oldInstance, "put", new Object[] { key, null });
                }
                else {
                    boolean mutates = PersistenceDelegates.mutatesTo(out.getPersistenceDelegate(newGetter.getClass()), newGetter, e);
                    if (mutates) {
                        continue;
                    }
                    // As with lists, the put statement is expressed on the old map, key and value,
                    // and the encoder maps them to its copies.
                    stm = new Statement(oldInstance, "put", new Object[] { key, oldGetter });
                }
                out.writeStatement(stm);
            }
            catch (Exception e) {
                out.getExceptionListener().exceptionThrown(e);
            }
        }
    }
}

/*
 * Lets the openbeans encoder recreate a Date through its constructor, using the millisecond time:
 * a Date 1500 ms after the epoch is written as new Date(1500L).
 */
package app.persistence;

import com.googlecode.openbeans.DefaultPersistenceDelegate;
import com.googlecode.openbeans.Encoder;
import com.googlecode.openbeans.Expression;

import java.util.Date;

public class DatePersistenceDelegate extends DefaultPersistenceDelegate {

    @Override
    public Expression instantiate(Object oldInstance, Encoder out) {
        Date date = (Date) oldInstance;
        return new Expression(oldInstance, oldInstance.getClass(), "new", new Object[] { date.getTime() });
    }
}

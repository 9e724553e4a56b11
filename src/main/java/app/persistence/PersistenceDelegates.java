/*
 * Reflective bridge that lets this package ask a PersistenceDelegate whether one instance can be
 * mutated into another.
 */
package app.persistence;

import com.googlecode.openbeans.PersistenceDelegate;

import java.lang.reflect.Method;

final class PersistenceDelegates {
    private PersistenceDelegates() {
    }

    /** PersistenceDelegate.mutatesTo is protected: this package reaches it through reflection. */
    static boolean mutatesTo(PersistenceDelegate delegate, Object oldInstance, Object newInstance) throws ReflectiveOperationException {
        // The lookup is on the base class, but invoke dispatches virtually, so an override in the
        // delegate's class still runs.
        Method method = PersistenceDelegate.class.getDeclaredMethod("mutatesTo", Object.class, Object.class);
        method.setAccessible(true);
        return (Boolean) method.invoke(delegate, oldInstance, newInstance);
    }
}

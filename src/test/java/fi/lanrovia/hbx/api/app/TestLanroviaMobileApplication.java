package fi.lanrovia.hbx.api.app;

import java.lang.reflect.Method;

import org.koin.core.context.GlobalContextExtKt;
import org.robolectric.TestLifecycleApplication;

/**
 * The Application under Robolectric (found by its "Test" name): each test builds a new
 * Application, so the Koin it starts is stopped after the test.
 */
public class TestLanroviaMobileApplication extends LanroviaMobileApplication implements TestLifecycleApplication {
    @Override
    public void beforeTest(Method method) {
    }

    @Override
    public void prepareTest(Object test) {
    }

    @Override
    public void afterTest(Method method) {
        GlobalContextExtKt.stopKoin();
    }
}

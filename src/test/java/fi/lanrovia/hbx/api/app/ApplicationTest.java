/*
 * Checks the Koin context that the application starts. Two lookups of ChannelMediaHolder must give
 * the same instance, and the "epg" scope with the EPG_PROGRAM qualifier must provide a
 * RecycledViewPool. The Kotlin API is called from Java with the Class turned into a KClass and
 * null for the qualifier and parameters.
 */
package fi.lanrovia.hbx.api.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import androidx.recyclerview.widget.RecyclerView;

import fi.lanrovia.hbx.api.hal.data.ChannelMediaHolder;

import kotlin.jvm.JvmClassMappingKt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.core.Koin;
import org.koin.core.context.GlobalContext;
import org.koin.core.qualifier.QualifierKt;
import org.koin.core.scope.Scope;
import org.robolectric.RobolectricTestRunner;

/** The Application starts Koin with what the code injects. */
@RunWith(RobolectricTestRunner.class)
public class ApplicationTest {

    @Test
    public void koinHoldsOneChannelMediaHolderAndTheEpgScopesViewPool() {
        Koin koin = GlobalContext.INSTANCE.get();
        Object first = koin.get(JvmClassMappingKt.getKotlinClass(ChannelMediaHolder.class), null, null);
        assertSame(first, koin.get(JvmClassMappingKt.getKotlinClass(ChannelMediaHolder.class), null, null));

        // getOrCreateScope returns the scope with id "epg", creating it if none exists yet.
        Scope scope = koin.getOrCreateScope("epg", QualifierKt.named("EPG_PROGRAM"), null);
        assertNotNull(scope.get(JvmClassMappingKt.getKotlinClass(RecyclerView.RecycledViewPool.class), null, null));
    }
}

/*
 * Adapts a Koin scope lookup into a no-argument function, so each invoke resolves a
 * ChannelMediaHolder from the stored scope with the stored qualifier and parameters.
 */
package fi.lanrovia.hbx.api.mediaplayer

import fi.lanrovia.hbx.api.hal.data.ChannelMediaHolder
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

class ChannelMediaHolderFactory(private val scope: Scope, private val qualifier: Qualifier?, private val parameters: ParametersDefinition?) : () -> ChannelMediaHolder {
    override fun invoke(): ChannelMediaHolder {
        return scope.get(ChannelMediaHolder::class, qualifier, parameters)
    }
}

/*
 * Defers forgetting a known host: a click only stores the host in shared state and does not remove
 * anything itself.
 */
package dev.keel.android.feature.settings

import androidx.compose.runtime.MutableState
import dev.keel.core.model.KnownHost

// Click handler of the forget button: marks the host as awaiting confirmation.
internal class ForgetHostClick(
    private val host: KnownHost,
    private val confirmDelegate: MutableState<KnownHost?>,
) : Function0<Unit> {
    override fun invoke(): Unit {
        // Any host already pending is replaced, so only the last click counts.
        confirmDelegate.value = host
    }
}

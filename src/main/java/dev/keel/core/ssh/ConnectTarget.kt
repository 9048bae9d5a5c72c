/*
 * Names a connect destination, either by saved host id or by a complete host value.
 */
package dev.keel.core.ssh

import dev.keel.core.model.Host

/** What to connect to: a saved host or an ad-hoc one. */
sealed interface ConnectTarget {
    data class Saved(val hostId: String) : ConnectTarget
    data class AdHoc(val host: Host) : ConnectTarget
}

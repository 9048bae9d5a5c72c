/*
 * Names what to open: a saved host by id with an optional start directory, or an unsaved Host.
 */
package dev.keel.android.sessions

import dev.keel.core.model.Host

sealed interface OpenTarget {
    data class Saved(val hostId: String, val startDir: String? = null) : OpenTarget
    data class AdHoc(val host: Host) : OpenTarget
}

package dev.keel.android.sessions

import dev.keel.core.model.Protocol

/** Immutable descriptor of a session. */
data class SessionInfo(
    val id: String,
    /** Base tab name. */
    val title: String,
    val subtitle: String,
    val hostId: String?,
    val protocol: Protocol,
    /** Accent colour; may be null. */
    val accent: String?,
    /** Theme override; null when unset. */
    val themeId: String?,
    /** Font size override; null when unset. */
    val fontSize: Int?,
)

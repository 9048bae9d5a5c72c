package dev.keel.android.sessions

import kotlinx.serialization.Serializable

/** Metadata for one session log. */
@Serializable
data class SessionLogMeta(
    val id: String,
    val hostLabel: String,
    val hostId: String? = null,
    val startedAt: Long,
    val endedAt: Long? = null,
    val bytes: Long = 0,
)

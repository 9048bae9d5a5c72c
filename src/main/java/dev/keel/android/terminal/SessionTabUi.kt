package dev.keel.android.terminal

import dev.keel.android.sessions.SessionState
import dev.keel.core.model.Protocol
import dev.keel.core.ssh.PostQuantum

/** What a session tab shows. */
data class SessionTabUi(
    val id: String,
    val title: String,
    val subtitle: String,
    val protocol: Protocol,
    val accent: String?,
    val state: SessionState,
    val hostId: String?,
    val kex: String? = null,
    val hostKeyAlgo: String? = null,
) {
    /** Whether the negotiated key exchange is post-quantum. */
    val postQuantum: Boolean
        get() = kex != null && PostQuantum.isPostQuantum(kex)
}

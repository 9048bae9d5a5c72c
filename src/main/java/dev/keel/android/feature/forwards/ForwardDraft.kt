package dev.keel.android.feature.forwards

import dev.keel.core.model.ForwardType

/** The wizard's scratch state. */
data class ForwardDraft(
    val type: ForwardType = ForwardType.LOCAL,
    val hostId: String? = null,
    val bindAddress: String = "127.0.0.1",
    val bindPort: String = "",
    val destHost: String = "",
    val destPort: String = "",
    val label: String = "",
    val autoStart: Boolean = false,
)

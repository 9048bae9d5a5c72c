package dev.keel.android.feature.hosts

import dev.keel.core.model.Protocol

/** One host card as the list renders it. */
data class HostRowUi(
    val id: String,
    /** Display name. */
    val label: String,
    /** Address shown under the name. */
    val address: String,
    val protocol: Protocol,
    /** Short badge text, if any. */
    val accent: String?,
    val lastConnectedAt: Long?,
    val tags: List<String>,
    val live: Boolean,
    /** The group this host lives in, or null. */
    val groupName: String? = null,
    /** The name of a protocol nothing handles, or null. */
    val unknownProtocol: String? = null,
) {
    /**
     * The Files action is shown only for FTP hosts whose protocol is handled. Keyed off the [protocol] tag, not the
     * display [accent].
     */
    val opensFiles: Boolean get() = unknownProtocol == null && protocol == Protocol.FTP
}

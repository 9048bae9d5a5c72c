package dev.keel.android.feature.hosts

import dev.keel.core.model.FtpSecurity
import dev.keel.core.model.Protocol
import dev.keel.core.model.ProxyType

/**
 * Form state for the host editor. Numeric fields such as ports and timeouts are held as strings;
 * an empty string or null means the value was left blank.
 */
data class HostDraft(
    val label: String = "",
    val address: String = "",
    val groupId: String? = null,
    val tags: List<String> = emptyList(),
    val tagInput: String = "",
    val color: String? = null,
    val notes: String = "",
    val protocol: Protocol = Protocol.SSH,
    val unknownProtocol: String? = null,
    val port: String = "",
    val username: String = "",
    val password: String = "",
    val keyId: String? = null,
    val identityId: String? = null,
    val agentForwarding: Boolean = false,
    /** Saved-host ids to tunnel through, in order. */
    val jumpHostIds: List<String> = emptyList(),
    val proxyType: ProxyType = ProxyType.NONE,
    val proxyHost: String = "",
    val proxyPort: String = "",
    val proxyUser: String = "",
    val proxyPassword: String = "",
    val keepAlive: String = "",
    val readyTimeout: String = "",
    /** `null` = not set. */
    val autoReconnect: Boolean? = null,
    val pqKex: Boolean? = null,
    val legacySha1: Boolean? = null,
    val startupSnippetId: String? = null,
    /** Environment variables as (key, value) pairs. */
    val env: List<Pair<String, String>> = emptyList(),
    val ftpSecurity: FtpSecurity? = null,
    val ftpPassive: Boolean? = null,
    val ftpEncoding: String? = null,
    val telnetPort: String = "",
    val telnetUser: String = "",
    val telnetPassword: String = "",
    val serialPath: String = "",
    val baud: String = "",
    val dataBits: Int? = null,
    val stopBits: Double? = null,
    val parity: String? = null,
    val flowControl: String? = null,
    val newline: String? = null,
    val localEcho: Boolean = false,
    val themeId: String? = null,
    val fontSize: Int? = null,
    val logSessions: Boolean? = null,
)

package dev.keel.android.feature.hosts

import dev.keel.core.model.FtpSecurity
import dev.keel.core.model.Protocol

/** The inherited defaults and where each value came from. */
data class Inherited(
    val port: String = "22", val username: String? = null, val identityId: String? = null,
    val keepAlive: String = "30", val readyTimeout: String = "20", val autoReconnect: Boolean = true,
    val pqKex: Boolean = true, val legacySha1: Boolean = false,
    val startupSnippetId: String? = null, val themeId: String? = null,
    val protocol: Protocol = Protocol.SSH,
    val ftpSecurity: FtpSecurity = FtpSecurity.EXPLICIT, val ftpPassive: Boolean = true, val ftpEncoding: String = "utf-8",
    /** Which level each value came from. */
    val origins: Map<String, String> = emptyMap(),
)

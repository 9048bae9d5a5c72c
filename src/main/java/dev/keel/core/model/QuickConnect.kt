package dev.keel.core.model

/**
 * Quick-connect target: optional user name, address and optional port.
 */
data class QuickConnect(
    val username: String?,
    val address: String,
    val port: Int?,
)

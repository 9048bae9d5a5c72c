/*
 * Holds optional FTP options; each defaults to null, so serialized input may omit any of them.
 */
package dev.keel.core.model

import kotlinx.serialization.Serializable

@Serializable
data class FtpSettings(
    val security: FtpSecurity? = null,
    val passive: Boolean? = null,
    val encoding: String? = null,
)

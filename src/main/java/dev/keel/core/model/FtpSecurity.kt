/*
 * Lists the FTP security modes, serialized as the lowercase names given rather than the Kotlin
 * constant names.
 */
package dev.keel.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class FtpSecurity {
    @SerialName("explicit") EXPLICIT,
    @SerialName("implicit") IMPLICIT,
    @SerialName("none") NONE,
}

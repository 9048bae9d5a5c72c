/*
 * Holds one host key's details, whether it changed, its previous fingerprint, and display text.
 */
package dev.keel.core.ssh

data class HostKeyRequest(
    val host: String,
    val port: Int,
    val keyType: String,
    val fingerprint: String,
    val changed: Boolean,
    val previousFingerprint: String?,
    val title: String,
    val message: String,
)

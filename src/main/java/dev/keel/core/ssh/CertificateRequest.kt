/*
 * Describes a server certificate that needs the user's approval: who it names, who signed it, its
 * validity, why it needs approval, and whether it replaces a saved one.
 */
package dev.keel.core.ssh

/**
 * A certificate to approve for [host]:[port]. [changed] marks one that differs from the saved
 * certificate ([previousFingerprint]); [vouchedBy] names a trusted authority that signed it.
 */
data class CertificateRequest(
    val host: String,
    val port: Int,
    val fingerprint: String,
    val subject: String,
    val issuer: String,
    val notBefore: Long,
    val notAfter: Long,
    val reason: String,
    val changed: Boolean,
    val previousFingerprint: String?,
    val title: String,
    val body: String,
    val vouchedBy: String? = null,
)

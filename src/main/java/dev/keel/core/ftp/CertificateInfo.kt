/*
 * Records an approved server certificate as its DER bytes plus display fields. publicKey and
 * fingerprint are recomputed from the DER on every read.
 */
package dev.keel.core.ftp

import java.util.Base64

/** An approved leaf certificate, as stored and shown. */
data class CertificateInfo(
    val der: ByteArray,
    val subject: String,
    val issuer: String,
    val notBefore: Long,
    val notAfter: Long,
    /** Why it needed approval, e.g. "It is self-signed...". */
    val reason: String,
    val vouchedBy: String? = null,
) {
    /** Base64 of the DER. */
    val publicKey: String get() = Base64.getEncoder().encodeToString(der)

    /** Fingerprint of the DER, as [dev.keel.core.keys.KnownHosts] computes it. */
    val fingerprint: String get() = FtpCertificates.fingerprint(der)

    /**
     * Equality and hash use only the DER contents, so two records for the same certificate with
     * different reasons or vouchers compare equal.
     */
    override fun equals(other: Any?) = other is CertificateInfo && der.contentEquals(other.der)
    override fun hashCode() = der.contentHashCode()
}

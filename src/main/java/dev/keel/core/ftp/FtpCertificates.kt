/*
 * Explains in user-facing sentences why a server's TLS certificate chain can't be trusted, and
 * turns a leaf certificate into a CertificateInfo. problem() consults the trust manager from
 * systemTrust(), compares the leaf's validity dates with now, tests for self-signing and checks
 * the hostname with OkHttp's verifier. names() supplies the names quoted when the host doesn't
 * match.
 */
package dev.keel.core.ftp

import dev.keel.core.keys.KnownHosts
import java.security.KeyStore
import java.security.cert.CertificateEncodingException
import java.security.cert.CertificateException
import java.security.cert.CertificateExpiredException
import java.security.cert.CertificateNotYetValidException
import java.security.cert.X509Certificate
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import javax.security.auth.x500.X500Principal
import okhttp3.internal.tls.OkHostnameVerifier

/** The helpers shared by what the user approves and what approving it does. */
object FtpCertificates {
    /** Fingerprint of the DER, as [KnownHosts] computes it. */
    fun fingerprint(der: ByteArray): String = KnownHosts.fingerprint(der)

    /**
     * Formats the name in RFC 1779 style.
     */
    fun name(p: X500Principal): String = p.getName(X500Principal.RFC1779)

    /** The platform's default X.509 trust manager, or null if there is none. */
    fun systemTrust(): X509TrustManager? = runCatching {
        // init with a null KeyStore loads the platform's default trust store.
        TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            .apply { init(null as KeyStore?) }
            .trustManagers.filterIsInstance<X509TrustManager>().firstOrNull()
    }.getOrNull()

    /**
     * Self-signed requires both equal subject and issuer and a signature that verifies under the
     * certificate's own key. An exception from verify counts as not self-signed.
     */
    private fun selfSigned(c: X509Certificate): Boolean =
        c.subjectX500Principal == c.issuerX500Principal && runCatching {
            c.verify(c.publicKey)
        }.isSuccess

    /** The string-valued names in subjectAltName, falling back to the common name. */
    fun names(c: X509Certificate): List<String> {
        val san = runCatching {
            // Each SAN entry is a list of [type, value]. Only String values are kept, and a parse
            // error yields an empty list.
            c.subjectAlternativeNames?.mapNotNull { it.getOrNull(1) as? String }
        }.getOrNull().orEmpty()
        if (san.isNotEmpty()) return san
        // Takes the first CN value in the RFC 2253 form, up to the next comma.
        val cn = Regex("(?:^|,\\s*)CN=([^,]+)").find(c.subjectX500Principal.getName(X500Principal.RFC2253))
        return listOfNotNull(cn?.groupValues?.get(1))
    }

    /**
     * The reasons this chain can't be trusted for [host], in words, or null if there are none.
     */
    fun problem(
        chain: Array<out X509Certificate>,
        authType: String,
        host: String,
        system: X509TrustManager?,
        now: Long = System.currentTimeMillis()
    ): String? {
        val leaf = chain.first()
        val reasons = ArrayList<String>()
        // A missing trust manager is treated as a trust failure, so the chain is still reported.
        val failure = if (system == null) CertificateException("no system trust store")
        else runCatching { system.checkServerTrusted(chain, authType) }.exceptionOrNull()
        // Walks the whole cause chain, so an expiry exception wrapped inside another is still
        // found.
        val causes = generateSequence(failure) { it.cause }.toList()

        // At most one date reason is added. The leaf's own dates against now are checked before
        // the trust manager's exceptions.
        when {
            now > leaf.notAfter.time ->
                reasons.add("It has expired.")
            causes.any { it is CertificateExpiredException } ->
                reasons.add("It has expired.")
            now < leaf.notBefore.time ->
                reasons.add("It isn't valid yet.")
            causes.any { it is CertificateNotYetValidException } ->
                reasons.add("It isn't valid yet.")
        }

        if (failure != null) {
            when {
                selfSigned(leaf) ->
                    reasons.add("It is self-signed, so no certificate authority vouches for it.")
                // The untrusted-CA reason is added only when no date reason exists. For example,
                // an expired leaf whose check failed yields just "It has expired."
                reasons.isEmpty() ->
                    reasons.add("It was issued by a certificate authority this device doesn't trust.")
            }
        }

        if (!OkHostnameVerifier.verify(host, leaf)) {
            val names = names(leaf)
            // At most three names are listed. For example, SANs a, b, c, d give "It was issued for
            // a, b, c, not host."
            reasons.add(
                if (names.isEmpty()) "It doesn't name $host."
                else "It was issued for ${names.take(3).joinToString(", ")}, not $host."
            )
        }

        // Duplicates are dropped and reasons are joined with spaces. No reasons gives null.
        return reasons.distinct().takeIf { it.isNotEmpty() }?.joinToString(" ")
    }

    /**
     * leaf.encoded throws CertificateEncodingException if the certificate can't be encoded.
     */
    @Throws(CertificateEncodingException::class)
    fun info(leaf: X509Certificate, reason: String, vouchedBy: String? = null) = CertificateInfo(
        der = leaf.encoded,
        subject = name(leaf.subjectX500Principal),
        issuer = name(leaf.issuerX500Principal),
        notBefore = leaf.notBefore.time,
        notAfter = leaf.notAfter.time,
        reason = reason,
        vouchedBy = vouchedBy,
    )
}

/*
 * Makes FTPS trust decisions by comparing the server's leaf certificate byte for byte with a
 * thread-safe list of pinned DER encodings. A match is recorded as accepted, and anything else is
 * described, stored in presented and rejected. A caller can pin that encoding and reconnect.
 * System trust only shapes the rejection's wording and accepted issuers, and it never accepts a
 * certificate.
 */
package dev.keel.core.ftp

import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.X509TrustManager

/**
 * Verifies an FTPS server against the certificates pinned for it.
 *
 * Any certificate that is not pinned is rejected with an [UntrustedCertificate] describing it,
 * so that it can be pinned and the connection tried again.
 */
class FtpTrustManager(
    private val host: String,
    pinned: Collection<ByteArray>,
    private val system: X509TrustManager? = FtpCertificates.systemTrust(),
) : X509TrustManager {

    /** DER encodings of the certificates trusted for [host]. */
    private val pins = CopyOnWriteArrayList(pinned.toList())

    /** The pinned certificate the server last presented, if any. */
    @Volatile
    var accepted: X509Certificate? = null
        private set

    /** Details of the last certificate that was rejected. */
    @Volatile
    var presented: CertificateInfo? = null
        private set

    /**
     * This manager only ever judges servers, so every client check fails.
     */
    override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?): Nothing =
        throw CertificateException("not a server")

    override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {
        if (chain.isNullOrEmpty()) throw CertificateException("The server sent no certificate.")

        // Only the leaf is matched against the pins, and the rest of the chain is ignored.
        val server = chain.first()
        val encoded = server.encoded
        if (pins.any { it.contentEquals(encoded) }) {
            accepted = server
            return
        }

        // A null authType is checked as RSA.
        val problem = FtpCertificates.problem(chain, authType ?: "RSA", host, system)
        // With no problem found, the info carries the issuer's name instead, yet the certificate
        // is still rejected because it is not pinned.
        val info =
            if (problem == null) FtpCertificates.info(
                server,
                "",
                FtpCertificates.name(server.issuerX500Principal)
            )
            else FtpCertificates.info(server, problem)
        presented = info
        throw UntrustedCertificate(info)
    }

    /** Trusts the certificate with the DER encoding [der] from now on. */
    fun pin(der: ByteArray) {
        // The copy-on-write list lets a pin be added while a handshake iterates the pins.
        pins.add(der)
    }

    override fun getAcceptedIssuers(): Array<X509Certificate> = system?.acceptedIssuers ?: emptyArray()
}

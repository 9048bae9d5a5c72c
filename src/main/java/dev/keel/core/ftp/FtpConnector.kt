/*
 * Opens FTP and FTPS sessions from vault host records: the TCP connect and greeting, the review of
 * a server certificate through the prompter before any credential is sent, sign-in, and the
 * connection's setup (data protection, binary type, passive mode, MLST and MFMT). Also reads every
 * line of a data connection and then completes the pending FTP command.
 */
package dev.keel.core.ftp

import dev.keel.core.KeelException
import dev.keel.core.keys.KnownHosts
import dev.keel.core.model.FtpSecurity
import dev.keel.core.model.KnownHost
import dev.keel.core.net.LocalNetwork
import dev.keel.core.net.LocalNetworkDeniedException
import dev.keel.core.net.NetworkAccessGate
import dev.keel.core.ssh.AuthPrompter
import dev.keel.core.ssh.CertificateRequest
import dev.keel.core.ssh.ConnectOptions
import dev.keel.core.ssh.ConnectTarget
import dev.keel.core.ssh.ConnectionDirectory
import dev.keel.core.ssh.HostKeyDecision
import dev.keel.core.ssh.ResolvedTarget
import dev.keel.core.ssh.SecretAnswer
import dev.keel.core.ssh.SecretCache
import dev.keel.core.ssh.SecretRequest
import dev.keel.core.ssh.Validation
import dev.keel.core.ssh.blockingCall
import dev.keel.core.ssh.resolveTarget
import java.io.IOException
import java.net.Socket
import java.net.SocketTimeoutException
import java.nio.charset.Charset
import java.time.Duration
import java.util.Base64
import java.util.concurrent.CancellationException
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLException
import org.apache.commons.net.ftp.FTP
import org.apache.commons.net.ftp.FTPClient
import org.apache.commons.net.ftp.FTPReply
import org.apache.commons.net.ftp.FTPSClient

/**
 * Opens FTP [FtpSession]s from vault host records.
 *
 * A certificate presented by the server is reviewed through [AuthPrompter]
 * before any credential is sent.
 */
class FtpConnector(
    val directory: ConnectionDirectory,
    val prompter: AuthPrompter,
    val secrets: SecretCache = SecretCache(),
    val network: NetworkAccessGate = NetworkAccessGate.ALLOW,
) {
    /** Resolves [target] against the directory. */
    fun resolve(target: ConnectTarget): ResolvedTarget = resolveTarget(directory, target)

    /**
     * Opens an FTP session, resolving the host first.
     */
    suspend fun open(target: ConnectTarget, options: ConnectOptions = ConnectOptions()): FtpSession =
        open(resolve(target), options)

    suspend fun open(t: ResolvedTarget, options: ConnectOptions = ConnectOptions()): FtpSession {
        // An unintelligible value fails before anything touches the network.
        t.settings.unknownProtocol?.let { throw Validation.unknownProtocol(t.label, it) }
        if (!t.isFtp) {
            throw KeelException(
                "NOT_FTP",
                "${t.label} isn't an FTP host. Set its protocol to FTP to browse it this way.",
            )
        }
        t.settings.unknownFtpSecurity?.let { throw Validation.unknownFtpSecurity(t.label) }
        if (t.address.isEmpty()) {
            throw KeelException("INVALID", "This host has no address. Edit the host and enter a hostname or IP address.")
        }
        Validation.checkHost(t)

        // Blank means anonymous sign-in.
        val username = t.username?.takeIf { it.isNotEmpty() }?.also { Validation.checkUsername(it, t.label) }
        val login = FtpLogin(
            target = t,
            username = username,
            password = null,
            // Certificates already saved for this host are trusted from the start.
            pinned = savedCertificates(t).map { Base64.getDecoder().decode(it.publicKey) }.toMutableList(),
        )

        // The certificate is checked during the handshake, before any credential is sent.
        val conn = connect(login, interactive = options.interactive)
        runCatching { t.hostId?.let { directory.markConnected(it) } }

        return FtpSession(this, login, conn)
    }

    /**
     * The saved, non-deleted certificates for the host's address and port whose
     * public key decodes; empty if the lookup fails.
     */
    private fun savedCertificates(t: ResolvedTarget): List<KnownHost> = runCatching {
        val host = t.host.vaultId.takeIf { it.isNotEmpty() }
        directory.knownHostsFor(t.address, t.port, host)
            .filter { it.deleted != true && KnownHosts.isCertificate(it) && it.host == t.address && it.port == t.port }
            .filter { runCatching { Base64.getDecoder().decode(it.publicKey) }.isSuccess }
    }.getOrDefault(emptyList())

    /**
     * Opens the control connection, reviewing whatever certificate it presents,
     * then signs in and prepares the connection. A failure after the handshake
     * disconnects it.
     */
    internal suspend fun connect(login: FtpLogin, interactive: Boolean): FtpConn {
        val host = login.target
        network.check(host.address, host.port, interactive = interactive, listen = false)
        val conn = try {
            handshake(login, interactive = interactive)
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (error: Throwable) {
            if (network.restricted && LocalNetwork.looksBlocked(error)) {
                throw LocalNetworkDeniedException(host.address, cause = error)
            }
            throw error
        }
        try {
            signIn(conn, login, interactive)
            afterLogin(conn, login)
            return conn
        } catch (error: Throwable) {
            conn.disconnectQuietly()
            if (error is CancellationException || error is KeelException) throw error
            throw FtpErrors.connect(error, login.where, host.address, host.port)
        }
    }

    /** The client matching [login]'s security mode, not yet connected. */
    private fun newClient(login: FtpLogin, trust: FtpTrustManager?): FTPClient {
        val client: FTPClient = when (login.security) {
            FtpSecurity.NONE -> PlainFtpClient()
            else -> {
                // "TLS" negotiates the highest version both ends support.
                val context = SSLContext.getInstance("TLS").apply { init(null, arrayOf(trust), null) }
                TlsFtpClient(implicit = login.security == FtpSecurity.IMPLICIT, context).apply {
                    // The host name is not checked here: the trust manager decides
                    // which certificates are accepted.
                    isEndpointCheckingEnabled = false
                    hostnameVerifier = null
                }
            }
        }
        val timeout = (login.target.ssh.readyTimeout ?: 20).coerceAtLeast(1) * 1000
        client.controlEncoding = if (login.latin1) "ISO-8859-1" else "UTF-8"
        client.connectTimeout = timeout
        client.defaultTimeout = timeout
        // A data transfer waits at most this long.
        client.dataTimeout = Duration.ofSeconds(60)
        return client
    }

    /**
     * TCP connect and greeting, repeated whenever the user accepted a
     * certificate presented during a failed attempt.
     *
     * Any failure that didn't present a certificate ends it at once.
     */
    private suspend fun handshake(login: FtpLogin, interactive: Boolean): FtpConn {
        val host = login.target
        for (attempt in 0 until MAX_TRIES) {
            val trust = if (login.security == FtpSecurity.NONE) null else FtpTrustManager(host.address, login.pinned)
            val client = newClient(login, trust)
            val conn = FtpConn(client, trust)
            try {
                blockingCall({ conn.disconnectQuietly() }) {
                    client.connect(host.address, host.port)
                    if (!FTPReply.isPositiveCompletion(client.replyCode)) {
                        throw FtpException(
                            "CONNECT_FAILED",
                            "${login.where} refused the connection " + "(${FtpErrors.replyText(client.replyString)}).",
                            client.replyCode,
                        )
                    }
                    // Reads on the control connection time out after a minute.
                    client.soTimeout = 60_000
                }
                return conn
            } catch (cancellation: CancellationException) {
                conn.disconnectQuietly()
                throw cancellation
            } catch (error: Throwable) {
                conn.disconnectQuietly()
                // With no trust manager the failure is not a certificate question,
                // so there is no decision to offer and no point retrying.
                val known = trust ?: throw handshakeError(error, client, login)
                val presented = known.presented ?: throw handshakeError(error, client, login)
                decide(presented, login, interactive = interactive)
                // Accepted: the certificate is now pinned, so try again.
            }
        }
        throw FtpException(
            "TLS_FAILED",
            "${login.where} kept presenting a different certificate. Try again later.",
        )
    }

    private fun handshakeError(error: Throwable, client: FTPClient, login: FtpLogin): KeelException {
        if (error is KeelException) return error
        val tls = generateSequence(error) { it.cause }.filterIsInstance<SSLException>().firstOrNull()
        if (tls != null) {
            val code = client.replyCode
            // Explicit TLS refused by the server: one of these replies, or a
            // matching handshake message.
            if (login.security == FtpSecurity.EXPLICIT &&
                (code in 500..504 || code == 431 || code == 534 || tls.message?.matches(Regex("""(?s)\s*(43[14]|50[0-4]|534)\b.*""")) == true)
            ) {
                return FtpException(
                    "NO_TLS",
                    "This server doesn't offer TLS. To connect anyway, set " +
                        "Security to No encryption in the host's settings.",
                    code,
                    error,
                )
            }
            // Implicit TLS against a server that didn't start TLS.
            if (login.security == FtpSecurity.IMPLICIT) {
                return FtpException(
                    "TLS_FAILED",
                    "${login.where} didn't start TLS. If the server uses Explicit TLS (usually port 21), set Security to Explicit TLS in the host's settings.",
                    cause = error,
                )
            }
            return FtpException(
                "TLS_FAILED",
                "The TLS handshake with ${login.where} failed: ${tls.message ?: "no reason given"}.",
                cause = error,
            )
        }
        // A timeout on port 990 without Implicit TLS usually means the server
        // expects Implicit TLS.
        if (login.security != FtpSecurity.IMPLICIT && login.target.port == 990 &&
            generateSequence(error) { it.cause }.any { it is SocketTimeoutException }
        ) {
            return FtpException(
                "TIMEOUT",
                "${login.where} didn't greet Keel as an FTP server. Port 990 usually means Implicit TLS: set Security to Implicit TLS in the host's settings.",
                cause = error,
            )
        }
        return FtpErrors.connect(error, login.where, login.target.address, login.target.port)
    }

    /**
     * Reviews [cert] through the shared [prompter]. Returns when the user
     * accepts (pinning it for this connection either way); throws otherwise.
     *
     * Only an accept that isn't [HostKeyDecision.ACCEPT_ONCE] saves it as a [KnownHost].
     */
    private suspend fun decide(cert: CertificateInfo, login: FtpLogin, interactive: Boolean) {
        val host = login.target
        // Compared against the certificate saved for this address and port.
        val saved = savedCertificates(host).firstOrNull()
        val changed = saved != null && saved.publicKey != cert.publicKey
        // Nobody to ask: report the certificate so the host can be opened again.
        if (!interactive) {
            val code = if (changed) "CERT_CHANGED" else "CERT_UNKNOWN"
            val message = if (changed) {
                "The certificate of ${login.where} has changed. Open the host again to review it."
            } else {
                "The certificate of ${login.where} isn't trusted yet. Open the host to review it."
            }
            throw FtpException(code, message)
        }
        val request =
            CertificateRequest(
                host = host.address,
                port = host.port,
                fingerprint = cert.fingerprint,
                subject = cert.subject,
                issuer = cert.issuer,
                notBefore = cert.notBefore,
                notAfter = cert.notAfter,
                reason = cert.reason,
                changed = changed,
                previousFingerprint = saved?.fingerprint,
                // The title and body say why the certificate is being shown.
                title = when {
                    changed -> "Certificate for ${login.where} changed"
                    else -> "Trust the certificate of ${login.where}?"
                },
                body = when {
                    changed -> when {
                        cert.vouchedBy != null ->
                            "The server presented a different certificate than the one saved in " +
                                "your vault. The new one is signed by a certificate authority this " +
                                "device trusts and is valid for ${host.address}, which is how a " +
                                "routine renewal looks; many servers renew every two or three " +
                                "months. If you didn't expect a change, don't connect."
                        else ->
                            "The server presented a different certificate than the one saved in " +
                                "your vault. Someone could be intercepting the connection. Only " +
                                "continue if you know the server's certificate was replaced."
                    }

                    cert.vouchedBy != null ->
                        "This is the first connection to ${login.where} from your vault. Keel " +
                            "asks before trusting any new certificate, even one a trusted " +
                            "certificate authority signed, so a server you didn't choose can't " +
                            "receive your password unnoticed."

                    else ->
                        "This device can't confirm who runs this server. Compare the " +
                            "fingerprint with the one the server's administrator gave you " +
                            "before trusting it."
                },
                vouchedBy = cert.vouchedBy,
            )
        // A prompter that fails counts as a rejection, except for cancellation.
        val verdict = try {
            prompter.decideCertificate(request)
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (_: Throwable) {
            HostKeyDecision.REJECT
        }
        if (verdict == HostKeyDecision.REJECT) {
            val code = if (changed) "CERT_CHANGED" else "CERT_REJECTED"
            val message = if (changed) {
                "Connection to ${login.where} stopped: its certificate changed and was not accepted."
            } else {
                "Connection to ${login.where} stopped: its certificate was not trusted."
            }
            throw FtpException(code, message)
        }
        login.pinned.add(cert.der)
        if (verdict == HostKeyDecision.ACCEPT_ONCE) return

        // Remembering is separate from trusting; a failed save still leaves the
        // certificate pinned for this connection.
        val record =
            if (saved == null) {
                KnownHost(
                    vaultId = "",
                    host = host.address,
                    port = host.port,
                    publicKey = cert.publicKey,
                    fingerprint = cert.fingerprint,
                )
            } else {
                saved.copy(
                    publicKey = cert.publicKey,
                    fingerprint = cert.fingerprint,
                )
            }
        runCatching { directory.saveKnownHost(record) }
    }

    /**
     * Signs in anonymously when the host has no username, otherwise with the
     * session's, the host's, the cached or a prompted password, asking again
     * after a rejected password while interactive.
     */
    private suspend fun signIn(conn: FtpConn, login: FtpLogin, interactive: Boolean) {
        val target = login.target
        val username = login.username
        if (username == null) {
            val accepted =
                blockingCall({ conn.disconnectQuietly() }) {
                    conn.client.login("anonymous", "")
                }
            if (!accepted) throw loginError(conn, login, anonymous = true)
            return
        }

        var password = login.password ?: target.password ?: secrets.password(target)
        var tries = 0
        // Whether the password that was just rejected is the one saved on the host.
        var fromSaved = false
        var answer: SecretAnswer? = null
        while (true) {
            if (password == null) {
                if (!interactive) {
                    throw FtpException("AUTH_FAILED", "No password is saved for ${target.who}. Open the host to enter it.")
                }
                val request =
                    SecretRequest(
                        title = "Password for ${target.who}",
                        message = when {
                            tries > 0 -> "The server rejected the password. Try again."
                            else -> "Enter the FTP password for ${target.who}."
                        },
                        allowSave = target.hostId != null || target.identity != null,
                        retry = tries > 0,
                        replaceSaved = fromSaved,
                    )
                answer = prompter.password(request)
                    ?: throw FtpException("AUTH_CANCELLED", "Sign-in to ${login.where} was canceled.")
                password = answer.value
                // The connection may have closed while the prompt was open.
                if (!conn.client.isConnected) {
                    throw FtpException(
                        "CONNECTION_LOST",
                        "The connection to ${login.where} was lost while waiting " +
                            "for the password. Try again.",
                    )
                }
            }
            val accepted =
                try {
                    blockingCall({ conn.disconnectQuietly() }) {
                        conn.client.login(username, password)
                    }
                } catch (error: IOException) {
                    // An I/O failure during sign-in is reported as a connection failure.
                    throw FtpErrors.connect(error, login.where, target.address, target.port)
                }
            if (accepted) {
                login.password = password
                // Cached so later connections to this host needn't ask again. The
                // vault is separate and optional.
                secrets.setPassword(target, password!!)
                // Only what was actually accepted is offered for saving.
                if (answer?.save == true) runCatching { directory.savePassword(target, password) }
                return
            }
            val failure = loginError(conn, login, anonymous = false)
            tries++
            // Only a wrong password is worth asking again.
            if (!interactive || tries >= MAX_TRIES || failure.code != "AUTH_FAILED") throw failure
            // The host's saved password was just rejected.
            if (answer == null && target.password != null && password == target.password) {
                fromSaved = true
            }
            password = null
        }
    }

    /**
     * Turns a rejected login into an [FtpException], from the reply the server gave.
     */
    private fun loginError(conn: FtpConn, login: FtpLogin, anonymous: Boolean): FtpException {
        val code = conn.client.replyCode
        val reply = FtpErrors.replyText(conn.client.replyString)
        val lower = reply.lowercase()
        if (login.security == FtpSecurity.NONE && ("tls" in lower || "ssl" in lower || code == 534 || code == 522)) {
            return FtpException(
                "NEEDS_TLS",
                "${login.where} only accepts encrypted connections. Set Security to Explicit TLS in the host's settings ($reply).",
                code,
            )
        }
        if (anonymous) {
            return FtpException(
                "AUTH_FAILED",
                "${login.where} doesn't allow anonymous sign-in. Enter a username in the host's settings ($reply).",
                code,
            )
        }
        return FtpException("AUTH_FAILED", "Wrong username or password for ${login.target.who} ($reply).", code)
    }

    /**
     * Prepares a signed-in connection: data protection under TLS, binary type,
     * passive or active mode, and the optional features the server offers.
     */
    private suspend fun afterLogin(conn: FtpConn, login: FtpLogin) =
        blockingCall({ conn.disconnectQuietly() }) {
            val client = conn.client
            if (client is FTPSClient) {
                client.execPBSZ(0)
                client.execPROT("P")
            }
            client.setFileType(FTP.BINARY_FILE_TYPE)

            // Active mode needs a connection from the server back to us.
            if (login.passive) client.enterLocalPassiveMode() else client.enterLocalActiveMode()

            // A feature probe that fails counts as unsupported.
            conn.mlst = try {
                client.hasFeature("MLST")
            } catch (_: Throwable) {
                false
            }
            if (conn.mlst) {
                val offered = try {
                    client.featureValue("MLST").orEmpty()
                } catch (_: Throwable) {
                    ""
                }
                val facts =
                    offered.split(';')
                        .map { it.trim().trimEnd('*').lowercase() }
                        .filter { it.isNotEmpty() }
                val wanted = MLST_FACTS.filter { it in facts }
                if (wanted.isNotEmpty()) {
                    runCatching { client.sendCommand("OPTS MLST " + wanted.joinToString(";") + ";") }
                }
            }
            conn.mfmt = try {
                client.hasFeature("MFMT")
            } catch (_: Throwable) {
                false
            }

            // Ask for UTF-8 when the server offers it, unless the host is set to Latin-1.
            if (!login.latin1 && runCatching { client.hasFeature("UTF8") }.getOrDefault(false)) {
                runCatching { client.sendCommand("OPTS UTF8 ON") }
            }

            // Only a system type naming UNIX counts as UNIX; unknown is treated as not UNIX.
            conn.unix =
                runCatching { client.systemType?.uppercase()?.contains("UNIX") }
                    .getOrNull() == true
        }

    private companion object {
        /** Attempts at the handshake or at a password, counting the first. */
        const val MAX_TRIES = 3

        /** The MLST facts requested when the server offers them. */
        val MLST_FACTS = listOf(
            "type",
            "size",
            "modify",
            "perm",
            "unix.mode",
            "unix.owner",
            "unix.group",
            "unix.uid",
            "unix.gid",
        )
    }
}

/** Read the data socket with the control connection's encoding, then wait for its reply. */
@Throws(IOException::class)
internal fun FTPClient.readData(socket: Socket?): List<String>? {
    // With no data socket, returns null without completing the pending command.
    if (socket == null) return null
    val lines = socket.use { it.getInputStream().bufferedReader(Charset.forName(controlEncoding)).readLines() }
    // The lines are returned only if the server's final reply completes successfully. Otherwise
    // the result is null, even though the data was read.
    return if (completePendingCommand()) lines else null
}

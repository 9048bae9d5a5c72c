/*
 * Opens SSH connections for resolved targets and maps their failures to typed errors. connect
 * hands the chain walk to connectChain. connectHop dials one hop through ConnectHopBlock, either
 * directly or through the previous hop's client. After a session whose key matched a saved classical entry,
 * learnPostQuantumHostKey dials a second probe, has the live session prove the captured key, and
 * records it. The pqAsked set is shared across calls and limits that probe to once per target.
 * openTerminal and reconnectingTerminal build shells on top of connect, and a reconnect always
 * runs non-interactively.
 */
package dev.keel.core.ssh

import dev.keel.core.HostKeyException
import dev.keel.core.KeelException
import dev.keel.core.keys.KnownHosts
import dev.keel.core.keys.MldsaEd25519PublicKey
import dev.keel.core.model.KnownHost
import dev.keel.core.model.ProxySettings
import dev.keel.core.model.ProxyType
import dev.keel.core.net.LocalNetwork
import dev.keel.core.net.LocalNetworkDeniedException
import dev.keel.core.net.NetErrors
import dev.keel.core.net.NetworkAccessGate
import dev.keel.core.terminal.ReconnectPolicy
import dev.keel.core.terminal.ReconnectingTransport

import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.security.PublicKey
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

import net.schmizz.sshj.DefaultConfig
import net.schmizz.sshj.SSHClient
import net.schmizz.sshj.common.Factory
import net.schmizz.sshj.transport.TransportException
import net.schmizz.sshj.transport.verification.HostKeyVerifier
import net.schmizz.sshj.userauth.UserAuthException

// Substrings that identify a key-exchange algorithm by name, e.g. hybrid
// (`mlkem768x25519-sha256`, `sntrup761x25519-sha512`), `curve25519-…`,
// `diffie-hellman-…` and `ecdh-sha2-…`.
private val KEX_NAME_HINTS: List<String> = listOf("curve25519", "diffie-hellman", "ecdh-sha2", "mlkem", "sntrup")

/**
 * Opens SSH sessions to resolved targets, hop by hop through any chain, learns post-quantum host keys
 * where a server proves it holds one, and maps connect failures to a specific [KeelException].
 */
class SshConnector(
    val directory: ConnectionDirectory,
    val prompter: AuthPrompter,
    val secrets: SecretCache = SecretCache(),
    /**
     * Local-network access gate. When it is restricted, a first-hop dial that looks blocked is
     * reported as [LocalNetworkDeniedException].
     */
    val network: NetworkAccessGate = NetworkAccessGate.ALLOW,
) {
    /**
     * Receives user-facing notices as (title, text), e.g. a saved post-quantum host key. Defaults to
     * a no-op.
     */
    @Volatile
    var onNotice: (title: String, text: String) -> Unit = { _: String, _: String -> }

    /**
     * Targets a post-quantum host-key lookup has already been attempted for, so it runs once per
     * target per process — see [learnPostQuantumHostKey].
     */
    private val pqAsked: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** Targets a classical-session notice has already been given for. */
    internal val classicalSaid: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** Trust gate over the vault's store, when the directory is vault-backed; created on first use. */
    private val trustGate: TrustGate? by lazy {
        (directory as? VaultDirectory)?.let { TrustGate(it.store, prompter) }
    }

    /**
     * Narrow [all] to the factories named in [names], in the order given. Falls back to [all] when
     * [names] is null or empty, or when none of them match.
     */
    internal fun <T> pick(all: List<Factory.Named<T>>, names: List<String>?): List<Factory.Named<T>> {
        // With no preference given, every factory stays available in the library's own order.
        if (names.isNullOrEmpty()) return all
        // Order follows names, and unknown names are dropped: all=[a,b,c] with names=[c,x,a] gives
        // [c,a].
        val picked = names.mapNotNull { name -> all.firstOrNull { it.getName() == name } }
        // If no name matched, for example names=[x], the full list is returned so the connection
        // still has algorithms to offer.
        return picked.ifEmpty { all }
    }


    /** Resolve [target] against the directory, expanding its chain. */
    fun resolve(target: ConnectTarget): ResolvedTarget = resolveTarget(directory, target)

    /** Resolve [target] and open an [SshConnection] to its endpoint, walking any chain hop-by-hop. */
    suspend fun connect(
        target: ConnectTarget,
        options: ConnectOptions = ConnectOptions(),
    ): SshConnection = connect(resolve(target), options)

    /** Open an [SshConnection] to an already-resolved [ResolvedTarget]. */
    suspend fun connect(
        target: ResolvedTarget,
        options: ConnectOptions = ConnectOptions(),
    ): SshConnection = coroutineScope {
        // connectChain walks the chain inside this coroutineScope, so any child work it starts is
        // finished or cancelled before connect returns or throws.
        connectChain(target, options)
    }

    // ---- Per-hop machinery ---------------------------------------------------------------------

    /** Outcome of [connectHop]: the connected client plus its host key and negotiated algorithms. */
    internal class HopResult(
        val client: SSHClient,
        val hostKey: HostKeyInfo?,
        val algorithms: NegotiatedAlgorithms?,
    )

    /**
     * Connect to [hop] using [via] as the transport — a `direct-tcpip` channel to [hop] when [via] is
     * non-null (a later chain hop), else a direct socket honouring [proxy] (hop 1). Connect and key
     * exchange run on the IO dispatcher.
     *
     * @param pqHostKey when true, offer the hybrid post-quantum key exchange and the
     *        `ssh-mldsa44-ed25519` host-key algorithm.
     */
    internal suspend fun connectHop(
        hop: ResolvedTarget,
        via: SSHClient?,
        proxy: ProxySettings?,
        options: ConnectOptions,
        pqHostKey: Boolean = true,
    ): HopResult = coroutineScope {
        // Verifier, algorithm policy and AuthFlow all run in the hop block.
        ConnectHopBlock(hop, options, this@SshConnector, pqHostKey, proxy, via)(this)
    }

    /**
     * After a session whose host key matched a saved classical entry, try to learn the server's
     * **post-quantum host key**: open a second connection that offers only `ssh-mldsa44-ed25519` host
     * keys and captures the key presented, have the original session prove the server holds it, then
     * save it as a known host and notify the user. Runs at most once per target.
     */
    internal suspend fun learnPostQuantumHostKey(
        client: SSHClient,
        hop: ResolvedTarget,
        via: SSHClient?,
        proxy: ProxySettings?,
        /** Every saved host key for this target — checked as a set, not a single first row. */
        saved: List<KnownHost>,
        sessionKeyAlgo: String?,
    ) {
        // Plain (unhashed, non-pattern) entries whose key type covers the key the session negotiated.
        val plainHosts = saved.filter {
            // Entries starting with "|1|" are hashed known_hosts lines, and any of , * ? ! marks a
            // host list or pattern; only a single literal host can be reused as the save key
            // below.
            !it.host.startsWith("|1|") &&
                it.host.none { c -> c == ',' || c == '*' || c == '?' || c == '!' }
        }
        // The matched entry's vaultId, host and port are reused for the new row, so the
        // post-quantum key is saved beside the classical one it extends. A null sessionKeyAlgo
        // matches nothing.
        val serverKey = plainHosts.firstOrNull {
            sessionKeyAlgo != null &&
                KnownHosts.algorithmsForKeyType(it.keyType).contains(sessionKeyAlgo)
        } ?: return
        // The early return above runs before this point, so a target with no matching plain entry
        // is not marked and can be probed on a later session.
        val targetKey = "${hop.address}:${hop.port}"
        // The target is marked before the probe runs, so a probe that fails or captures nothing is
        // not retried in this process.
        if (!pqAsked.add(targetKey)) return // once per target per process

        val pqAlgo = "ssh-mldsa44-ed25519"
        val captured = AtomicReference<Any?>()
        val cfg = DefaultConfig().apply {
            keyExchangeFactories = HybridKex.factories() + Curve25519Kex.factories()
            keyAlgorithms = listOf(MldsaEd25519Algorithm.factory)
        }
        val pq = SSHClient(cfg)
        // Both the socket connect and the transport wait are capped at 8 000 ms, which keeps this
        // optional probe short.
        pq.setConnectTimeout(8_000)
        pq.transport.timeoutMs = 8_000
        // The verifier accepts any key so the handshake can finish, and it only records what was
        // offered. Trust comes later from the proof at proven, not from this callback.
        pq.addHostKeyVerifier(object : HostKeyVerifier {
            override fun verify(hostname: String, port: Int, key: PublicKey): Boolean {
                captured.set(key)
                return true
            }

            // Reporting the ML-DSA algorithm as already known makes the client ask the server for
            // that host-key type.
            override fun findExistingAlgorithms(hostname: String, port: Int): List<String> = listOf(pqAlgo)
        })
        // Unlike connectHop, the proxy is applied whenever one is set; when via is non-null the
        // socket factory goes unused because connectVia tunnels through via.
        if (proxy != null && proxy.type != ProxyType.NONE) {
            pq.socketFactory = ProxySocketFactory(proxy)
        }
        // Only the presented host key is wanted; the connection is closed again right away.
        withContext(Dispatchers.IO) {
            // Connect errors are swallowed on purpose: a server without this key type simply
            // leaves captured empty.
            runCatching {
                if (via != null) {
                    pq.connectVia(via.newDirectConnection(hop.address, hop.port))
                } else {
                    pq.connect(hop.address, hop.port)
                }
            }
            // Disconnect always runs, even after a failed connect, and its own errors are ignored.
            runCatching { pq.disconnect() }
        }
        // Any other key type, or no key at all, ends the probe without saving.
        val pqKey = captured.get() as? MldsaEd25519PublicKey ?: return
        val blob = hostKeyBlob(pqKey)
        // Have the already-trusted session prove the server holds the captured key before saving it.
        val proven = withContext(Dispatchers.IO) { provedHostKeySignature(client, blob, pqKey) }
        // The key is saved only if the already-verified session confirms the server holds it.
        if (!proven) return
        val info = HostKeyInfo.of(pqKey)
        // This happens after the proof succeeds; if saveKnownHost throws, the error propagates out
        // of this method.
        directory.saveKnownHost(
            KnownHost(
                vaultId = serverKey.vaultId,
                host = serverKey.host,
                port = serverKey.port,
                keyType = info.keyType,
                publicKey = info.publicKey,
                fingerprint = info.fingerprint,
            ),
        )
        // runCatching keeps a throwing notice listener from failing a connection whose key is
        // already saved.
        runCatching {
            onNotice(
                "Post-quantum host key saved: ${hop.address}",
                "Inside this session the server proved it also holds a post-quantum host key " +
                    "($pqAlgo). Keel saved it. From the next connection Keel asks for that key and " +
                    "accepts no other from this server.",
            )
        }
    }

    /**
     * Whether SHA-1 use for [hop] is trusted. Returns `true` when the directory is not vault-backed,
     * the vault store is unavailable, SHA-1 is not in play for this hop, or there is no [TrustGate];
     * otherwise the gate decides, asking the user only when [interactive].
     */
    internal suspend fun sha1Trusted(hop: ResolvedTarget, interactive: Boolean): Boolean {
        // Directories that are not vault-backed have no trust records, so SHA-1 is treated as
        // allowed.
        val store = (directory as? VaultDirectory)?.store ?: return true
        // A null item means this hop does not use SHA-1, so there is nothing to approve.
        val item = Trust.sha1Item(store, hop.host, hop.address, hop.port)
            ?: return true // SHA-1 not in play for this hop
        // With no gate available the answer defaults to true; otherwise the gate may prompt only
        // when interactive is set.
        return trustGate?.check(listOf(item), interactive, "connect to ${hop.label}") ?: true
    }

    /**
     * Map a failure thrown while connecting to [hop] to a specific [KeelException]:
     *  - [hostKeyFailure], when given, unchanged,
     *  - `TIMEOUT` when the ready watchdog [timedOut] after [readyMs], or on a socket timeout,
     *  - any [KeelException] found in the cause chain, unchanged,
     *  - [LocalNetworkDeniedException] for a blocked first-hop dial under a restricted [network],
     *  - `AUTH_FAILED`, `SHA1_NEEDED`, `NO_COMMON_ALGORITHM` or `CONNECT_FAILED` otherwise.
     */
    @Suppress("LongParameterList")
    internal fun mapConnectError(
        e: Throwable,
        hop: ResolvedTarget,
        hostKeyFailure: HostKeyException?,
        timedOut: Boolean,
        readyMs: Long,
        firstHop: Boolean,
        sha1Attempted: Boolean = false,
    ): KeelException {
        // The order of checks matters: a host-key failure wins over everything, then the watchdog
        // timeout, then any typed error already raised.
        hostKeyFailure?.let { return it }
        // readyMs is reported in whole seconds, so 15 000 becomes 15 and 1 500 becomes 1.
        if (timedOut) return KeelException(
            "TIMEOUT", NetErrors.readyTimeout(hop.address, hop.port, readyMs / 1000),
            e,
        )
        // A typed error must survive intact, whether thrown directly…
        if (e is KeelException) return e
        // …or wrapped somewhere up the cause chain.
        generateSequence(e) { it.cause }.firstOrNull { it is KeelException }?.let {
            // The first KeelException found walking outward from e is returned, so a typed error
            // wrapped inside a library exception is not re-labelled.
            return it as KeelException
        }
        // First hop only: a socket-level block on the local network.
        if (firstHop && network.restricted && LocalNetwork.looksBlocked(e)) {
            // This runs before the root-cause search, so under a restricted gate a blocked
            // first-hop dial is reported as denied rather than as refused or unreachable.
            return LocalNetworkDeniedException(hop.address, cause = e)
        }
        // Otherwise find the socket-level failure that drove it, if any.
        val root = generateSequence(e) { it.cause }.firstOrNull {
            // Only these four socket types count as the root. If none is in the chain, root falls
            // back to e itself, so the UserAuthException and TransportException branches match
            // only when e itself has that type.
            it is UnknownHostException || it is ConnectException ||
                it is SocketTimeoutException || it is NoRouteToHostException
        } ?: e
        return when (root) {
            is UnknownHostException -> KeelException(
                "CONNECT_FAILED", NetErrors.cantResolve(hop.address), e,
            )
            is ConnectException -> KeelException(
                "CONNECT_FAILED", NetErrors.refused(hop.address, hop.port, "SSH"), e,
            )
            is NoRouteToHostException -> KeelException(
                "CONNECT_FAILED", NetErrors.unreachable(hop.address), e,
            )
            is SocketTimeoutException -> KeelException(
                "TIMEOUT", NetErrors.timedOut(hop.address, hop.port), e,
            )
            is UserAuthException -> {
                // The library's message is kept as the detail, and a SHA-1 hint may be appended
                // after it.
                val detail = root.message
                // Point at SHA-1 only when the configured key's blob can be sized by WeakCrypto.
                val hint = if (sha1Attempted) {
                    ""
                } else {
                    // The key's public form is split on whitespace and token 1 is Base64-decoded;
                    // for "type blob comment" that is the blob. A missing key, missing token or
                    // bad Base64 gives an empty array.
                    val keyBlob = runCatching {
                        val token = (hop.key?.publicKey ?: "").trim().split(Regex("\\s+")).getOrNull(1)
                        Base64.getDecoder().decode(token ?: "")
                    }.getOrDefault(ByteArray(0))
                    // The SHA-1 hint is added only when WeakCrypto can size the decoded blob.
                    if (WeakCrypto.publicKeyBits(keyBlob) != null) {
                        ". If this server only accepts RSA keys with SHA-1 signatures, which Keel " +
                            "leaves off, use a different key type or turn on “Allow SHA-1 (old " +
                            "servers)” in the host’s Algorithms settings."
                    } else {
                        ""
                    }
                }
                KeelException("AUTH_FAILED", "Authentication failed for ${hop.who}: $detail$hint", e)
            }
            is TransportException -> {
                // A null message becomes "connection closed", so both the settlement check and the
                // text still work.
                val raw = root.message ?: "connection closed"
                // This is the library's negotiation-failure message; any other transport error
                // becomes a plain handshake failure below.
                if ("Unable to reach a settlement" in raw) {
                    // The segment after the last " and " is the server's offer.
                    val server = raw.substringAfterLast(" and ")
                    // Post-quantum key exchange is off for this host while the server offers it.
                    val pq = hop.ssh.pqKex == false && HybridKex.NAMES.any { it in server }
                    // For a message ending "… and [a, b]", server is "[a, b]" and offered becomes
                    // {a, b} once brackets, commas and spaces are stripped.
                    val hostPort = "${hop.address}:${hop.port}"
                    val offered = server.split(Regex("[\\[\\],\\s]+"))
                        .filter { it.isNotEmpty() }
                        .toSet()
                    // This checks the whole message against KEX_NAME_HINTS to choose the
                    // key-exchange wording over the general wording.
                    val algoMatch = KEX_NAME_HINTS.any { it in raw }
                    // SHA1_NEEDED is chosen only if SHA-1 has not been tried yet, the server
                    // offers a SHA-1 algorithm, and the disabled post-quantum case does not apply.
                    if (!sha1Attempted &&
                        offered.any { WeakCrypto.isSha1Algorithm(it) } &&
                        !pq
                    ) {
                        KeelException("SHA1_NEEDED", WeakCrypto.sha1Needed(hostPort), e)
                    } else {
                        // The message checks run in order: disabled post-quantum key exchange
                        // first, then a key-exchange mismatch, then a general no-common-algorithm
                        // message that includes the raw text.
                        val msg = when {
                            pq ->
                                "$hostPort accepts none of the key exchange methods Keel " +
                                    "is offering. Post-quantum key exchange is turned off for this host, " +
                                    "and this server may require it: turn on “Post-quantum key exchange” " +
                                    "in the host’s Algorithms settings."
                            algoMatch ->
                                "Keel and $hostPort have no key exchange method in common. " +
                                    "Check the host’s Algorithms settings, or the server’s " +
                                    "KexAlgorithms setting."
                            else ->
                                "Keel and $hostPort have no SSH algorithm in common ($raw). " +
                                    "Check the server’s Ciphers, MACs and HostKeyAlgorithms settings."
                        }
                        KeelException("NO_COMMON_ALGORITHM", msg, e)
                    }
                } else {
                    KeelException(
                        "CONNECT_FAILED",
                        "The SSH handshake with ${hop.where} failed: $raw.",
                        e,
                    )
                }
            }
            else -> KeelException(
                "CONNECT_FAILED",
                "Could not connect to ${hop.where}: ${root.message ?: root::class.java.simpleName}.",
                e,
            )
        }
    }

    // ---- Shell ---------------------------------------------------------------------------------

    /**
     * Open an interactive, PTY-backed shell on [target]. When [ConnectOptions.interactive] is false,
     * the non-interactive prompter is used so auth steps needing a user response fail instead of
     * waiting. The connection is closed if opening the shell fails.
     */
    suspend fun openTerminal(
        target: ConnectTarget,
        shell: ShellOptions = ShellOptions(),
        options: ConnectOptions = ConnectOptions(),
    ): SshShell {
        // The default prompter is used only when options.interactive is true; otherwise
        // NonInteractivePrompter answers.
        val connection = connect(target, options)
        return try {
            val sessionPrompter = if (options.interactive) prompter else NonInteractivePrompter
            connection.openShell(shell, ownsConnection = true, prompter = sessionPrompter)
        } catch (t: Throwable) {
            // The connection is closed before the error is rethrown, so a failed shell open leaves
            // no SSH session open.
            connection.close()
            throw t
        }
    }

    /**
     * A [ReconnectingTransport] for an SSH [target]'s shell, reopening connect + shell on each attempt.
     * When the target's `autoReconnect` setting is off, [ReconnectPolicy.NEVER] is used instead of
     * [policy]; if the target cannot be resolved here, reconnecting stays on.
     */
    fun reconnectingTerminal(
        scope: CoroutineScope,
        target: ConnectTarget,
        shell: ShellOptions = ShellOptions(),
        policy: ReconnectPolicy = ReconnectPolicy(),
    ): ReconnectingTransport {
        // A target that fails to resolve here counts as autoReconnect on; connect resolves it
        // again later and reports the real error.
        val pref = runCatching { resolve(target).ssh.autoReconnect }.getOrNull() ?: true
        // The closure captures this variable, so only the first call from ReconnectingTransport
        // uses the caller's default options.
        var firstAttempt = true
        return ReconnectingTransport(scope, if (pref) policy else ReconnectPolicy.NEVER) {
            if (firstAttempt) {
                firstAttempt = false
                // The first open uses default ConnectOptions, so the user can be prompted if they
                // are present.
                openTerminal(target, shell)
            } else {
                // A reconnect has no user at the keyboard: it must fail fast on any auth step that
                // needs a response rather than suspend with nobody to answer the dialog.
                openTerminal(
                    target,
                    shell,
                    ConnectOptions(interactive = false),
                )
            }
        }
    }

}

/*
 * Builds, connects and authenticates one SSH hop, then returns the live client with the host key
 * the verifier accepted and the algorithms the server agreed to. The single invoke runs in a fixed
 * order: check the target and username, assemble a DefaultConfig algorithm policy, create the
 * client with its timeouts, attach an algorithms callback and a host-key verifier, connect, then
 * run AuthFlow. One PausableDeadline and one supervised hopScope are shared by the verifier and
 * AuthFlow, and every exit path stops the deadline and cancels the scope. On failure, the
 * algorithms captured during key exchange decide between stopping with PQ_HOST_KEY_GONE, mapping
 * the error, or connecting once more without the post-quantum host key.
 */
package dev.keel.core.ssh

import com.hierynomus.sshj.key.KeyAlgorithm
import dev.keel.core.KeelException
import dev.keel.core.keys.KnownHosts
import dev.keel.core.model.ProxySettings
import dev.keel.core.model.ProxyType
import dev.keel.core.terminal.SessionStatus
import java.io.IOException
import java.nio.charset.Charset
import java.util.Base64
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.job
import net.schmizz.keepalive.KeepAliveProvider
import net.schmizz.sshj.DefaultConfig
import net.schmizz.sshj.SSHClient
import net.schmizz.sshj.common.Factory

/**
 * One hop of [SshConnector.connectHop]: build the [SSHClient], apply the
 * post-quantum, legacy-SHA-1, host-key and algorithm policy, connect and
 * authenticate against the ready-timeout [PausableDeadline], and surface the
 * verifier's accepted key plus the negotiated algorithms for the caller.
 *
 * @property hop            The fully-resolved target this block connects to.
 * @property options        The per-connection [ConnectOptions] (interactive, status
 *                          callback).
 * @property connector      The [SshConnector] owning the collaborators (prompter,
 *                          directory, secrets), the onNotice callback and the
 *                          classicalSaid dedupe set.
 * @property pqHostKey      Whether the post-quantum host key is advertised for this attempt.
 * @property proxy          The proxy for the TCP connection, if any.
 * @property via            The already-connected jump client routing this hop, or null
 *                          when connecting direct.
 */
internal class ConnectHopBlock(
    private val hop: ResolvedTarget,
    private val options: ConnectOptions,
    private val connector: SshConnector,
    private val pqHostKey: Boolean,
    private val proxy: ProxySettings?,
    private val via: SSHClient?,
) {
  /**
   * Runs the hop and returns the live (authenticated) [SSHClient] together
   * with the verifier-accepted host key and the agreed algorithms. On a connection
   * or authentication failure the client is disconnected and the error is mapped
   * to a [KeelException]. When the server has a post-quantum host key but chose a
   * key exchange with which it can't be checked, the hop is connected again without
   * offering that key.
   */
  @Suppress("DEPRECATION")
  suspend operator fun invoke(scope: CoroutineScope): SshConnector.HopResult {
    // A supervised child of the caller's job, cancelled when the hop is done.
    val hopScope = CoroutineScope(scope.coroutineContext + SupervisorJob(scope.coroutineContext.job))
    val ssh = hop.ssh
    // Seconds to milliseconds, with a default of 20 and a floor of 1. For example, null gives
    // 20000 and 0 gives 1000. The same value bounds the socket connect and the shared deadline,
    // and it is passed to mapConnectError.
    val ready = (ssh.readyTimeout ?: 20)
        .coerceAtLeast(1) * 1000L

    // A half-saved host must never reach the connect or authentication.
    Validation.checkHost(hop)

    // The username is prompted for in the interactive flow when unset.
    var username = hop.username?.takeIf { it.isNotEmpty() }
    // A non-interactive connect with no username is never prompted and goes straight to
    // NO_USERNAME.
    if (username == null && options.interactive) {
      username = connector.prompter.username(
          UsernameRequest(hop.address, hop.port, "Username for ${hop.where}"),
      )
    }
    // The empty check is repeated because the prompt can return null or an empty string.
    val user = username?.takeIf { it.isNotEmpty() }
        ?: throw KeelException(
            "NO_USERNAME",
            "No username is set for ${hop.label}. " +
                "Edit the host (or its identity) and enter a username.",
        )
    Validation.checkUsername(user, hop.label)

    // Base algorithm set: sshj's defaults, with Keel's Curve25519 factories swapped in by name.
    val config = DefaultConfig()
    // Only the keep-alive implementation is chosen here; its interval is set on the client's
    // connection further down.
    config.keepAliveProvider = KeepAliveProvider.KEEP_ALIVE

    // With post-quantum key exchange on (the default) the hybrid ML-KEM exchanges are
    // tried first, falling back to the classical ones; with it off they are removed.
    val pqKexOn = ssh.pqKex != false
    // Keeps sshj's default order and swaps in the Curve25519Kex factory wherever a default has the
    // same name; names with no match stay as they are.
    val supported = config.keyExchangeFactories.map { f ->
      Curve25519Kex.factories().firstOrNull { it.name == f.name } ?: f
    }
    // With post-quantum on, the hybrids are put ahead of every classical exchange. With it off,
    // any factory with a hybrid name is dropped, including one already among the defaults.
    config.keyExchangeFactories = if (pqKexOn) HybridKex.factories() + supported
    else supported.filterNot { it.name in HybridKex.NAMES }
    // Advertise the hybrid post-quantum host key (ssh-mldsa44-ed25519) first when asked for.
    if (pqHostKey) {
      // Put at the front so it is preferred over the default host key algorithms, not just added
      // to them.
      config.keyAlgorithms = listOf<Factory.Named<KeyAlgorithm>>(
          MldsaEd25519Algorithm.factory,
      ) + config.keyAlgorithms
    }

    // Live hosts only: a soft-deleted entry or a certificate is not a pinned key.
    val knownHosts = runCatching {
      val vaultId = hop.host.vaultId?.takeIf { it.isNotEmpty() }
      // Any failure to read Known hosts gives an empty list, so the host is treated as unknown:
      // nothing is pinned and no post-quantum key is learned later.
      connector.directory.knownHostsFor(hop.address, hop.port, vaultId).filter {
        it.deleted != true && !KnownHosts.isCertificate(it)
      }
    }.getOrElse { emptyList() }

    // A post-quantum key is pinned and no host key list is configured: offer ONLY ml-dsa.
    val pqPinned = ssh.algorithms?.serverHostKey.isNullOrEmpty() &&
        knownHosts.any { it.keyType == "ssh-mldsa44-ed25519" }
    // The offer is replaced rather than prepended, so a server that no longer presents the ml-dsa
    // key fails negotiation, and the catch block turns that into PQ_HOST_KEY_GONE.
    if (pqPinned) {
      config.keyAlgorithms = listOf<Factory.Named<KeyAlgorithm>>(
          MldsaEd25519Algorithm.factory,
      )
    }

    // The host's curated lists, applied through [SshConnector.pick].
    ssh.algorithms?.let { alg ->
      // With post-quantum key exchange off, the hybrids are removed from the user's list too.
      val kex = alg.kex?.let { if (!pqKexOn) it.filterNot { n -> n in HybridKex.NAMES } else it }
      config.keyExchangeFactories = connector.pick(config.keyExchangeFactories, kex)
      config.cipherFactories = connector.pick(config.cipherFactories, alg.cipher)
      config.macFactories = connector.pick(config.macFactories, alg.hmac)
      // pqPinned needs serverHostKey to be null or empty, so a host's own host key list and the
      // ml-dsa-only offer never meet here.
      config.keyAlgorithms = connector.pick(config.keyAlgorithms, alg.serverHostKey)
    }

    // Legacy SHA-1 algorithms are offered only when the host opted in
    // ([SshSettings.legacySha1]) AND the user trusts SHA-1 for this host
    // ([SshConnector.sha1Trusted]).
    val trustSha1 = ssh.legacySha1 == true && connector.sha1Trusted(hop, options.interactive)
    /**
     * A factory's name, for [WeakCrypto.offer].
     */
    fun factoryName(f: Factory.Named<*>): String = f.name
    // This runs after the curated lists, so an SHA-1 algorithm the user listed still depends on
    // trustSha1. Only key exchange, MAC and host key lists go through it; ciphers do not.
    config.keyExchangeFactories =
        WeakCrypto.offer("key exchange", config.keyExchangeFactories, trustSha1, ::factoryName)
    config.macFactories =
        WeakCrypto.offer("MAC", config.macFactories, trustSha1, ::factoryName)
    config.keyAlgorithms =
        WeakCrypto.offer("host key", config.keyAlgorithms, trustSha1, ::factoryName)

    val client = SSHClient(config)
    val connectTimeoutMs = ready.toInt()
    // Only the read timeout depends on interactivity; the socket connect timeout is always the
    // ready value.
    client.connectTimeout = connectTimeoutMs
    // An interactive client waits on the user's prompts, so its read timeout is
    // ten minutes; a background connect stays bounded by [connectTimeoutMs].
    client.transport.timeoutMs =
        if (options.interactive) 600000 else connectTimeoutMs
    // Keep-alive every 30 seconds unless the host sets its own interval; 0 turns it off.
    val keepAlive = ssh.keepAliveInterval ?: 30
    // A negative interval also leaves keep-alive off, because only values above zero are applied.
    if (keepAlive > 0) client.connection.keepAlive.keepAliveInterval = keepAlive
    // A host that sets `charset` gets it; an unrecognized name keeps the default
    // instead of failing the connect.
    ssh.charset?.let { name ->
      runCatching { client.remoteCharset = Charset.forName(name) }
    }

    // ONE deadline shared by connect and authentication; when it fires it
    // disconnects the client.
    val dl = PausableDeadline(scope, ready) { runCatching { client.disconnect() } }

    // The agreed algorithms, captured at kexinit; read after the session comes up.
    val negotiated = AtomicReference<NegotiatedAlgorithms>()
    // Runs during key exchange. The AtomicReference makes the value set inside the callback
    // readable after connect returns, on the success path and in the catch block.
    client.addAlgorithmsVerifier { a ->
      // Best-effort metadata: the verifier always accepts the negotiation.
      runCatching {
        negotiated.set(NegotiatedAlgorithms(
            a.keyExchangeAlgorithm,
            a.signatureAlgorithm,
            a.client2ServerCipherAlgorithm,
            a.client2ServerMACAlgorithm,
            a.client2ServerCompressionAlgorithm,
        ))
      }
      // The negotiation is accepted even when recording the metadata threw.
      true
    }

    // The server's host key is checked against Known hosts.
    val vaultIdForVerifier = hop.host.vaultId?.takeIf { it.isNotEmpty() }
    // The verifier gets the same hopScope and deadline as AuthFlow, so host key prompts and
    // authentication run under one timeout.
    val verifier = VaultHostKeyVerifier(
        hop.address, hop.port, vaultIdForVerifier, connector.directory, connector.prompter,
        options.interactive, hopScope, { dl },
    )
    client.addHostKeyVerifier(verifier)

    // Optional proxy for the TCP connection; absent/NONE connects direct.
    val proxyType = proxy?.type
    if (proxyType != null && proxyType != ProxyType.NONE) {
      // `command` can't be honoured on Android; fail instead of connecting direct.
      if (proxyType == ProxyType.COMMAND) {
        throw KeelException(
            "PROXY_FAILED",
            "ProxyCommand is not supported on Android. " +
                "Use a jump host (ProxyJump) or a SOCKS/HTTP proxy instead.",
        )
      }
      // proxy is not null here, because proxyType was taken from it.
      proxy?.let { client.socketFactory = ProxySocketFactory(it) }
    }

    // Assigned only inside the try; the catch block always returns the retry or throws, so result
    // is set whenever the code below the try is reached.
    val result: SshConnector.HopResult
    try {
      options.onStatus(SessionStatus.Connecting)
      // Connect directly, or through the jump client when there is one.
      blockingCall({ runCatching { client.disconnect() } }) {
        // With a jump client, the TCP stream is a direct connection opened through that client to
        // hop.address and hop.port.
        if (via == null) {
          client.connect(hop.address, hop.port)
        } else {
          client.connectVia(via.newDirectConnection(hop.address, hop.port))
        }
      }

      options.onStatus(SessionStatus.Authenticating)
      val flow = AuthFlow(
          client,
          hop,
          user,
          connector.directory,
          connector.prompter,
          connector.secrets,
          options.interactive,
          hopScope,
          dl,
      ) { t, d -> connector.onNotice(t, d) }
      flow.run()

      // When the deadline fires, its callback disconnects the client, and authentication can then
      // end without an error of its own. Checking expired turns that into a failure that the catch
      // block maps with dl.expired true.
      if (dl.expired) throw IOException("timed out")

      // ---- Post-connect policy on the now-authenticated session ----

      // Weak host key: a best-effort warning.
      verifier.accepted?.let { row ->
        val warning = runCatching {
          // A publicKey that doesn't decode, or a failed check, gives null, and then no notice is
          // shown.
          WeakCrypto.weakHostKeyWarning(Base64.getDecoder().decode(row.publicKey))
        }.getOrNull()
        if (warning != null) {
          runCatching { connector.onNotice("Weak host key on ${hop.address}", warning) }
        }
      }

      // A session on a classical key exchange gets one notice per host:port.
      negotiated.get()?.kex?.let { kexAlg ->
        val hostPort = "${hop.address}:${hop.port}"
        if (!HybridKex.isPostQuantum(kexAlg) && connector.classicalSaid.add(hostPort)) {
          runCatching {
            connector.onNotice(
                "Not post-quantum: ${hop.address}",
                if (ssh.pqKex == false) {
                  // The user turned this off for the host.
                  "Post-quantum key exchange is turned off for this host, so the " +
                    "session uses $kexAlg. A recording of it could be decrypted " +
                    "later."
                } else {
                  "This server has no post-quantum key exchange, so the session " +
                    "uses $kexAlg. A recording of it could be decrypted later. " +
                    "Updating the server to OpenSSH 9.9 or later fixes this."
                },
            )
          }
        }
      }

      // Best-effort: learn a post-quantum host key for a host that has known keys but
      // no pinned post-quantum one, unless this session already used one.
      if (!pqPinned && ssh.algorithms?.serverHostKey.isNullOrEmpty() && knownHosts.isNotEmpty()) {
        val negotiatedHostKey = negotiated.get()?.hostKey
        // Learning is skipped when the host is pinned, when the host lists its own host keys, when
        // it has no known keys, or when this session already used the ml-dsa key. Any error inside
        // it is swallowed, so it never fails the hop.
        if (negotiatedHostKey != "ssh-mldsa44-ed25519") {
          runCatching {
            connector.learnPostQuantumHostKey(client, hop, via, proxy, knownHosts, negotiated.get()?.hostKey)
          }
        }
      }

      result = SshConnector.HopResult(client, verifier.accepted, negotiated.get())
    } catch (failure: Throwable) {
      // The failed client is disconnected first, so it is released before any retry or rethrow.
      runCatching { client.disconnect() }
      val retry: SshConnector.HopResult
      try {
        // Rethrown unchanged; the inner catch still stops the deadline and cancels the scope.
        if (failure is CancellationException) throw failure
        // This is null when the failure came before key exchange finished.
        val negotiatedPq = negotiated.get()
        // A pinned post-quantum host key that is no longer offered stops the connect. With nothing
        // negotiated, only a server that answered says so; a failure before it sent its version
        // (refused, unreachable, timed out) is mapped below.
        if (pqPinned && verifier.failure == null &&
            (if (negotiatedPq == null) client.transport.serverVersion != null
            else negotiatedPq.hostKey != "ssh-mldsa44-ed25519" || negotiatedPq.kex !in KEEL_KEX)
        ) {
          // The original failure is kept as the cause.
          throw KeelException(
              "PQ_HOST_KEY_GONE",
              "${hop.address}:${hop.port} " +
              "proved a post-quantum host key (ssh-mldsa44-ed25519) before, and " +
              "doesn't offer one now. Someone may be trying to make the " +
              "connection weaker, so Keel stopped. If the server really was " +
              "changed, remove its post-quantum key in Known hosts and connect " +
              "again.",
              failure,
          )
        }
        // A retry happens only when nothing is pinned, the post-quantum host key was offered, the
        // server chose it with a key exchange outside KEEL_KEX, and the verifier neither accepted
        // nor rejected a key. Because the retry does not offer that key, the pqHostKey test here
        // maps the retry's own failure to an error, so there is at most one retry.
        if (pqPinned || !pqHostKey || negotiatedPq == null ||
            negotiatedPq.hostKey != "ssh-mldsa44-ed25519" || negotiatedPq.kex in KEEL_KEX ||
            verifier.accepted != null || verifier.failure != null
        ) {
          throw connector.mapConnectError(failure, hop, verifier.failure, dl.expired, ready, via == null, trustSha1)
        }
        // The server offered its post-quantum host key with a key exchange that can't
        // check it: say so and connect again without offering that key.
        runCatching {
          connector.onNotice(
              "Classical host key used for ${hop.address}",
              "This server has a post-quantum host key, but it chose the key exchange " +
                  "${negotiatedPq.kex}, with which Keel can't check that key. Keel connected " +
                  "again and checked the server's classical host key. Allowing " +
                  "curve25519-sha256 or mlkem768x25519-sha256 on the server (or in this " +
                  "host's key exchange list) fixes this.",
          )
        }
        // This attempt's deadline and scope end before the retry, which builds its own client,
        // deadline and scope.
        dl.stop()
        hopScope.cancel()
        retry = connector.connectHop(hop, via, proxy, options, false)
      } catch (t: Throwable) {
        // Covers every throw from the catch block, so the deadline and scope are always ended.
        dl.stop()
        hopScope.cancel()
        throw t
      }
      dl.stop()
      hopScope.cancel()
      return retry
    }

    // Stopping the deadline keeps its callback from later disconnecting the live client returned
    // to the caller.
    dl.stop()
    hopScope.cancel()
    return result
  }
}

/*
 * Opens an SSH connection to a resolved target through its chain of jump hosts, with each hop
 * tunnelled through the client of the hop before it. Input is checked first: the target needs an
 * address, every jump id must resolve to an SSH host, and proxy types must be known. A
 * reachability check then runs against the proxy, or against the first hop when no host-based
 * proxy applies. Clients gather in hop order and become the connection on success, or are all
 * disconnected on any failure.
 */
package dev.keel.core.ssh

import dev.keel.core.HostKeyException
import dev.keel.core.KeelException
import dev.keel.core.model.ProxyType
import net.schmizz.sshj.SSHClient

internal suspend fun SshConnector.connectChain(
    target: ResolvedTarget,
    opt: ConnectOptions,
): SshConnection {
    if (target.address.isEmpty()) {
        throw KeelException("INVALID", "This host has no address. Edit the host and enter a hostname or IP address.")
    }
    Validation.checkNotSsh(target)
    Validation.checkHost(target)

    // A host never counts as its own jump host; the remaining ids are resolved as hops, in order.
    val hopIds = (target.ssh.jumpHostIds ?: emptyList()).filter { it != target.hostId }
    // An id that no longer resolves aborts the whole connect; for example, jump ids [a, b] become
    // hops [a, b] in that order.
    val hops = hopIds.map { id ->
        directory.host(id)?.let { resolveHost(directory, it) }
            ?: throw KeelException("JUMP_FAILED", "A jump host of ${target.label} no longer exists. Edit the host's jump host chain.")
    }
    for (resolved in hops) {
        if (resolved.isFtp || resolved.settings.unknownProtocol != null) {
            throw KeelException("JUMP_FAILED", "Jump host ${resolved.label} isn't an SSH host, so ${target.label} can't connect through it. Edit the host's jump host chain.")
        }
    }
    val chain = hops + target
    val firstHop = chain.first()
    // Only the target and the first hop are checked, because only their settings can supply the
    // proxy chosen below.
    if (target.settings.unknownProxyType != null || firstHop.settings.unknownProxyType != null) {
        throw KeelException("PROXY_FAILED", "This host's proxy uses a type that this version of Keel doesn't know. Update Keel, or choose another proxy in the host's settings.")
    }

    // Effective proxy = the target's own `ssh.proxy` else the first hop's.
    val proxy = target.ssh.proxy?.takeIf { it.type != ProxyType.NONE }
        ?: firstHop.ssh.proxy
    // Command proxies and proxies without a host fall through to a direct check of the first hop;
    // a proxy with no port is checked with port 0.
    val firstProxy = proxy?.takeIf { it.type != ProxyType.NONE && it.type != ProxyType.COMMAND && !it.host.isNullOrBlank() }
    if (firstProxy != null) {
        network.check(firstProxy.host!!, firstProxy.port ?: 0, opt.interactive, false)
    } else {
        network.check(firstHop.address, firstHop.port, opt.interactive, false)
    }

    // Later clients tunnel through earlier ones, which is why teardown disconnects them in reverse
    // order.
    val openClients = mutableListOf<SSHClient>()
    try {
        var targetFacts: HostKeyInfo? = null
        var targetAlgorithms: NegotiatedAlgorithms? = null
        for ((i, hop) in chain.withIndex()) {
            // A proxy applies only to the first hop; later hops go through the previous client.
            val hopProxy = if (i == 0) proxy else null
            // The last chain entry is the target; with two hops, i = 0 and 1 are jumps and i = 2
            // is the target.
            val isJump = i < chain.size - 1
            try {
                // The previous client, or null for the first hop, carries this hop's connection.
                val result = connectHop(hop, openClients.lastOrNull(), hopProxy, opt)
                openClients += result.client
                if (!isJump) {
                    targetFacts = result.hostKey
                    targetAlgorithms = result.algorithms
                }
            } catch (e: KeelException) {
                // Jump failures are prefixed with the hop label, keeping a host key exception's
                // code and otherwise using JUMP_FAILED; target failures pass through unchanged.
                throw if (isJump) KeelException(
                    if (e is HostKeyException) e.code else "JUMP_FAILED",
                    "Jump host ${hop.label}: ${e.message}",
                    e,
                ) else e
            }
        }
        // A failure here is swallowed so that it cannot undo a connection that is already open.
        target.hostId?.let { runCatching { directory.markConnected(it) } }
        return SshConnection(target, openClients.toList(), targetFacts, this, targetAlgorithms)
    } catch (t: Throwable) {
        // Tear down the partial chain on any failure.
        for (c in openClients.asReversed()) runCatching { c.disconnect() }
        throw t
    }
}

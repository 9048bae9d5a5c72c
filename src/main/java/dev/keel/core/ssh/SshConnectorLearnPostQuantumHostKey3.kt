/*
 * Makes a throwaway connection to a hop only to trigger host key verification, tunnelling through
 * an existing client when one is given.
 */
package dev.keel.core.ssh

import net.schmizz.sshj.SSHClient

/** Connects [probe] to [hop], directly or through [via], so that its verifier sees the offered
 * host key. The outcome of the connection is ignored; the probe is always disconnected and the
 * result of that disconnect is returned. */
private suspend fun learnPostQuantumHostKey(
    via: SSHClient?,
    probe: SSHClient,
    hop: ResolvedTarget,
): Result<Unit> {
    // Connection errors are swallowed on purpose; only the verifier's side effect matters here.
    runCatching {
        if (via == null) probe.connect(hop.address, hop.port)
        else probe.connectVia(via.newDirectConnection(hop.address, hop.port))
    }
    return runCatching { probe.disconnect() }
}

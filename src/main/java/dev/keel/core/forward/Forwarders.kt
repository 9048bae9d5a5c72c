/*
 * Builds the forward class that matches a spec's type and starts it before returning, so callers
 * only ever receive a forward whose start() completed without throwing.
 */
package dev.keel.core.forward

import dev.keel.core.model.ForwardType
import dev.keel.core.ssh.SshConnection
import dev.keel.core.ssh.blockingCall

/**
 * Start the runtime implementation matching the tunnel type. Binding and
 * startup run inside [blockingCall].
 */
object Forwarders {
    /**
     * An exception from a constructor or from start() leaves this call, so no forward object is
     * handed back.
     */
    suspend fun start(conn: SshConnection, spec: ForwardSpec, id: String = ""): ActiveForward =
        blockingCall {
            when (spec.type) {
                ForwardType.LOCAL -> LocalForward(conn, spec, id).also { it.start() }
                ForwardType.DYNAMIC -> DynamicForward(conn, spec, id).also { it.start() }
                ForwardType.REMOTE -> RemoteForward(conn, spec, id).also { it.start() }
            }
        }
}

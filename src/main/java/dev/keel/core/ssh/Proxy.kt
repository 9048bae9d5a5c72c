package dev.keel.core.ssh

import dev.keel.core.KeelException

/** Builds the error the proxy handshake raises. */
fun proxyError(msg: String): KeelException = KeelException("PROXY_FAILED", msg)

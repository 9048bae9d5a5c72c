/*
 * Adapts a TransferSource into a no-argument function that calls its open on every invocation.
 */
package dev.keel.core.sftp

import java.io.InputStream

private class TransferOpener(
    private val receiver: TransferSource,
) : () -> InputStream {
    override fun invoke(): InputStream = receiver.open()
}

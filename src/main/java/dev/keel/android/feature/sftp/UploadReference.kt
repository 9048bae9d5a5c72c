/*
 * Adapts upload on SftpActions into a no-argument function value.
 */
package dev.keel.android.feature.sftp

private class UploadReference(
    private val receiver: SftpActions,
) : () -> Unit {
    override fun invoke() = receiver.upload()
}

/*
 * Wraps the suspending folders call on SftpActions as a callable object.
 */
package dev.keel.android.feature.sftp

private class FoldersReference(
    private val receiver: SftpActions,
) {
    suspend operator fun invoke(path: String) = receiver.folders(path)
}

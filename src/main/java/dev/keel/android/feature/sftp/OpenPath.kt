/*
 * Callback that hands this row's path to the open handler.
 */
package dev.keel.android.feature.sftp

private class OpenPath(
    private val onOpen: (String) -> Unit,
    private val line: TreeLine,
) : () -> Unit {
    override fun invoke() = onOpen(line.path)
}

/*
 * Callback that hands this row's path to the open-in-other handler.
 */
package dev.keel.android.feature.sftp

private class OpenInOtherPath(
    private val onOpenInOther: (String) -> Unit,
    private val line: TreeLine,
) : () -> Unit {
    override fun invoke() = onOpenInOther(line.path)
}

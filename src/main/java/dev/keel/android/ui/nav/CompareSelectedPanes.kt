/*
 * Turns on mutual listing comparison between the two panes when the compare toggle is set.
 */
package dev.keel.android.ui.nav

import androidx.compose.runtime.MutableState
import dev.keel.android.feature.sftp.EntryUi

/** When two-pane compare is on and the other pane has a listing and a
 * label, each pane compares against the other's listing.
 */
private fun compareSelectedPanes(
    vm: dev.keel.android.feature.sftp.SftpViewModel,
    plain2: List<EntryUi>?,
    label2: String?,
    otherVm: dev.keel.android.feature.sftp.SftpViewModel?,
    label1: String,
    plain1: List<EntryUi>,
    comparePanes: MutableState<Boolean>,
): Unit =
    comparePanes.value.let { on ->
        if (on && otherVm != null) {
            if (plain2 != null &&
                label2 != null
            ) {
                // Each pane compares against the other's label and listing; nothing is called when
                // compare is off, there is no other model, or pane two's listing or label is null.
                vm.compareWith(label2, plain2)
                otherVm.compareWith(label1, plain1)
            }
        }
    }

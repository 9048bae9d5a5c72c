/*
 * Wraps GroupEditorViewModel as a function value, passing each draft transform straight to its
 * update method.
 */
package dev.keel.android.ui.nav

import dev.keel.android.feature.hosts.GroupDraft
import dev.keel.android.feature.hosts.GroupEditorViewModel

internal class GroupEditorUpdateFunction(private val viewModel: GroupEditorViewModel) :
    (((GroupDraft) -> GroupDraft) -> Unit) {
    override fun invoke(update: (GroupDraft) -> GroupDraft) = viewModel.update(update)
}

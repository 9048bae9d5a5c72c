/*
 * Wraps ForwardWizardViewModel as a function value, passing each draft transform straight to its
 * update method.
 */
package dev.keel.android.ui.nav

import dev.keel.android.feature.forwards.ForwardDraft
import dev.keel.android.feature.forwards.ForwardWizardViewModel

internal class ForwardWizardUpdateFunction(private val viewModel: ForwardWizardViewModel) :
    (((ForwardDraft) -> ForwardDraft) -> Unit) {
    override fun invoke(update: (ForwardDraft) -> ForwardDraft) = viewModel.update(update)
}

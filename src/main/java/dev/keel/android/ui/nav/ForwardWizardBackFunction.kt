/*
 * Exposes ForwardWizardViewModel.back as a no-argument function value for callers.
 */
package dev.keel.android.ui.nav

import dev.keel.android.feature.forwards.ForwardWizardViewModel

internal class ForwardWizardBackFunction(private val viewModel: ForwardWizardViewModel) :
    (() -> Unit) {
    override fun invoke() = viewModel.back()
}

/*
 * Wraps LockViewModel.startOver as a no-argument function value that forwards each call.
 */
package dev.keel.android.ui.nav

import dev.keel.android.feature.lock.LockViewModel

private class StartOverFunction(
    private val viewModel: LockViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.startOver()
    }
}

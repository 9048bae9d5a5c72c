/*
 * Wraps LockViewModel.unlockPassword as a one-argument function value that forwards the entered
 * password.
 */
package dev.keel.android.ui.nav

import dev.keel.android.feature.lock.LockViewModel

private class UnlockPasswordFunction(
    private val viewModel: LockViewModel
) : (String) -> Unit {
    override fun invoke(password: String) {
        viewModel.unlockPassword(password)
    }
}

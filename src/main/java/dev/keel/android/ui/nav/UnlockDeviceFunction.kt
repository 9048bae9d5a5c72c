/*
 * Wraps LockViewModel.unlockDevice as a no-argument function value that forwards each call.
 */
package dev.keel.android.ui.nav

import dev.keel.android.feature.lock.LockViewModel

private class UnlockDeviceFunction(
    private val viewModel: LockViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.unlockDevice()
    }
}

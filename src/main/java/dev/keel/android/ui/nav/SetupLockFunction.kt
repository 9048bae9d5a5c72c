/*
 * Wraps LockViewModel.setup as a two-argument function value, passing the optional password and
 * the device-unlock flag unchanged.
 */
package dev.keel.android.ui.nav

import dev.keel.android.feature.lock.LockViewModel

private class SetupLockFunction(
    private val viewModel: LockViewModel
) : (String?, Boolean) -> Unit {
    override fun invoke(password: String?, deviceUnlock: Boolean) {
        viewModel.setup(password, deviceUnlock)
    }
}

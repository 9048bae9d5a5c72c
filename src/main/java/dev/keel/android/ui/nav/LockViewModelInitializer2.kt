/*
 * Builds the same thing as LockViewModelInitializer: a LockViewModel from the container, and the
 * creation extras are never read.
 */
package dev.keel.android.ui.nav

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewmodel.CreationExtras
import dev.keel.android.di.AppContainer
import dev.keel.android.feature.lock.LockViewModel

class LockViewModelInitializer2(private val container: AppContainer) : (CreationExtras) -> ViewModel {
    override fun invoke(extras: CreationExtras): ViewModel = LockViewModel(container)
}

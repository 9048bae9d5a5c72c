/*
 * Creates a LockViewModel from the app container when a ViewModel factory calls it, and ignores
 * the creation extras.
 */
package dev.keel.android.ui.nav

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewmodel.CreationExtras
import dev.keel.android.di.AppContainer
import dev.keel.android.feature.lock.LockViewModel

class LockViewModelInitializer(private val container: AppContainer) : (CreationExtras) -> ViewModel {
    override fun invoke(extras: CreationExtras): ViewModel = LockViewModel(container)
}

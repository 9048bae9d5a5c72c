/*
 * Builds a KeychainViewModel from the app container only, shaped as a function from CreationExtras
 * to ViewModel.
 */
package dev.keel.android.ui.nav

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewmodel.CreationExtras

import dev.keel.android.di.AppContainer
import dev.keel.android.feature.keychain.KeychainViewModel

public class IdentityEditorViewModelFactory(
  private val appContainer: AppContainer,
) : (CreationExtras) -> ViewModel {
  /**
   * The extras are ignored and no identity id is passed.
   */
  override fun invoke(extras: CreationExtras): ViewModel = KeychainViewModel(appContainer)
}

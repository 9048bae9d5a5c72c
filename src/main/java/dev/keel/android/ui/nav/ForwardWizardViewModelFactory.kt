/*
 * Builds a ForwardWizardViewModel for one forward id, shaped as a function from CreationExtras to
 * ViewModel.
 */
package dev.keel.android.ui.nav

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewmodel.CreationExtras

import dev.keel.android.di.AppContainer
import dev.keel.android.feature.forwards.ForwardWizardViewModel

public class ForwardWizardViewModelFactory(
  private val appContainer: AppContainer,
  private val forwardId: String,
) : (CreationExtras) -> ViewModel {
  /**
   * The extras are ignored, and each call builds a new view model.
   */
  override fun invoke(extras: CreationExtras): ViewModel =
    ForwardWizardViewModel(appContainer, forwardId)
}

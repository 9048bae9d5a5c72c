/*
 * Builds a HostEditorViewModel from host, group and duplicate-source ids, shaped as a function
 * from CreationExtras.
 */
package dev.keel.android.ui.nav

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewmodel.CreationExtras

import dev.keel.android.di.AppContainer
import dev.keel.android.feature.hosts.HostEditorViewModel

public class HostEditorViewModelFactory(
  private val appContainer: AppContainer,
  private val hostId: String,
  private val groupId: String,
  private val duplicateOf: String,
) : (CreationExtras) -> ViewModel {
  /**
   * The extras are ignored; all three ids pass through unchanged, in the order the constructor
   * takes them.
   */
  override fun invoke(extras: CreationExtras): ViewModel =
    HostEditorViewModel(appContainer, hostId, groupId, duplicateOf)
}

/*
 * Builds a GroupEditorViewModel for a group id and parent id, shaped as a function from
 * CreationExtras.
 */
package dev.keel.android.ui.nav

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewmodel.CreationExtras

import dev.keel.android.di.AppContainer
import dev.keel.android.feature.hosts.GroupEditorViewModel

public class GroupEditorViewModelFactory(
  private val appContainer: AppContainer,
  private val groupId: String,
  private val parentId: String,
) : (CreationExtras) -> ViewModel {
  /**
   * The extras are ignored; each call builds a new view model from the captured container and both
   * ids.
   */
  override fun invoke(extras: CreationExtras): ViewModel =
    GroupEditorViewModel(appContainer, groupId, parentId)
}

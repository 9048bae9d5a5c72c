/*
 * Connects host editor actions to HostEditorViewModel, and reports busy and finished states
 * through the two callbacks.
 */
package dev.keel.android.ui.nav

import dev.keel.android.feature.hosts.HostDraft
import dev.keel.android.feature.hosts.HostEditorActions
import dev.keel.android.feature.hosts.HostEditorViewModel

class HostEditorActionsImpl internal constructor(
  private val vm: HostEditorViewModel,
  private val busy: () -> Unit,
  private val onDone: () -> Unit,
) : HostEditorActions {
  override fun update(f: (HostDraft) -> HostDraft) = vm.update(f)

  override fun save() {
    // busy runs before the save starts; onDone runs only when the view model invokes the save
    // callback.
    busy()
    // The saved id passed to the callback is not needed here.
    vm.save { onDone() }
  }

  /**
   * Closing calls onDone at once, and this class does not save the draft.
   */
  override fun close() = onDone()

  override fun detectSerial() = vm.detectSerial()
}

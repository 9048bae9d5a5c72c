/*
 * Screen state for the forward wizard: the current step, the editable draft, selectable hosts,
 * keyed errors and save tracking.
 */
package dev.keel.android.feature.forwards

import dev.keel.core.model.Host

data class ForwardWizardUiState(
    val isNew: Boolean = true,
    val step: Int = 0,
    val draft: ForwardDraft = ForwardDraft(),
    val hosts: List<Host> = emptyList(),
    val errors: Map<String, String> = emptyMap(),
    val dirty: Boolean = false,
    val saveAttempts: Int = 0,
)

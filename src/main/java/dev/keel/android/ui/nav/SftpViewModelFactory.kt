/*
 * Builds an SftpViewModel for a host id, shaped as the CreationExtras lambda that ViewModel
 * providers accept.
 */
package dev.keel.android.ui.nav

import androidx.compose.runtime.MutableState
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewmodel.CreationExtras
import dev.keel.android.feature.sftp.SftpViewModel

/** Builds the pane model for [id], starting at the stashed [otherStart]
 * location.
 */
private class SftpViewModelFactory(
    private val container: dev.keel.android.di.AppContainer,
    private val id: String,
    private val otherStart: MutableState<String?>,
) : (CreationExtras) -> ViewModel {
    /**
     * otherStart is read only when the model is created, so later changes do not affect an
     * existing model; the extras are ignored.
     */
    override fun invoke(viewModel: CreationExtras): ViewModel = SftpViewModel(container, id, otherStart.value)
}

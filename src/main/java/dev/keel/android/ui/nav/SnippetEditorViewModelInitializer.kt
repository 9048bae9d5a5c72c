/*
 * Builds a SnippetEditorViewModel from the app container and an optional snippet id.
 */
package dev.keel.android.ui.nav

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewmodel.CreationExtras
import dev.keel.android.di.AppContainer
import dev.keel.android.feature.snippets.SnippetEditorViewModel

class SnippetEditorViewModelInitializer(
    private val container: AppContainer,
    private val snippetId: String?,
) : (CreationExtras) -> ViewModel {
    /**
     * The creation extras are never read, and a null snippetId is passed through unchanged.
     */
    override fun invoke(extras: CreationExtras): ViewModel = SnippetEditorViewModel(container, snippetId)
}

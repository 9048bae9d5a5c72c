/*
 * Wraps a snippet editor model so that a draft transform is applied by calling the wrapper like a
 * function.
 */
package dev.keel.android.ui.nav

private class SnippetUpdater(
    private val viewModel: dev.keel.android.feature.snippets.SnippetEditorViewModel,
) {
    operator fun invoke(update: (dev.keel.android.feature.snippets.SnippetDraft) -> dev.keel.android.feature.snippets.SnippetDraft) = viewModel.update(update)
}

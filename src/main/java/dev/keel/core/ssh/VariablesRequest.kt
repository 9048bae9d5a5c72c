package dev.keel.core.ssh

import dev.keel.core.snippets.SnippetVar

/**
 * A request to prompt the user for snippet variables (see [SnippetVar]) before a snippet run.
 */
data class VariablesRequest(
    val title: String,
    val message: String,
    val variables: List<SnippetVar>,
    val description: String? = null,
    val script: String? = null,
    val autoRun: Boolean? = null,
)

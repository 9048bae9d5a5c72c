package dev.keel.android.feature.snippets

import dev.keel.core.model.Snippet

/**
 * Request to run [snippet], optionally within the session identified by
 * [sessionId].
 */
data class SnippetRunRequest(
    val snippet: Snippet,
    val sessionId: String?,
)

package dev.keel.android.feature.snippets

import kotlinx.serialization.Serializable

/**
 * One snippet entry of a pack. [label], [script] and [description] are
 * required when decoding; [tags] and [changes] fall back to their defaults.
 */
@Serializable
data class PackSnippet(
    val label: String,
    val script: String,
    val description: String,
    val tags: List<String> = emptyList(),
    val changes: Boolean = false,
)

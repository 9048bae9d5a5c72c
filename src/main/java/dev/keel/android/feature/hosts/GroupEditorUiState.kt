package dev.keel.android.feature.hosts

import dev.keel.core.model.Group
import dev.keel.core.model.Identity
import dev.keel.core.model.Snippet

/** UI state of the group editor. */
data class GroupEditorUiState(
    val isNew: Boolean = true,
    val draft: GroupDraft = GroupDraft(),
    val parents: List<Group> = emptyList(),
    val identities: List<Identity> = emptyList(),
    val snippets: List<Snippet> = emptyList(),
    val hostCount: Int = 0,
    val nameError: String? = null,
    /** Field key -> error message. */
    val errors: Map<String, String> = emptyMap(),
    val dirty: Boolean = false,
    /** Number of save attempts. */
    val saveAttempts: Int = 0,
)

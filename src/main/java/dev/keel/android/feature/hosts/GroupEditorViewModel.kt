/*
 * Backs a screen that creates or edits a host group. The existing group is looked up once,
 * flattened into a text-based draft and published as a state flow along with the lists used for
 * pickers. Edits go through update, which recomputes dirty against the pristine draft. save
 * validates the text fields, folds the draft back into the group's nested settings and upserts it
 * on the view model scope, while delete removes the loaded group; both report through the
 * messenger and call their callback only on success.
 */
package dev.keel.android.feature.hosts

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dev.keel.android.di.AppContainer
import dev.keel.core.model.FieldValidation
import dev.keel.core.model.FtpSettings
import dev.keel.core.model.Group
import dev.keel.core.model.SshSettings
import dev.keel.core.model.TerminalAppearance
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class GroupEditorViewModel(
    private val c: AppContainer,
    groupId: String?,
    parentId: String?,
) : ViewModel() {
    /**
     * The lookup happens once, at construction. If groupId matches no group, original stays null
     * and the screen behaves as if creating a new group.
     */
    private val original = groupId?.let { id -> c.vault.snapshot.value.groups.firstOrNull { it.id == id } }
    /**
     * Numbers become strings so the draft holds raw field text, and missing settings become empty
     * strings or null. For a new group only parentId is seeded, and dirty is compared against
     * that.
     */
    private val pristine: GroupDraft = original?.let { g ->
        val ssh = g.ssh
        GroupDraft(
            name = g.name,
            parentId = g.parentId,
            color = g.color,
            username = ssh?.username ?: "",
            port = ssh?.port?.toString() ?: "",
            identityId = ssh?.identityId,
            keepAlive = ssh?.keepAliveInterval?.toString() ?: "",
            readyTimeout = ssh?.readyTimeout?.toString() ?: "",
            startupSnippetId = ssh?.startupSnippetId,
            themeId = g.terminal?.themeId,
            ftpSecurity = g.ftp?.security,
            ftpPassive = g.ftp?.passive,
            ftpEncoding = g.ftp?.encoding,
        )
    } ?: GroupDraft(parentId = parentId)

    /**
     * The initial state is built from pristine, so dirty starts out false.
     */
    private val _state = MutableStateFlow(build(pristine))
    val state: StateFlow<GroupEditorUiState> = _state.asStateFlow()

    /**
     * Reads the vault snapshot at call time and is called only at construction, so later vault
     * changes don't refresh the picker lists.
     */
    private fun build(draft: GroupDraft): GroupEditorUiState {
        val snapshot = c.vault.snapshot.value
        val groupId = original?.id
        // The edited group and all of its descendants can't be picked as its parent.
        val excludedIds = buildSet {
            if (groupId != null) {
                // This is a depth-first walk. add returns false for an id already seen, so a
                // parent cycle cannot loop forever. For example, editing A with child B and
                // grandchild C excludes A, B and C.
                val stack = ArrayDeque(listOf(groupId))
                while (stack.isNotEmpty()) {
                    val id = stack.removeLast()
                    if (add(id)) snapshot.groups.filter { it.parentId == id }.forEach { stack.add(it.id) }
                }
            }
        }
        // hostCount counts only hosts placed directly in this group, and it is 0 for a new group.
        return GroupEditorUiState(
            isNew = groupId == null,
            draft = draft,
            parents = snapshot.groups
                .filter { it.id !in excludedIds }
                .sortedBy { it.name.lowercase() },
            identities = snapshot.identities,
            snippets = snapshot.snippets,
            hostCount = groupId?.let { id -> snapshot.hosts.count { it.groupId == id } } ?: 0,
            dirty = draft != pristine,
        )
    }

    /**
     * Every edit clears nameError and errors, so messages from a failed save disappear on the
     * next change.
     */
    fun update(transform: (GroupDraft) -> GroupDraft) {
        _state.update { current ->
            val next = transform(current.draft)
            current.copy(draft = next, nameError = null, errors = emptyMap(), dirty = next != pristine)
        }
    }

    fun save(onDone: (String) -> Unit) {
        val draft = _state.value.draft
        // Blank numeric fields are skipped as unset. For port, "22" passes while "0", "70000" and
        // "22a" fail. keepAlive accepts 0, but readyTimeout must be above 0.
        val errors = buildMap {
            draft.port.takeUnless { it.isBlank() }?.let { port ->
                if (port.toIntOrNull()?.let { it in 1..65535 } != true) put("port", "Use a port between 1 and 65535.")
            }
            draft.keepAlive.takeUnless { it.isBlank() }?.let { value ->
                if (value.toIntOrNull()?.let { it >= 0 } != true) put("keepAlive", "Use seconds, 0 turns keep-alive off.")
            }
            draft.readyTimeout.takeUnless { it.isBlank() }?.let { value ->
                if (value.toIntOrNull()?.let { it > 0 } != true) put("readyTimeout", "Use a number of seconds greater than 0.")
            }
            FieldValidation.usernameProblem(draft.username.trim())?.let { put("username", it) }
        }
        // saveAttempts grows on every rejected save, so a repeated failure with identical errors
        // still emits a new state.
        if (draft.name.isBlank() || errors.isNotEmpty()) {
            _state.update {
                it.copy(
                    nameError = if (draft.name.isBlank()) "Give the group a name." else null,
                    errors = errors,
                    saveAttempts = it.saveAttempts + 1,
                )
            }
            return
        }
        // Copying onto the existing group and its existing settings keeps fields the editor
        // doesn't expose.
        val base = original ?: Group()
        val ssh = (base.ssh ?: SshSettings()).copy(
            port = draft.port.toIntOrNull(),
            username = draft.username.trim().ifEmpty { null },
            identityId = draft.identityId,
            keepAliveInterval = draft.keepAlive.toIntOrNull(),
            readyTimeout = draft.readyTimeout.toIntOrNull(),
            startupSnippetId = draft.startupSnippetId,
        )
        val terminal = (base.terminal ?: TerminalAppearance()).copy(themeId = draft.themeId)
        val ftp = (base.ftp ?: FtpSettings()).copy(
            security = draft.ftpSecurity,
            passive = draft.ftpPassive,
            encoding = draft.ftpEncoding,
        )
        viewModelScope.launch {
            runCatching {
                // Settings equal to a default instance are stored as null, so a group without
                // overrides carries no empty blocks.
                c.vault.upsert(
                    base.copy(
                        name = draft.name.trim(),
                        parentId = draft.parentId,
                        color = draft.color,
                        ssh = ssh.takeUnless { it == SshSettings() },
                        terminal = terminal.takeUnless { it == TerminalAppearance() },
                        ftp = ftp.takeUnless { it == FtpSettings() },
                    )
                )
            }.onSuccess { saved ->
                c.messenger.show("Group saved")
                // The callback receives the id of the group returned by upsert rather than the
                // draft's.
                onDone(saved.id)
            }.onFailure { e -> c.messenger.show(e.message ?: "Could not save the group.") }
        }
    }

    fun delete(onDone: () -> Unit) {
        // When no group was loaded, the call returns at once and does nothing.
        val group = original ?: return
        viewModelScope.launch {
            // Any exception from the vault is caught and shown as a message; onDone is then not
            // called.
            runCatching { c.vault.delete(listOf(group.id)) }
                .onSuccess {
                    c.messenger.show("Group deleted")
                    onDone()
                }
                .onFailure { e -> c.messenger.show(e.message ?: "Could not delete the group.") }
        }
    }
}

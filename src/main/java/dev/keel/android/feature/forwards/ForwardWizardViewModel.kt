/*
 * Drives a two-step wizard that edits a port-forward rule as a string-based draft and turns it
 * into a saved PortForward. Construction looks the rule up in the vault snapshot, seeds the draft
 * and host list, and records that starting draft so edits can be flagged dirty. The screen moves
 * with next and back, and changes fields through update. Save and delete go through the vault and
 * report through the messenger. A rule that was running or starting when saved is restarted in the
 * app-wide scope.
 */
package dev.keel.android.feature.forwards

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dev.keel.android.di.AppContainer
import dev.keel.android.prompts.PromptContext
import dev.keel.core.model.ForwardType
import dev.keel.core.model.PortForward
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** Wizard for adding or editing a port-forward rule. */
class ForwardWizardViewModel(
    private val c: AppContainer,
    id: String?,
) : ViewModel() {

    /**
     * Found once at construction; a null or unknown id leaves this null, so the wizard behaves as
     * a new rule.
     */
    private val original: PortForward? = id?.let { wanted ->
        c.vault.snapshot.value.forwards.firstOrNull { it.id == wanted }
    }

    private val _state = MutableStateFlow(
        run {
            ForwardWizardUiState(
                isNew = original == null,
                step = if (original == null) 0 else 1,
                draft =
                    if (original == null) {
                        ForwardDraft()
                    } else {
                        ForwardDraft(
                            type = original.type,
                            hostId = original.hostId,
                            bindAddress = original.bindAddress,
                            bindPort = original.bindPort.toString(),
                            destHost = original.destHost.orEmpty(),
                            destPort = original.destPort?.toString().orEmpty(),
                            label = original.label,
                            autoStart = original.autoStart == true,
                        )
                    },
                // Only SSH hosts can carry a tunnel.
                hosts = c.vault.snapshot.value.let { snap ->
                    snap.hosts.filter {
                        dev.keel.core.model.resolveHostSettings(it, snap.groups).protocol == dev.keel.core.model.Protocol.SSH
                    }
                        .sortedBy { it.label.lowercase() }
                },
            )
        },
    )
    val state: StateFlow<ForwardWizardUiState> = _state.asStateFlow()

    /**
     * Read after the state is built, so it holds the starting draft; an edit that restores every
     * field clears dirty again.
     */
    private val pristine = _state.value.draft

    fun update(f: ForwardDraft.() -> ForwardDraft) {
        _state.update {
            val next = it.draft.f()
            // Any edit clears all errors at once, not just the error for the changed field.
            it.copy(draft = next, errors = emptyMap(), dirty = next != pristine)
        }
    }

    /**
     * Clamped so repeated back presses stay on step 0.
     */
    fun back() = _state.update { it.copy(step = (it.step - 1).coerceAtLeast(0)) }

    /**
     * Only steps 0 and 1 advance; calling this on any other step changes nothing.
     */
    fun next() {
        val s = _state.value
        when (s.step) {
            1 -> {
                val problems = validateRoute(s.draft)
                if (problems.isEmpty()) {
                    _state.update { it.copy(step = 2) }
                } else {
                    // The step stays at 1; the counter rises on each failed try, even when the
                    // errors are the same.
                    _state.update { it.copy(errors = problems, saveAttempts = it.saveAttempts + 1) }
                }
            }
            0 -> _state.update { it.copy(step = 1) }
        }
    }

    /**
     * Keys are field names. A later put for the same key replaces the earlier message.
     */
    private fun validateRoute(d: ForwardDraft): Map<String, String> =
        buildMap {
            if (d.hostId == null) put("host", "Choose the SSH host the tunnel goes through.")
            val port = d.bindPort.toIntOrNull()
            if (port == null || port !in 1..65535) {
                put("bindPort", "Use a port between 1 and 65535.")
            } else if (port < 1024 && d.type != ForwardType.REMOTE) {
                // For example, port 80 on a local rule suggests 8080. Remote rules may use low
                // ports.
                put("bindPort", "Android apps can't listen below port 1024. Try ${port + 8000}.")
            }
            // Dynamic rules have no fixed destination, so both destination checks are skipped.
            if (d.type != ForwardType.DYNAMIC) {
                if (d.destHost.isBlank()) {
                    put(
                        "destHost",
                        if (d.type == ForwardType.LOCAL) {
                            "Enter the address as the server sees it, e.g. localhost."
                        } else {
                            "Enter the address as this phone sees it, e.g. localhost."
                        },
                    )
                }
                val dp = d.destPort.toIntOrNull()
                if (dp == null || dp !in 1..65535) put("destPort", "Use a port between 1 and 65535.")
            }
            if (d.bindAddress.isBlank()) {
                put("bindAddress", "Use 127.0.0.1 to keep it on this device.")
            } else {
                dev.keel.core.model.FieldValidation
                    .addressProblem(d.bindAddress.trim(), "bind address")
                    ?.let { put("bindAddress", it) }
            }
            // Only non-blank hosts are checked, so the blank-host message above is never replaced.
            if (d.type != ForwardType.DYNAMIC && d.destHost.isNotBlank()) {
                dev.keel.core.model.FieldValidation
                    .addressProblem(d.destHost.trim(), "destination host")
                    ?.let { put("destHost", it) }
            }
        }

    fun save(onDone: () -> Unit) {
        val d = _state.value.draft
        // Save checks the draft again and, on errors, sends the user back to step 1.
        val problems = validateRoute(d)
        if (problems.isNotEmpty()) {
            _state.update { it.copy(step = 1, errors = problems, saveAttempts = it.saveAttempts + 1) }
            return
        }
        val base = original ?: PortForward()
        // The run state is read before the write, so a restart depends on how the rule was running
        // when save began.
        val status = original?.let { c.forwards.statuses.value[it.id] }
        val wasRunning = status?.state == dev.keel.core.forward.ForwardState.RUNNING ||
            status?.state == dev.keel.core.forward.ForwardState.STARTING
        viewModelScope.launch {
            runCatching {
                c.vault.upsert(
                    base.copy(
                        label = d.label.trim(),
                        type = d.type,
                        hostId = d.hostId!!,
                        bindAddress = d.bindAddress.trim(),
                        bindPort = d.bindPort.toInt(),
                        destHost = if (d.type == ForwardType.DYNAMIC) null else d.destHost.trim(),
                        destPort = if (d.type == ForwardType.DYNAMIC) null else d.destPort.toIntOrNull(),
                        autoStart = d.autoStart.takeIf { it },
                    ),
                )
            }.onSuccess { saved ->
                if (wasRunning) {
                    restart(saved.id, saved.label)
                } else {
                    c.messenger.show("Rule saved")
                }
                onDone()
            }.onFailure { c.messenger.show(it.message ?: "Could not save the rule.") }
        }
    }

    /**
     * Stops the forward and starts it again so it runs with the saved
     * settings, then reports how that went.
     */
    private fun restart(id: String, label: String) {
        // Launched in the app scope so the restart can finish after this screen's view model is
        // cleared.
        c.appScope.launch(PromptContext(label.ifBlank { "Tunnel" })) {
            // A failed stop is ignored so the start is still tried.
            runCatching { c.forwards.stop(id) }
            // If start throws, running is null and the message says "it failed".
            val running = runCatching { c.forwards.start(id) }.getOrNull()
            c.messenger.show(
                if (running?.state == dev.keel.core.forward.ForwardState.RUNNING) {
                    "Rule saved. Restarted with the new settings."
                } else {
                    "Rule saved, but the tunnel didn't start again: ${running?.message ?: "it failed"}"
                },
            )
        }
    }

    fun delete(onDone: () -> Unit) {
        // A rule that was never saved has nothing to delete.
        val o = original ?: return
        viewModelScope.launch {
            runCatching { c.forwards.stop(o.id) }
            // onDone runs only after the vault delete succeeds, even if the stop before it failed.
            runCatching { c.vault.delete(listOf(o.id)) }.onSuccess { c.messenger.show("Rule deleted"); onDone() }
                .onFailure { c.messenger.show(it.message ?: "Could not delete the rule.") }
        }
    }
}

/*
 * Builds the port-forward tab's state and starts or stops tunnels on request. Each emission of the
 * vault snapshot or the live statuses rebuilds the whole rule list, sorted case-insensitively by
 * label. The result stays shared while collected and for five seconds after. toggle reads the
 * current snapshot once for a label, then runs start or stop in a coroutine tagged with that
 * label.
 */
package dev.keel.android.feature.forwards

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dev.keel.android.di.AppContainer
import dev.keel.android.prompts.PromptContext
import dev.keel.core.forward.ForwardState
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class ForwardsViewModel(private val c: AppContainer) : ViewModel() {

    /** Vault-reactive, with each rule's live state merged in; rules without a status show as stopped. */
    val state: StateFlow<ForwardsUiState> =
        combine(c.vault.snapshot, c.forwards.statuses) { snapshot, statuses ->
            val hostsById = snapshot.hosts.associateBy { it.id }
            // Example: a rule with a blank label shows its route as its label. A hostId absent
            // from the vault shows "Missing host". A rule with no status entry shows Stopped with
            // 0 connections.
            ForwardsUiState(
                rules = snapshot.forwards.sortedBy { it.label.lowercase() }.map { forward ->
                    val runtime = statuses[forward.id]
                    ForwardRowUi(
                        id = forward.id,
                        label = forward.label.ifBlank { ruleRoute(forward) },
                        type = forward.type,
                        route = ruleRoute(forward),
                        hostLabel = hostsById[forward.hostId]?.label ?: "Missing host",
                        state = when (runtime?.state) {
                            ForwardState.RUNNING -> RuleState.Running
                            ForwardState.STARTING -> RuleState.Starting
                            ForwardState.ERROR -> RuleState.Error
                            else -> RuleState.Stopped
                        },
                        message = runtime?.message,
                        connections = runtime?.connections ?: 0,
                        unknownType = forward.unknownType,
                    )
                },
                hostCount = snapshot.hosts.size,
            )
        }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), ForwardsUiState())

    /** Start or stop a tunnel; any prompt raised meanwhile is labelled with the rule's label. */
    fun toggle(id: String, on: Boolean) {
        // Falls back to "Tunnel" when the id is not in the current snapshot.
        val label = c.vault.snapshot.value.forwards
            .firstOrNull { it.id == id }?.label ?: "Tunnel"
        viewModelScope.launch(PromptContext(label)) {
            // A thrown error becomes a messenger message, using the fixed text when it has no
            // message.
            runCatching { if (on) c.forwards.start(id) else c.forwards.stop(id) }
                .onFailure { c.messenger.show(it.message ?: "Could not start the tunnel.") }
        }
    }
}

/*
 * Renders the create/edit wizard for a port-forwarding rule as three steps (type, route, label)
 * under a step indicator and a live text preview of the tunnel. The screen holds no draft of its
 * own: it reads everything from ForwardWizardUiState, and every edit is sent to onChange as a
 * function from the old ForwardDraft to the new one, built with copy. The caller owns navigation
 * through onNext, onBack, onSave and onClose, and decides which step is shown. Leaving the wizard
 * goes through a discard guard built from state.dirty, and deleting a rule goes through a
 * confirmation dialog held in local state.
 */
package dev.keel.android.feature.forwards

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import dev.keel.android.ui.components.Banner
import dev.keel.android.ui.components.BannerTone
import dev.keel.android.ui.components.ChangedElsewhereNotice
import dev.keel.android.ui.components.KeelDialog
import dev.keel.android.ui.components.KeelDropdown
import dev.keel.android.ui.components.KeelIconButton
import dev.keel.android.ui.components.KeelTextField
import dev.keel.android.ui.components.KeelTopBar
import dev.keel.android.ui.components.MonoText
import dev.keel.android.ui.components.PrimaryButton
import dev.keel.android.ui.components.ProvideErrorFocus
import dev.keel.android.ui.components.QuietButton
import dev.keel.android.ui.components.SecondaryButton
import dev.keel.android.ui.components.SwitchRow
import dev.keel.android.ui.components.rememberDiscardGuard
import dev.keel.android.ui.components.scrolls
import dev.keel.android.ui.theme.Keel
import dev.keel.core.model.ForwardType
import dev.keel.core.model.Host

/**
 * Step titles in order; the position of each title is the value of state.step that shows it, and
 * the bottom bar shows Save instead of Next on index 2.
 */
private val steps = listOf("Type", "Route", "Name")

/**
 * Create or edit a forwarding rule: type, then route, then name, with a live
 * one-line preview that narrates the tunnel as it is built.
 */
@Composable
fun ForwardWizardScreen(
    state: ForwardWizardUiState,
    onChange: ((ForwardDraft) -> ForwardDraft) -> Unit,
    onNext: () -> Unit,
    onBack: () -> Unit,
    onSave: () -> Unit,
    onClose: () -> Unit,
    onDelete: () -> Unit,
    /** Top-bar insets; null falls back to the default. */
    topInsets: WindowInsets? = null,
) {
    // The draft is re-read from state on every recomposition, so every field below shows whatever
    // the caller last produced from the onChange transforms.
    val draft = state.draft

    // Kept in remember so an open delete dialog stays open when the screen recomposes; it is set
    // only by the Delete button and cleared by dismiss or confirm.
    val showDelete = remember { mutableStateOf(false) }

    // Editing an existing rule starts on Route, so there "back" leaves the
    // wizard just like on the first step when creating.
    var exitGuard: () -> Unit = remember { {} }
    // False on step 0, and on step 1 when editing an existing rule; true otherwise. For example,
    // step 1 with isNew false gives 1 > 0 && (false || false) = false. rememberUpdatedState lets
    // backOrExit read the current step at call time, not the step when it was created.
    val dontDiscard by rememberUpdatedState(state.step > 0 && (state.step != 1 || state.isNew))
    // backOrExit reads exitGuard when it runs, not when it is built. Because exitGuard is a
    // captured local var, a call sees the value assigned below on this composition.
    val backOrExit = {
        // On the first step, back leaves through the discard guard; otherwise
        // it steps back inside the wizard.
        if (!dontDiscard) exitGuard() else onBack()
    }
    // The guard gets the unsaved-changes flag, the close callback as the discard path, and
    // backOrExit as the commit path; the close icon in the top bar uses the returned lambda.
    val guardedBack = rememberDiscardGuard(
        dirty = state.dirty,
        message = "This forwarding rule has not been saved.",
        onClose = onClose,
        onCommit = backOrExit,
    )
    // This assignment must come after the guard is created, since the guard is built from
    // backOrExit and backOrExit in turn calls exitGuard; the var breaks that cycle.
    exitGuard = guardedBack

    // contentWindowInsets is zeroed because the bottom bar pads itself for the navigation bar and
    // the keyboard, and the top bar takes its own insets.
    Scaffold(
        topBar = {
            KeelTopBar(
                title = if (state.isNew) "New forwarding rule" else draft.label.ifBlank { "Edit rule" },
                actions = { KeelIconButton(Icons.Rounded.Close, "Close", guardedBack) },
                windowInsets = topInsets ?: TopAppBarDefaults.windowInsets,
            )
        },
        bottomBar = {
            // imePadding lifts the bar above the keyboard when it is up.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Keel.colors.hull)
                    .navigationBarsPadding()
                    .imePadding()
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // New rules have nothing stored to delete, so Delete appears only while editing.
                if (!state.isNew) {
                    QuietButton(
                        "Delete",
                        onClick = remember { { showDelete.value = true } },
                        tint = Keel.colors.coral,
                    )
                }
                // The weighted spacer pushes Back and Next/Save to the trailing edge, with or
                // without a Delete button on the left.
                Spacer(Modifier.weight(1f))
                // This Back button calls onBack directly and skips the discard guard; on step 0 it
                // is hidden.
                if (state.step > 0) {
                    SecondaryButton("Back", onClick = onBack)
                }
                // Any step of 2 or more gets Save, which matches the when below, where every step
                // past 1 shows the label fields.
                if (state.step < 2) {
                    PrimaryButton("Next", onClick = onNext)
                } else {
                    PrimaryButton("Save rule", onClick = onSave)
                }
            }
        },
        containerColor = Keel.colors.hull,
        contentWindowInsets = WindowInsets(0),
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .scrolls()
                .padding(16.dp),
        ) {
            // Content is capped at 640dp wide so fields do not stretch across tablets; the outer
            // column still fills the screen and scrolls.
            Column(
                modifier = Modifier.widthIn(max = 640.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                ChangedElsewhereNotice()

                Stepper(step = state.step)

                // The preview narrates the rule as it stands, on every step.
                val hostLabel = state.hosts.firstOrNull { it.id == draft.hostId }?.label
                // hostLabel is null when no host is chosen or hostId matches no listed host;
                // Preview then shows the word "SSH host".
                Preview(draft, hostLabel)

                when (state.step) {
                    // Choosing a type changes only the type, so ports and hosts typed earlier stay
                    // in the draft when the user switches between Local, Remote and Dynamic.
                    0 -> TypeStep(type = draft.type, onSelect = remember(onChange) { { type: ForwardType -> onChange { it.copy(type = type) } } })
                    // The route step is wrapped with state.saveAttempts, so that count is handed
                    // to ProvideErrorFocus around the route fields every time.
                    1 -> ProvideErrorFocus(state.saveAttempts) { RouteStep(state, onChange) }
                    else -> {
                        // Final step: the label, with a placeholder example that matches the
                        // chosen forward type.
                        KeelTextField(
                            value = draft.label,
                            onValueChange = remember(onChange) { { v: String -> onChange { it.copy(label = v) } } },
                            label = "Label",
                            placeholder = when (draft.type) {
                                ForwardType.LOCAL -> "Postgres on db"
                                ForwardType.REMOTE -> "Share dev server"
                                ForwardType.DYNAMIC -> "SOCKS via bastion"
                            },
                        )
                        // autoStart is stored on the draft like every other field and is saved
                        // only with the rest of the rule.
                        SwitchRow(
                            label = "Start when Keel opens",
                            checked = draft.autoStart,
                            onCheckedChange = remember(onChange) { { on: Boolean -> onChange { it.copy(autoStart = on) } } },
                            description = "The desktop app honors this too.",
                        )
                    }
                }
            }
        }
    }

    // Confirm closes the dialog before calling onDelete, so the flag is already cleared whatever
    // onDelete does next.
    if (showDelete.value) {
        KeelDialog(
            title = "Delete this rule?",
            onDismiss = remember { { showDelete.value = false } },
            confirmLabel = "Delete",
            onConfirm = remember(onDelete) { { showDelete.value = false; onDelete() } },
            destructive = true,
        ) {
            Text("This rule will be removed.")
        }
    }
}

/**
 * Draws one numbered circle and title per entry in steps, joined by short lines. Each circle is
 * styled by comparing its index with the current step: lower indexes are done, the equal index is
 * current, and higher ones are pending.
 */
@Composable
private fun Stepper(step: Int) {
    val colors = Keel.colors
    Row(verticalAlignment = Alignment.CenterVertically) {
        steps.forEachIndexed { index, label ->
            val done = index < step
            val current = index == step
            Box(
                modifier = Modifier
                    .size(24.dp)
                    .clip(CircleShape)
                    .background(
                        when {
                            // current is tested first, so the active step gets the strong fill
                            // even though its index is not below step.
                            current -> colors.signal
                            done -> colors.signalSoft
                            else -> colors.deck2
                        },
                    )
                    .border(
                        1.dp,
                        if (current || done) colors.signal else colors.rigging,
                        CircleShape,
                    ),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    "${index + 1}",
                    style = MaterialTheme.typography.labelSmall,
                    color = when {
                        // The number colour follows the same three cases as the fill, so the digit
                        // stays readable on each background.
                        current -> colors.signalInk
                        done -> colors.signalText
                        else -> colors.ink3
                    },
                )
            }
            Spacer(Modifier.width(6.dp))
            Text(
                label,
                style = MaterialTheme.typography.labelLarge,
                color = if (current) colors.ink else colors.ink3,
            )
            // A connector follows every step but the last, so three steps give two lines.
            if (index < steps.lastIndex) {
                Box(
                    modifier = Modifier
                        .padding(horizontal = 10.dp)
                        .width(24.dp)
                        .height(1.dp)
                        .background(colors.rigging),
                )
            }
        }
    }
}

@Composable
private fun Preview(draft: ForwardDraft, hostLabel: String?) {
    val phone = "${draft.bindAddress.ifBlank { "127.0.0.1" }}:${draft.bindPort.ifBlank { "port" }}"
    val dest = "${draft.destHost.ifBlank { "host" }}:${draft.destPort.ifBlank { "port" }}"
    val host = hostLabel ?: "SSH host"

    // REMOTE reuses the bind address and port as the server side; DYNAMIC ignores the destination
    // fields and always ends in "anywhere".
    val parts = when (draft.type) {
        ForwardType.LOCAL -> listOf("phone $phone", host, dest)
        ForwardType.REMOTE -> listOf("server $phone", host, "phone sees $dest")
        ForwardType.DYNAMIC -> listOf("SOCKS5 on phone $phone", host, "anywhere")
    }
    // Non-breaking spaces keep each part of the sentence on one line.
    val sentence = parts.joinToString("  \u2192  ") { it.replace(' ', '\u00a0') }

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(6.dp))
            .background(Keel.colors.terminalBg)
            .border(1.dp, Keel.colors.riggingSoft, RoundedCornerShape(6.dp))
            .padding(12.dp),
    ) {
        MonoText(text = sentence, color = Keel.colors.ink)
    }
}

/**
 * Lists the three forward types as selectable cards, each with a name and a one-line explanation.
 * Tapping a card calls onSelect with its type, and the card whose type equals the current one is
 * drawn as selected.
 */
@Composable
private fun TypeStep(type: ForwardType, onSelect: (ForwardType) -> Unit) {
    val options = listOf(
        Triple(
            ForwardType.LOCAL,
            "Local",
            "Open a port on this phone that reaches a service through the host. Like ssh -L.",
        ),
        Triple(
            ForwardType.REMOTE,
            "Remote",
            "Open a port on the server that reaches a service this phone can see. Like ssh -R.",
        ),
        Triple(
            ForwardType.DYNAMIC,
            "Dynamic (SOCKS)",
            "Run a SOCKS5 proxy on this phone that sends traffic out through the host. Like ssh -D.",
        ),
    )
    options.forEach { (optionType, name, explain) ->
        val on = optionType == type
        // The whole card is the click target with radio-button semantics, so the RadioButton
        // inside has no onClick of its own and only shows the state.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .background(if (on) Keel.colors.signalSoft else Keel.colors.deck)
                .border(
                    1.dp,
                    if (on) Keel.colors.signal.copy(alpha = 0.7f) else Keel.colors.riggingSoft,
                    RoundedCornerShape(8.dp),
                )
                .clickable(role = Role.RadioButton, onClick = remember(onSelect, optionType) { { onSelect(optionType) } })
                .padding(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            RadioButton(
                selected = on,
                onClick = null,
                colors = RadioButtonDefaults.colors(
                    selectedColor = Keel.colors.signal,
                    unselectedColor = Keel.colors.ink3,
                ),
            )
            Spacer(Modifier.width(10.dp))
            Column {
                Text(name, style = MaterialTheme.typography.titleSmall, color = Keel.colors.ink)
                Text(
                    explain,
                    style = MaterialTheme.typography.bodySmall,
                    color = Keel.colors.ink2,
                )
            }
        }
    }
}

/**
 * Shows the host picker, the listening address and port, and, except for DYNAMIC, the destination
 * host and port. Each field writes back through onChange and shows the message stored under its
 * own key in state.errors.
 */
@Composable
private fun RouteStep(state: ForwardWizardUiState, onChange: (((ForwardDraft) -> ForwardDraft)) -> Unit) {
    val draft = state.draft

    // With no hosts the warning is shown, but the empty dropdown still renders below it.
    if (state.hosts.isEmpty()) {
        Banner(text = "Add an SSH host first; tunnels ride on one.", tone = BannerTone.Warning)
    }

    // A host without a label is listed by its address; selecting one stores only its id in the
    // draft.
    KeelDropdown(
        label = if (draft.type == ForwardType.REMOTE) "Server (SSH host)" else "Through host",
        options = state.hosts,
        selected = state.hosts.firstOrNull { it.id == draft.hostId },
        labelOf = { it.label.ifBlank { it.address } },
        onSelect = remember(onChange) { { host: Host -> onChange { it.copy(hostId = host.id) } } },
        placeholder = "Choose a host",
        error = state.errors["host"],
    )

    // This side: where the listening port opens.
    Text(
        when (draft.type) {
            ForwardType.LOCAL -> "Listen on this phone"
            ForwardType.REMOTE -> "Listen on the server"
            ForwardType.DYNAMIC -> "SOCKS proxy on this phone"
        },
        style = MaterialTheme.typography.titleSmall,
        color = Keel.colors.ink,
    )
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        KeelTextField(
            value = draft.bindAddress,
            onValueChange = remember(onChange) { { v: String -> onChange { it.copy(bindAddress = v) } } },
            label = "Bind address",
            modifier = Modifier.weight(1f),
            monospace = true,
            error = state.errors["bindAddress"],
        )
        // Input is cut to digits and at most five characters, e.g. "80a80" becomes "8080" and
        // "123456" becomes "12345". Larger values such as 99999 still pass here.
        KeelTextField(
            value = draft.bindPort,
            onValueChange = remember(onChange) { { v: String -> onChange { it.copy(bindPort = v.filter(Char::isDigit).take(5)) } } },
            label = "Port",
            placeholder = if (draft.type == ForwardType.DYNAMIC) "1080" else "8080",
            modifier = Modifier.width(120.dp),
            error = state.errors["bindPort"],
            keyboardType = KeyboardType.Number,
            monospace = true,
        )
    }

    // The far side: a service as the other end sees it. SOCKS has none per-rule.
    if (draft.type != ForwardType.DYNAMIC) {
        // Which side resolves the destination depends on direction: the server for LOCAL, the
        // phone for REMOTE.
        val farSide = if (draft.type == ForwardType.LOCAL) {
            "Destination, as the server sees it"
        } else {
            "Destination, as this phone sees it"
        }
        Text(farSide, style = MaterialTheme.typography.titleSmall, color = Keel.colors.ink)
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            KeelTextField(
                value = draft.destHost,
                onValueChange = remember(onChange) { { v: String -> onChange { it.copy(destHost = v) } } },
                label = "Host",
                placeholder = "localhost",
                modifier = Modifier.weight(1f),
                monospace = true,
                error = state.errors["destHost"],
            )
            // Same digit filter and five-character cap as the bind port, so both port fields
            // cannot contain anything but digits.
            KeelTextField(
                value = draft.destPort,
                onValueChange = remember(onChange) { { v: String -> onChange { it.copy(destPort = v.filter(Char::isDigit).take(5)) } } },
                label = "Port",
                placeholder = "5432",
                modifier = Modifier.width(120.dp),
                error = state.errors["destPort"],
                keyboardType = KeyboardType.Number,
                monospace = true,
            )
        }
    }
}

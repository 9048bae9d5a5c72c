/*
 * Draws a circular "PQ" badge and maps an SSH key exchange and host key algorithm to a PqLevel.
 * PqMark scales its text to the badge size, centers it, then paints a solid, struck or half-filled
 * look. pqLevel checks the key exchange first, so the host key only matters once that passes.
 */
package dev.keel.android.terminal

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Canvas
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
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.ErrorOutline
import androidx.compose.material.icons.rounded.FolderOpen
import androidx.compose.material.icons.rounded.LinkOff
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material.icons.rounded.Sync
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import dev.keel.android.net.openLocalNetworkSettings
import dev.keel.android.sessions.SessionState
import dev.keel.android.ui.components.KeelIconButton
import dev.keel.android.ui.components.LiveAnnouncement
import dev.keel.android.ui.components.MonoText
import dev.keel.android.ui.components.PrimaryButton
import dev.keel.android.ui.components.SecondaryButton
import dev.keel.android.ui.components.StatusDot
import dev.keel.android.ui.theme.Keel
import dev.keel.android.ui.theme.KeelColors
import dev.keel.core.model.Protocol
import dev.keel.core.ssh.PostQuantum
import kotlin.Pair

// Round "PQ" badge; `half` draws a ringed, half-filled variant, `struck` adds a diagonal strike.
@Composable
fun PqMark(
    size: Dp,
    color: Color,
    modifier: Modifier = Modifier,
    letters: Color = Keel.colors.hull,
    struck: Boolean = false,
    half: Boolean = false,
) {
    val m = rememberTextMeasurer()
    val d = LocalDensity.current
    // Text scales with the badge, so letter size stays in proportion at any badge size.
    val style = MaterialTheme.typography.labelSmall.copy(
        color = letters,
        fontSize = with(d) { (size * 0.54f).toSp() },
        fontWeight = FontWeight.SemiBold,
        letterSpacing = with(d) { (size * -0.006f).toSp() },
        lineHeight = TextUnit.Unspecified,
    )
    Canvas(modifier.size(size)) {
        val r = m.measure("PQ", style)
        // Centers the measured text box: a 40px canvas with 22px-wide text gives x = 9.
        val x = (this.size.width - r.size.width) / 2f
        val y = (this.size.height - r.size.height) / 2f
        val t = Offset(x, y)
        if (half) {
            val sw = this.size.width * 0.0875f
            // Rim + clean split: PQ reads straight across either half.
            drawCircle(color, radius = minOf(this.size.width, this.size.height) / 2f - sw / 2f, style = Stroke(sw))
            // Angles run clockwise from three o'clock, so 90 through 270 fills the left half.
            drawArc(color, startAngle = 90f, sweepAngle = 180f, useCenter = true)
            clipRect(right = this.size.width / 2f) { drawText(r, topLeft = t) }
            // Right-half text switches to the badge color so it shows on the unfilled side.
            clipRect(left = this.size.width / 2f) { drawText(r, color = color, topLeft = t) }
        } else {
            drawCircle(color)
            drawText(r, topLeft = t)
            if (struck) {
                val a = Offset(this.size.width * 0.14f, this.size.height * 0.86f)
                val b = Offset(this.size.width * 0.86f, this.size.height * 0.14f)
                // The wider letters-colored line goes first, leaving a gap around the narrower
                // strike.
                drawLine(letters, a, b, strokeWidth = this.size.width * 0.2f, cap = StrokeCap.Round)
                drawLine(color, a, b, strokeWidth = this.size.width * 0.094f, cap = StrokeCap.Round)
            }
        }
    }
}

fun pqLevel(kex: String, hostKey: String?): PqLevel = when {
    !PostQuantum.isPostQuantum(kex) -> PqLevel.CLASSICAL
    // Any other host key name, or null, gives PARTIAL.
    hostKey == "ssh-mldsa44-ed25519" -> PqLevel.FULL
    else -> PqLevel.PARTIAL
}

/*
 * Maps a session's key exchange and host key names to a post-quantum level through pqLevel, then
 * to words and a coloured badge. pqWords returns a pair whose first part is the full spoken
 * explanation and whose second is the short visible label. PqBadge calls both pqLevel and pqWords
 * on the same inputs, using the level for colour and mark shape and the words for text and
 * accessibility. In compact mode a remembered open flag, flipped by taps, decides whether the
 * label shows beside the mark.
 */
/**
 * The spoken description and the short label for the session's post-quantum level.
 */
fun pqWords(
    kex: String,
    hostKey: String?,
): Pair<String, String> =
    when (pqLevel(kex, hostKey)) {
        // Each branch builds the pair with infix to, spoken sentence first and short label second,
        // which PqBadge destructures in that order.
        PqLevel.FULL ->
            "Post-quantum secure: key exchange $kex, host key $hostKey" to
                "Post-quantum secure"

        // A null hostKey drops the parenthesised name, so the sentence reads "The server's host
        // key is not post-quantum".
        PqLevel.PARTIAL ->
            "Post-quantum key exchange only: the key exchange is $kex, so a recording of this " +
                "session can\u2019t be decrypted later. The server\u2019s host key" +
                (hostKey?.let { " ($it)" } ?: "") + " is not post-quantum, so the proof of who " +
                "the server is rests on a classical key. The server needs an ssh-mldsa44-ed25519 " +
                "host key (OpenSSH 10.6 or later)." to
                "Post-quantum key exchange only"

        PqLevel.CLASSICAL ->
            "Not post-quantum: this session\u2019s key exchange is $kex. A recording of it could " +
                "be decrypted later. The server needs OpenSSH 9.9 or later (and post-quantum key " +
                "exchange left on for this host)." to
                "Not post-quantum"
    }

/** The post-quantum badge. [compact] shows only the mark until tapped; the colour is always kept. */
@Composable
internal fun PqBadge(
    kex: String,
    hostKey: String?,
    compact: Boolean = false,
) {
    val c = Keel.colors
    val level = pqLevel(kex, hostKey)
    val (spoken, label) = pqWords(kex, hostKey)
    // One tone colours both the mark and the label, so even the compact badge shows the level by
    // colour.
    val tone =
        when (level) {
            PqLevel.FULL -> c.sea
            PqLevel.PARTIAL -> c.ink3
            PqLevel.CLASSICAL -> c.coral
        }

    // In compact mode a tap toggles the label.
    var open by remember { mutableStateOf(false) }
    // Only the compact badge is clickable; the click label swaps with open, so a screen reader
    // announces the action a tap will take next.
    val interact =
        if (compact) {
            Modifier.clickable(
                onClickLabel = if (open) "Hide" else "Show what this means",
                onClick = { open = !open },
            )
        } else {
            Modifier
        }
    // Padding comes after the click modifier, so the padded area is part of the tap target. The
    // content description is the spoken sentence, so screen readers hear the full explanation even
    // while compact hides the label.
    Row(
        modifier =
            // The clip keeps the ripple inside the rounded shape.
            Modifier
                .clip(RoundedCornerShape(4.dp))
                .then(interact)
                .padding(horizontal = 2.dp, vertical = 2.dp)
                .semantics { contentDescription = spoken },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Sized to the body text's line height.
        val mark = with(LocalDensity.current) { MaterialTheme.typography.bodyMedium.lineHeight.toDp() }
        // FULL passes false for both flags; at most one flag is ever true.
        PqMark(
            size = mark,
            color = tone,
            struck = level == PqLevel.CLASSICAL,
            half = level == PqLevel.PARTIAL,
        )
        // A non-compact badge always shows the label; a compact one shows it only after a tap sets
        // open.
        if (!compact || open) {
            Spacer(Modifier.width(4.dp))
            Text(
                text = label,
                style = MaterialTheme.typography.labelSmall,
                color = tone,
                maxLines = 1,
            )
        }
    }
}

/*
 * Builds the session terminal screen: a header with back, title, state subtitle, file-browse,
 * new-session and an overflow menu, then a tab strip, the terminal pane and the extra-keys strip.
 * The active tab is resolved from activeId, and every user intent goes to the TerminalActions
 * callbacks with that tab. The caller supplies the terminal drawing and the extra keys as slots,
 * and the screen only arranges them. The only local state is whether the overflow menu is open.
 */
@Composable
fun TerminalScreen(
    tabs: List<SessionTabUi>,
    activeId: String?,
    actions: TerminalActions,
    terminalBg: Color,
    /** Id of the tab whose SSH file-browse is in flight — shows a busy affordance
     *  in place of that tab's browse icon. Null = no browse in flight. */
    findingFolder: String? = null,
    /** The extra-keys strip, drawn below the terminal pane. */
    extraKeys: @Composable () -> Unit,
    /** The terminal drawing for the active tab. */
    terminal: @Composable (SessionTabUi) -> Unit,
) {
    val colors = Keel.colors
    // Falls back to the first tab when activeId is null or matches no tab, so tabs [a, b] with
    // activeId "c" shows a. An empty list gives null: the title reads "Sessions" and the pane
    // stays empty.
    val active = tabs.firstOrNull { it.id == activeId } ?: tabs.firstOrNull()
    // Held with remember, so the menu's open flag lasts across recompositions but is reset when
    // the composition is recreated.
    val overflow = remember { mutableStateOf(false) }

    // Padding for both the IME and the navigation bar lets the terminal pane shrink
    // while the keyboard is up.
    Column(
        Modifier.fillMaxSize().background(colors.hull)
            .windowInsetsPadding(WindowInsets.ime.union(WindowInsets.navigationBars)),
    ) {
      // Only the header takes the status-bar inset; the outer column already handles the IME and
      // navigation bar, so no inset is applied twice.
      Column(Modifier.statusBarsPadding()) {
        // Decided by width alone, not orientation: a 411dp-wide screen counts as narrow and a
        // 600dp one as wide. It also sets the header height (56dp or 48dp) and the badge's third
        // argument.
        val landscape = LocalConfiguration.current.screenWidthDp >= 600
        // State mark, subtitle and, once connected, the key-exchange badge of the active tab.
        val subtitleRow: @Composable () -> Unit = {
            if (active != null) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    SessionStateMark(active.state, 7.dp)
                    Spacer(Modifier.width(6.dp))
                    // weight with fill = false lets the subtitle shrink and ellipsize so the mark
                    // and badge keep their room, without stretching it when the text is short.
                    Text(
                        text = active.subtitle,
                        modifier = Modifier.weight(1f, fill = false),
                        style = MaterialTheme.typography.bodySmall,
                        color = colors.ink3,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // Both conditions are needed: a key-exchange value alone shows nothing unless
                    // the state is Connected.
                    if (active.kex != null && active.state is SessionState.Connected) {
                        Spacer(Modifier.width(6.dp))
                        // The third argument is true on narrow layouts and false on wide ones.
                        PqBadge(active.kex, active.hostKeyAlgo, !landscape)
                    }
                }
            }
        }
        Row(
            Modifier
                .fillMaxWidth()
                .height(if (landscape) 56.dp else 48.dp)
                .padding(start = 0.dp, end = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            KeelIconButton(
                icon = Icons.AutoMirrored.Rounded.ArrowBack,
                contentDescription = "Back to hosts",
                onClick = actions::back,
            )
            Column(Modifier.weight(1f)) {
                Text(
                    text = active?.title ?: "Sessions",
                    style = MaterialTheme.typography.titleMedium,
                    color = colors.ink,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Wide screens show the subtitle under the title; narrow ones below the header row.
                if (landscape) subtitleRow()
            }
            // The null check on active?.hostId also proves active is non-null, which is what
            // allows active.protocol and active.id to be read here. Non-SSH tabs and tabs without
            // a host get no browse control.
            if (active?.hostId != null && active.protocol == Protocol.SSH) {
                // The busy mark replaces the icon only when the in-flight browse belongs to this
                // tab. A browse running for another tab still leaves this tab's icon clickable.
                if (findingFolder == active.id) {
                    BrowseFilesBusy()
                } else {
                    KeelIconButton(
                        icon = Icons.Rounded.FolderOpen,
                        contentDescription = "Browse files",
                        onClick = { actions.browseFiles(active) },
                    )
                }
            }
            KeelIconButton(
                icon = Icons.Rounded.Add,
                contentDescription = "New session",
                onClick = actions::newSession,
            )
            Box {
                KeelIconButton(
                    icon = Icons.Rounded.MoreVert,
                    contentDescription = "More",
                    onClick = { overflow.value = true },
                )
                DropdownMenu(
                    expanded = overflow.value,
                    onDismissRequest = { overflow.value = false },
                    containerColor = colors.deck2,
                ) {
                    // Reconnect is offered only for tabs tied to a host. Both items close the menu
                    // before calling the action.
                    if (active?.hostId != null) {
                        DropdownMenuItem(
                            text = { Text("Reconnect", color = colors.ink) },
                            onClick = {
                                overflow.value = false
                                actions.reconnect(active)
                            },
                            leadingIcon = { Icon(Icons.Rounded.Refresh, null, tint = colors.ink2) },
                        )
                    }
                    // Disconnect is always listed, but with no active tab the click only closes
                    // the menu.
                    DropdownMenuItem(
                        text = { Text("Disconnect", color = colors.ink) },
                        onClick = {
                            overflow.value = false
                            if (active != null) actions.close(active)
                        },
                        leadingIcon = { Icon(Icons.Rounded.LinkOff, null, tint = colors.ink2) },
                    )
                    // Paste, Copy terminal, Snippets and the font size; the session items stand above.
                    TerminalMenuContent(actions, null, colors, overflow, this)
                }
            }
        }
        // On narrow layouts the subtitle gets its own line under the header, indented 48dp at the
        // start.
        if (!landscape && active != null) {
            Box(Modifier.fillMaxWidth().padding(start = 48.dp, end = 16.dp, bottom = 8.dp)) {
                subtitleRow()
            }
        }
        // Only with MORE than one session — a lone session has nothing to switch to.
        if (tabs.size > 1) SessionTabs(tabs, active?.id, actions)
        HorizontalDivider(color = colors.riggingSoft)
      }
      // weight(1f) gives the pane all height left between the header and the extra keys. Because
      // the outer column is padded for the IME, this is the part that shrinks when the keyboard
      // opens.
      Box(Modifier.weight(1f).fillMaxWidth().background(terminalBg)) {
            if (active != null) {
                terminal(active)
                // Drawn after the terminal in the same Box, so the overlay stacks on top of it.
                StatusOverlay(active, actions)
            }
        }
        // Shown even when there is no active tab, and always sits just above the keyboard or
        // navigation-bar inset.
        extraKeys()
    }
}

/*
 * Compose pieces for the terminal's session tabs: an overflow menu of per-tab actions, a waiting
 * indicator for browsing files, and the spoken label, mark and tint for a SessionState. Menu items
 * hand the tab's id to TerminalActions. stateLabel, SessionStateMark and stateColor group the same
 * states, so the words, shape and colour shown for a session agree.
 */
/** A drop-down menu of [OverflowItem]s, shown while [expanded]; [onDismiss] on a tap outside or Back. */
@Composable
internal fun OverflowMenu(
    expanded: Boolean,
    onDismiss: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    DropdownMenu(expanded = expanded, onDismissRequest = onDismiss, containerColor = Keel.colors.deck2, content = content)
}

/** One menu entry: its [label], with the [description] under it, running [onClick]. */
@Composable
internal fun OverflowItem(label: String, description: String, onClick: () -> Unit) {
    DropdownMenuItem(
        text = {
            Column {
                Text(label, color = Keel.colors.ink)
                Text(description, color = Keel.colors.ink3, style = MaterialTheme.typography.bodySmall)
            }
        },
        onClick = onClick,
    )
}

/** The session tab menu. Each item closes the menu's interaction before acting. */
@Composable
internal fun TabMenu(
    ui: SessionTabUi,
    actions: TerminalActions,
    interactionSettled: MutableState<Boolean>,
    onDismiss: () -> Unit,
) {
    // expanded is fixed at true, so the menu shows whenever TabMenu is composed. The caller hides
    // it by dropping TabMenu once onDismiss fires.
    OverflowMenu(
        expanded = true,
        onDismiss = onDismiss,
    ) {
        // No item calls onDismiss itself. Each only sets interactionSettled to false and then runs
        // its action.
        OverflowItem(
            label = "Open in new window",
            description = "Opens a fresh connection to this host: a second window.",
            onClick = {
                interactionSettled.value = false
                actions.openInNewWindow(ui.id)
            },
        )
        // Retry appears only for a Failed session. Every other state gets just the open and close
        // items.
        if (ui.state is SessionState.Failed) {
            OverflowItem(
                label = "Retry",
                description = "Connects again with the errors cleared.",
                onClick = {
                    interactionSettled.value = false
                    actions.retry(ui.id)
                },
            )
        }
        OverflowItem(
            label = "Close",
            description = "Ends this session and un-dials the connection.",
            onClick = {
                interactionSettled.value = false
                actions.close(ui.id)
            },
        )
    }
}

/** The browse-files action's waiting state. */
@Composable
internal fun BrowseFilesBusy() {
    // Both a spinner for sighted users and a live announcement for screen-reader users.
    Box(
        Modifier
            .size(48.dp)
            .semantics(mergeDescendants = true) {
                // mergeDescendants makes the box one accessibility node, so the spinner is read
                // through this label and state rather than on its own.
                contentDescription = "Browse files"
                stateDescription = "Finding the folder the terminal is in"
            },
        contentAlignment = Alignment.Center,
    ) {
        CircularProgressIndicator(
            Modifier.size(20.dp),
            color = Keel.colors.signal,
            strokeWidth = 2.dp,
        )
    }
    // The announcement uses the same sentence as the stateDescription, so the message is spoken
    // even when focus is elsewhere.
    LiveAnnouncement("Finding the folder the terminal is in")
}

/** How a session's state is spoken. */
fun stateLabel(s: SessionState): String = when (s) {
    // The first three states are matched by equality as single objects. The rest are matched with
    // is, by type.
    SessionState.Connected -> "Connected"
    SessionState.Connecting -> "Connecting"
    SessionState.Authenticating -> "Signing in"
    is SessionState.Reconnecting -> "Reconnecting"
    is SessionState.Failed -> "Couldn't connect"
    is SessionState.Closed -> "Ended"
}

/** The shape carries the state so colour never has to. */
@Composable
fun SessionStateMark(s: SessionState, size: Dp) {
    val tint = stateColor(s)
    // Connected shows a dot, Failed an error icon and Closed a hollow ring. Any other state shows
    // a sync icon. Icons are drawn size + 6.dp, so size 8.dp gives a 14.dp icon, and their null
    // description leaves the mark unspoken.
    when (s) {
        SessionState.Connected ->
            StatusDot(tint, size = size)
        is SessionState.Failed -> Icon(
            Icons.Rounded.ErrorOutline,
            null,
            Modifier.size(size + 6.dp),
            tint = tint,
        )
        is SessionState.Closed -> Box(
            Modifier
                .size(size)
                .border(1.5.dp, tint, CircleShape),
        )
        else -> Icon(
            Icons.Rounded.Sync,
            null,
            Modifier.size(size + 6.dp),
            tint = tint,
        )
    }
}

@Composable
fun stateColor(s: SessionState): Color {
    // The else branch groups the same in-between states as SessionStateMark's sync icon, so they
    // share signal, the colour BrowseFilesBusy's spinner also uses.
    return when (s) {
        SessionState.Connected -> Keel.colors.sea
        is SessionState.Failed -> Keel.colors.coral
        is SessionState.Closed -> Keel.colors.ink3
        else -> Keel.colors.signal
    }
}

/*
 * Drives the terminal's session tab strip and the status overlay shown over a session that isn't
 * connected. StatusOverlay turns the session state into a spoken announcement, shows a thin
 * progress bar during the transitional states, and fades a content panel in for every state except
 * Connected. The tab helpers share two maps of tab x-positions and widths, keyed by tab id.
 * recordTabBounds fills these maps only while no drag is active, so sessionTabsLanding measures
 * the drag offset against the layout from before the drag. Selecting, closing and moving a tab are
 * forwarded to TerminalActions by tab id.
 */
@Composable
private fun StatusOverlay(ui: SessionTabUi, actions: TerminalActions) {
    val colors = Keel.colors
    val s = ui.state
    val announcement = when (s) {
        SessionState.Connecting -> "Connecting to ${ui.title}"
        SessionState.Authenticating -> "Signing in to ${ui.title}"
        SessionState.Connected -> "Connected to ${ui.title}"
        is SessionState.Reconnecting -> "Connection to ${ui.title} lost. Reconnecting."
        is SessionState.Failed -> "Couldn't connect to ${ui.title}. ${s.message}"
        is SessionState.Closed -> "Session ${ui.title} ended."
    }
    // Only the Failed state passes assertive as true; every other state uses the default.
    LiveAnnouncement(announcement, assertive = s is SessionState.Failed)

    // Failed and Closed are left out, so those states show the overlay without a progress bar.
    val busy = s is SessionState.Connecting || s is SessionState.Authenticating || s is SessionState.Reconnecting
    if (busy) {
        LinearProgressIndicator(
            modifier = Modifier.fillMaxWidth().height(2.dp),
            color = colors.signal,
            trackColor = Color.Transparent
        )
    }
    // The overlay stays visible for Failed and Closed as well, and fades out only on Connected.
    AnimatedVisibility(
        visible = s !is SessionState.Connected,
        modifier = Modifier.fillMaxSize(),
        enter = fadeIn(),
        exit = fadeOut()
    ) {
        // Passing this hands the AnimatedVisibility content scope to the content.
        StatusOverlayContent(ui, colors, actions)
    }
}

/**
 * Returns the index the dragged tab would land on: the number of other tabs whose center lies
 * before the dragged tab's center shifted by the drag offset, or -1 if [rawId] is not in [ids].
 */
internal fun sessionTabsLanding(
    spanX: HashMap<String, Float>,
    spanW: HashMap<String, Float>,
    dragOffset: MutableState<Float>,
    rawId: String?,
    ids: List<String>
): Int {
    if (rawId == null || rawId !in ids) return -1
    // Missing entries count as 0. Example: other centers at 40 and 240, dragged center 140, drag
    // +150 gives 290, which crosses both and lands on 2; with no drag it stays at its own index 1.
    val dragged = (spanX[rawId] ?: 0f) + (spanW[rawId] ?: 0f) / 2f + dragOffset.value
    var crossed = 0
    for (id in ids) {
        if (id != rawId) {
            val c = (spanX[id] ?: 0f) + (spanW[id] ?: 0f) / 2f
            // A strict less-than means a center exactly equal to the dragged point is not crossed.
            if (c < dragged) crossed++
        }
    }
    return crossed
}

private fun moveTabLeft(actions: TerminalActions, ui: SessionTabUi, index: Int): Boolean {
    // Returns true so the accessibility action reports itself handled; tabSemantics offers this
    // only when index is above 0.
    actions.move(ui.id, index - 1)
    return true
}

private fun moveTabRight(actions: TerminalActions, ui: SessionTabUi, index: Int): Boolean {
    actions.move(ui.id, index + 1)
    return true
}

// Tab bounds are only recorded while no tab is being dragged.
private fun recordTabBounds(
    spanX: HashMap<String, Float>,
    ui: SessionTabUi,
    spanW: HashMap<String, Float>,
    draggingId: MutableState<String?>,
    coordinates: LayoutCoordinates
) {
    // If bounds were written during a drag, other tabs' moved positions would shift the centers
    // the landing index is computed from.
    if (draggingId.value == null) {
        spanX[ui.id] = coordinates.positionInParent().x
        spanW[ui.id] = coordinates.size.width.toFloat()
    }
}

private fun selectTab(actions: TerminalActions, ui: SessionTabUi) {
    actions.select(ui.id)
}

// Move actions are only offered where the tab can actually move in that direction.
private fun SemanticsPropertyReceiver.tabSemantics(
    isSelected: Boolean,
    ui: SessionTabUi,
    moveLeft: CustomAccessibilityAction,
    moveRight: CustomAccessibilityAction,
    index: Int,
    tabs: List<*>
) {
    selected = isSelected
    stateDescription = stateLabel(ui.state)
    // A single tab gets neither action, the first tab gets no move-left, and the last tab gets no
    // move-right.
    customActions = listOfNotNull(
        if (index <= 0) null else moveLeft,
        if (index >= tabs.size - 1) null else moveRight
    )
}

private fun closeTab(actions: TerminalActions, ui: SessionTabUi) {
    actions.close(ui.id)
}

/*
 * Draws the overlay card that sits over a terminal tab whenever its session is not simply running,
 * choosing its content from the SessionTabUi state. Four flags are derived from the state, and one
 * when-block turns each into a spinner, a countdown, an error or an end-of-session message. Every
 * button sends its click through a top-level handler that receives both the TerminalActions and
 * the tab's ui. A failure with the LOCAL_NETWORK_DENIED code is the one case that calls a system
 * helper directly. Only the reconnecting state leaves the terminal visible and undimmed behind the
 * card.
 */
// Status overlay shown over a terminal session while it connects, signs in,
// reconnects, fails or has ended, with the buttons offered for each state.
@Composable
internal fun AnimatedVisibilityScope.StatusOverlayContent(
    ui: SessionTabUi,
    colors: KeelColors,
    actions: TerminalActions,
) {
    val state = ui.state
    // Connecting and Authenticating are matched with == and share one spinner branch, while the
    // other states are matched with is because they carry data such as a countdown, a message or
    // an exit code.
    val connecting = state == SessionState.Connecting || state == SessionState.Authenticating
    val reconnecting = state is SessionState.Reconnecting
    val failed = state is SessionState.Failed
    val closed = state is SessionState.Closed

    // While reconnecting the backdrop stays transparent and the card sits at the top;
    // the other states dim the screen and center the card.
    Box(
        modifier =
            Modifier
                .fillMaxSize()
                .background(
                    if (reconnecting) Color.Transparent else colors.hull.copy(alpha = 0.55f),
                ),
        contentAlignment = if (reconnecting) Alignment.TopCenter else Alignment.Center,
    ) {
        // The first padding keeps a 24dp margin from the screen edges outside the clip and border,
        // and the last one pads the content inside the border. The card grows no wider than 420dp.
        Column(
            modifier =
                Modifier
                    .padding(24.dp)
                    .widthIn(max = 420.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(colors.deck)
                    .border(1.dp, colors.rigging, RoundedCornerShape(10.dp))
                    .padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
        ) {
            // The flags come from distinct state types, so at most one branch runs.
            when {
                connecting -> {
                    CircularProgressIndicator(
                        modifier = Modifier.size(28.dp),
                        strokeWidth = 3.dp,
                        color = colors.signal,
                    )
                    Spacer(Modifier.height(14.dp))
                    // Only the Connecting state names the host from ui.title; Authenticating shows
                    // a generic sign-in line.
                    Text(
                        if (state == SessionState.Connecting) {
                            "Connecting to ${ui.title}"
                        } else {
                            "Signing in"
                        },
                        style = MaterialTheme.typography.titleMedium,
                        color = colors.ink,
                        textAlign = TextAlign.Center,
                    )
                    Spacer(Modifier.height(4.dp))
                    MonoText(ui.subtitle, color = colors.ink3)
                    Spacer(Modifier.height(14.dp))
                    // The handler gets the ui as well as the actions, so it can act on this tab's
                    // session rather than on any session.
                    SecondaryButton("Cancel", onClick = { cancelConnecting(actions, ui) })
                }

                reconnecting -> {
                    // This rounds the remaining milliseconds up to whole seconds. For example,
                    // 1500 ms gives 2499 / 1000 = 2 s and 1 ms gives 1 s, so the label never reads
                    // 0 s while time remains.
                    val secs = (state.inMillis + 999) / 1000
                    Text(
                        buildString {
                            append("Connection lost. Reconnecting")
                            // The check uses the raw millisecond value, so zero or less shows an
                            // ellipsis instead of a countdown.
                            if (state.inMillis > 0) append(" in $secs s") else append("…")
                        },
                        style = MaterialTheme.typography.titleSmall,
                        color = colors.ink,
                        textAlign = TextAlign.Center,
                    )
                    // The attempt count comes from the Reconnecting state and is shown beneath the
                    // countdown.
                    Text(
                        "Attempt ${state.attempt}",
                        style = MaterialTheme.typography.bodySmall,
                        color = colors.ink3,
                    )
                    Spacer(Modifier.height(10.dp))
                    // Disconnect is listed first as the secondary choice, and Reconnect now is the
                    // primary one.
                    OverlayButtons {
                        SecondaryButton("Disconnect", onClick = { disconnect(actions, ui) })
                        PrimaryButton("Reconnect now", onClick = { reconnectNow(actions, ui) })
                    }
                }

                failed -> {
                    Icon(
                        Icons.Rounded.ErrorOutline,
                        contentDescription = null,
                        tint = colors.coral,
                        modifier = Modifier.size(32.dp),
                    )
                    Spacer(Modifier.height(10.dp))
                    Text(
                        "Couldn't connect to ${ui.title}",
                        style = MaterialTheme.typography.titleMedium,
                        color = colors.ink,
                        textAlign = TextAlign.Center,
                    )
                    Spacer(Modifier.height(6.dp))
                    // The failure message is shown as given by the state, under a fixed heading.
                    Text(
                        state.message,
                        style = MaterialTheme.typography.bodyMedium,
                        color = colors.ink2,
                        textAlign = TextAlign.Center,
                    )
                    Spacer(Modifier.height(16.dp))
                    // The code is compared as an exact string. Any other code, including null if
                    // the type allows it, falls through to the general failure buttons.
                    if (state.code == "LOCAL_NETWORK_DENIED") {
                        // Lets the user grant local network access from the system settings.
                        val ctx = LocalContext.current
                        PrimaryButton(
                            "Open settings",
                            onClick = { openLocalNetworkSettings(ctx) },
                            icon = Icons.Rounded.Settings,
                        )
                        Spacer(Modifier.height(8.dp))
                        // Close and Retry use dedicated local-network handlers rather than the
                        // general failure handlers below.
                        OverlayButtons {
                            SecondaryButton("Close", onClick = { closeLocalNetworkError(actions, ui) })
                            SecondaryButton("Retry", onClick = { retryLocalNetworkError(actions, ui) })
                        }
                    } else {
                        OverlayButtons {
                            // Edit host is offered only when the tab is tied to a saved host id.
                            if (ui.hostId != null) {
                                SecondaryButton("Edit host", onClick = { editHost(actions, ui) })
                            }
                            SecondaryButton("Close", onClick = { closeFailure(actions, ui) })
                            // A NO_HOST failure gets no Retry button, so Close, plus Edit host
                            // when a host id exists, are the only ways out.
                            if (state.code != "NO_HOST") {
                                PrimaryButton(
                                    "Retry",
                                    onClick = { retryFailure(actions, ui) },
                                    icon = Icons.Rounded.Refresh,
                                )
                            }
                        }
                    }
                }

                closed -> {
                    Text(
                        "Session ended",
                        style = MaterialTheme.typography.titleMedium,
                        color = colors.ink,
                    )
                    // A null exit code leaves out the status line entirely, while 0 still shows as
                    // "Exit status 0".
                    state.exitCode?.let {
                        Text(
                            "Exit status $it",
                            style = MaterialTheme.typography.bodySmall,
                            color = colors.ink3,
                        )
                    }
                    Spacer(Modifier.height(16.dp))
                    // Reconnect here goes through reconnectEnded, which is separate from both the
                    // retry after a failure and Reconnect now during a reconnect.
                    OverlayButtons {
                        SecondaryButton("Close", onClick = { closeEnded(actions, ui) })
                        PrimaryButton(
                            "Reconnect",
                            onClick = { reconnectEnded(actions, ui) },
                            icon = Icons.Rounded.Refresh,
                        )
                    }
                }
            }
        }
    }
}

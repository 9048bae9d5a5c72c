/*
 * Builds the terminal's extra-keys bar as a Compose row: a horizontally scrolling run of key caps,
 * then a divider and two pinned icon actions. ExtraKeysRow routes each press by key kind. Ctrl and
 * Alt caps toggle the shared ModifierKeys state, and every other key is handed to onKey. KeyCap
 * handles its own pointer gestures: it fires on touch-down and can auto-repeat while held. IconCap
 * fires only on a completed release. Both get button semantics, hardware-key activation and a
 * focus ring from capAccessibility.
 */
package dev.keel.android.terminal

import android.view.KeyEvent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Code
import androidx.compose.material.icons.rounded.KeyboardHide
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.keel.android.ui.theme.Keel
import dev.keel.android.ui.theme.jetBrainsMono

/** The default extra-keys row: Esc, Tab, the sticky Ctrl and Alt, the arrows,
 *  Home/End, paging and a few symbols. Arrows and paging repeat while held. */
val DefaultExtraKeys: List<ExtraKey> = listOf(
    ExtraKey.Code("Esc", "Escape", KeyEvent.KEYCODE_ESCAPE),
    ExtraKey.Code("Tab", "Tab", KeyEvent.KEYCODE_TAB),
    ExtraKey.Ctrl,
    ExtraKey.Alt,
    ExtraKey.Code("←", "Left arrow", KeyEvent.KEYCODE_DPAD_LEFT, repeat = true),
    ExtraKey.Code("↓", "Down arrow", KeyEvent.KEYCODE_DPAD_DOWN, repeat = true),
    ExtraKey.Code("↑", "Up arrow", KeyEvent.KEYCODE_DPAD_UP, repeat = true),
    ExtraKey.Code("→", "Right arrow", KeyEvent.KEYCODE_DPAD_RIGHT, repeat = true),
    ExtraKey.Code("Home", "Home", KeyEvent.KEYCODE_MOVE_HOME),
    ExtraKey.Code("End", "End", KeyEvent.KEYCODE_MOVE_END),
    ExtraKey.Code("PgUp", "Page up", KeyEvent.KEYCODE_PAGE_UP, repeat = true),
    ExtraKey.Code("PgDn", "Page down", KeyEvent.KEYCODE_PAGE_DOWN, repeat = true),
    ExtraKey.Char("|", "Pipe", '|'.code),
    ExtraKey.Char("~", "Tilde", '~'.code),
    ExtraKey.Char("/", "Slash", '/'.code),
    ExtraKey.Char("-", "Dash", '-'.code),
)

/**
 * The extra-keys row: an opaque [Keel.colors.deck] band with the keys in one
 * scrolling run and the snippets and keyboard-hide actions pinned at the right
 * edge behind a hairline divider.
 *
 * @param mods live Ctrl/Alt state; tapping the Ctrl or Alt cap toggles it here.
 * @param onKey called for every other key.
 * @param keys the keys shown in the scrolling run.
 */
@Composable
fun ExtraKeysRow(
    mods: ModifierKeys,
    onKey: (ExtraKey) -> Unit,
    onSnippets: () -> Unit,
    onHideKeyboard: () -> Unit,
    modifier: Modifier = Modifier,
    keys: List<ExtraKey> = DefaultExtraKeys,
) {
    // Read once here so the row and the divider share one palette lookup.
    val colors = Keel.colors

    // Fixed 48dp height matches the caps' 48dp touch targets, so every cap spans the full band.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(48.dp)
            .background(colors.deck)
            .padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(
            // The key run takes the space left beside the pinned actions and
            // scrolls horizontally within it.
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight()
                .horizontalScroll(rememberScrollState()),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // Caps are laid out in list order, so reordering keys reorders the run.
            for (key in keys) {
                // Only the Ctrl and Alt caps get a Sticky value, read from mods. Every other key
                // gets null, which KeyCap treats as a plain cap with no state description or armed
                // styling. Only Code keys can repeat; Char keys and the modifiers never do.
                KeyCap(
                    label = key.label,
                    description = key.description,
                    sticky = mods.takeIf { key == ExtraKey.Ctrl }?.ctrl ?: mods.takeIf { key == ExtraKey.Alt }?.alt,
                    repeat = (key as? ExtraKey.Code)?.repeat == true,
                    onPress = {
                        when (key) {
                            // Modifier caps change the shared state instead of reaching onKey, so
                            // the consumer never sees a Ctrl or Alt press.
                            ExtraKey.Ctrl -> mods.tapCtrl()
                            ExtraKey.Alt -> mods.tapAlt()
                            else -> onKey(key)
                        }
                    },
                )
            }
        }
        // A hairline parts the pinned actions from the keys.
        Box(
            Modifier
                .padding(horizontal = 3.dp)
                .width(1.dp)
                .height(26.dp)
                .background(colors.rigging),
        )
        // These sit outside the scrolling Row, so they stay visible however far the keys are
        // scrolled.
        IconCap(Icons.Rounded.Code, "Snippets", onSnippets)
        IconCap(Icons.Rounded.KeyboardHide, "Hide keyboard", onHideKeyboard)
    }
}

/**
 * Accessibility for the row's bespoke (raw `pointerInput`) caps — button
 * semantics, Enter/Space activation — and a visible focus ring.
 */
@Composable
private fun Modifier.capAccessibility(
    description: String,
    onPress: () -> Unit,
    focused: Boolean,
    interactionSource: MutableInteractionSource,
): Modifier = semantics {
    // Supplies the spoken label, which is why the icon in IconCap passes a null
    // contentDescription.
    contentDescription = description
    role = Role.Button
    // Lets accessibility services activate the cap, since the raw pointerInput handlers expose no
    // click action. Returning true reports the action as handled.
    onClick { onPress(); true }
}.onKeyEvent { event ->
    when {
        // Fires on key-up, not key-down, so a held Enter or Space activates once instead of once
        // per auto-repeated down event. This handler precedes focusable in the chain, so it wraps
        // the focus target and receives key events while the cap has focus. Unmatched keys return
        // false and keep propagating.
        event.type == KeyEventType.KeyUp &&
            (event.key == Key.Enter || event.key == Key.DirectionCenter ||
                event.key == Key.NumPadEnter || event.key == Key.Spacebar) -> {
            onPress(); true
        }
        else -> false
    }
}.focusable(interactionSource = interactionSource)
    .border(
        width = if (focused) 2.dp else 0.dp,
        color = if (focused) Keel.colors.signal else Color.Transparent,
        shape = RoundedCornerShape(8.dp),
    )

/**
 * One key cap: `deck2` face with a rigging-soft edge. A sticky key shows its
 * state: locked fills with `signal` and `signalInk` ink, one-shot fills with
 * `signalSoft` and `signalText` ink, and either armed state gets a `signal` edge.
 * The label is set in mono, larger for single-glyph caps.
 */
@Composable
private fun KeyCap(
    label: String,
    description: String,
    sticky: Sticky?,
    repeat: Boolean,
    onPress: () -> Unit,
) {
    // Colours follow the sticky state: Locked gets signal on signalInk, Once gets signalSoft on
    // signalText, and Off or null (a non-sticky key) gets the plain deck2 face with ink.
    val colors = Keel.colors
    val haptics = LocalHapticFeedback.current
    // The pointerInput coroutine restarts only when repeat changes. Reading through this state
    // makes a long-running gesture loop call the latest onPress rather than the one captured when
    // the coroutine started.
    val currentPress by rememberUpdatedState(onPress)
    // Remembered so the focus state collected from it survives recomposition.
    val interactionSource = remember { MutableInteractionSource() }
    val focused by interactionSource.collectIsFocusedAsState()
    // Both Once and Locked count as armed and get the signal-coloured edge; Off and null keep the
    // soft rigging edge.
    val armed = sticky != null && sticky != Sticky.Off
    val face = when (sticky) {
        Sticky.Locked -> colors.signal
        Sticky.Once -> colors.signalSoft
        else -> colors.deck2
    }
    val ink = when (sticky) {
        Sticky.Locked -> colors.signalInk
        Sticky.Once -> colors.signalText
        else -> colors.ink
    }
    Box(
        modifier = Modifier
            .widthIn(min = 48.dp)
            .height(48.dp)
            .capAccessibility(
                description = description,
                onPress = currentPress,
                focused = focused,
                interactionSource = interactionSource,
            )
            .semantics {
                // Non-sticky keys get no state description, so screen readers announce only their
                // label.
                if (sticky != null) {
                    stateDescription = when (sticky) {
                        Sticky.Locked -> "Locked on"
                        Sticky.Once -> "On for the next key"
                        Sticky.Off -> "Off"
                    }
                }
            }
            .pointerInput(repeat) {
                // Each iteration handles one whole touch, from first down to release or
                // cancellation.
                awaitEachGesture {
                    // Accepts a down even if another handler already consumed it, so the cap still
                    // fires while inside the scrolling parent.
                    awaitFirstDown(requireUnconsumed = false)
                    // Haptic tick on every press.
                    haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                    // Fires on touch-down rather than release, so a key registers immediately.
                    currentPress()
                    if (!repeat) {
                        // Waits out the gesture so that one touch produces exactly one press.
                        waitForUpOrCancellation()
                    } else {
                        // Held down: repeat after 400 ms, then every 50 ms until released.
                        var up = false
                        // waitForUpOrCancellation returns null on cancellation, but up is set
                        // either way, so a cancelled touch also stops repeating. For a hold
                        // released at 520 ms, presses land at 0, 400, 450 and 500 ms: four in all.
                        // A release before 400 ms gives just the initial press.
                        withTimeoutOrNull(400L) {
                            waitForUpOrCancellation()
                            up = true
                        }
                        while (!up) {
                            currentPress()
                            withTimeoutOrNull(50L) {
                                waitForUpOrCancellation()
                                up = true
                            }
                        }
                    }
                }
            }
            .padding(vertical = 4.dp)
            .clip(RoundedCornerShape(6.dp))
            .background(face)
            .border(
                width = 1.dp,
                color = if (armed) colors.signal.copy(alpha = 0.7f) else colors.riggingSoft,
                shape = RoundedCornerShape(6.dp),
            )
            .padding(horizontal = 7.dp),
        contentAlignment = Alignment.Center,
    ) {
        // length counts UTF-16 chars, so one-glyph labels such as the arrows or "|" get 16sp, and
        // multi-letter labels like "Esc" or "PgDn" get 12sp.
        Text(
            text = label,
            color = ink,
            fontSize = if (label.length == 1) 16.sp else 12.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = jetBrainsMono,
            maxLines = 1,
        )
    }
}

/**
 * A quiet icon action: a 48dp touch target with no cap chrome that fires on
 * release.
 */
@Composable
private fun IconCap(icon: ImageVector, label: String, onClick: () -> Unit) {
    // Backs the focus ring only; IconCap has no armed or repeat state.
    val interactionSource = remember { MutableInteractionSource() }
    val focused by interactionSource.collectIsFocusedAsState()
    Box(
        modifier = Modifier
            .size(48.dp)
            .capAccessibility(
                description = label,
                onPress = onClick,
                focused = focused,
                interactionSource = interactionSource,
            )
            .clip(RoundedCornerShape(6.dp))
            .pointerInput(Unit) {
                awaitEachGesture {
                    // Uses the default requireUnconsumed, unlike KeyCap, so a down already
                    // consumed elsewhere does not start a press.
                    awaitFirstDown()
                    // A non-null result means the pointer lifted normally. A touch that is
                    // cancelled, for example by being consumed elsewhere, never triggers the
                    // action.
                    if (waitForUpOrCancellation() != null) onClick()
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        // contentDescription is null because capAccessibility already labels the box, and this
        // avoids announcing it twice.
        Icon(
            icon,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = Keel.colors.ink2,
        )
    }
}

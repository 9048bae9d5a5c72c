/*
 * The terminal screen's session tab strip (SessionTabs) and the status overlay's button row
 * (OverlayButtons).
 */
package dev.keel.android.terminal

import androidx.compose.ui.layout.positionInParent
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.PowerSettingsNew
import androidx.compose.material.icons.rounded.ViewList
import androidx.compose.material.icons.rounded.WrapText
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import dev.keel.android.sessions.SessionState
import dev.keel.android.ui.theme.Keel
import dev.keel.android.ui.theme.KeelColors
import dev.keel.android.ui.theme.parseHexColor

/*
 * Renders the terminal screen's horizontally scrolling strip of session tabs. Each tab can be
 * selected, closed, or long-pressed and dragged to a new position. During a drag the dragged tab
 * follows the finger through a graphics-layer translation, and the tabs it passes slide aside with
 * an animation. On release, the landing slot is handed to moveSession. Per-tab layout coordinates,
 * widths, the dragged id and the drag offset are shared between the layout callbacks, the gesture
 * handlers and the displacement math.
 */
// Tab strip of the terminal screen: a scrolling row of session tabs that can be
// reordered by dragging, highlights the active tab and offers close and move actions.
@Composable
internal fun SessionTabs(tabs: List<SessionTabUi>, activeId: String?, actions: TerminalActions) {
    val colors = Keel.colors
    val haptics = LocalHapticFeedback.current
    val density = LocalDensity.current
    // Matches the 2.dp spacedBy of the Row below, so a neighbour shifted by one tab width plus
    // this gap lands exactly in the next slot.
    val gapPx = with(density) { 2.dp.toPx() }
    // Plain HashMaps rather than state: writes from layout callbacks never trigger recomposition,
    // and the values are only read during composition and in onDragEnd.
    val positions  = remember  { HashMap<String, Float>() }
    val widths  = remember  { HashMap<String, Float>() }
    // A null dragId means no drag is in progress. dragDx is the horizontal pixel offset
    // accumulated since the drag started. Both are state, so every change recomposes the strip and
    // recomputes the displacements.
    val dragId  = remember  { mutableStateOf<String?>(null) }
    val dragDx  = remember  { mutableStateOf(0f) }
    val orderedIds = tabs.map { it.id }
    // The pointerInput block is keyed only on tab.id, so its handlers outlive recompositions.
    // Reading this holder in onDragEnd gives the current tab order rather than the one captured
    // when the gesture began.
    val orderedIdsState = rememberUpdatedState(orderedIds)
    // indexOf returns -1 when dragId is null, which the displacement check below treats as "no
    // drag".
    val fromIndex = orderedIds.indexOf(dragId.value)
    // Recomputed on each recomposition, which happens whenever dragDx changes during a drag.
    val targetIndex = sessionTabsLanding(positions, widths, dragDx, dragId.value, orderedIds)
    // For example, a dragged tab 120px wide with a 4px gap gives a 124px shift. With no drag the
    // width falls back to 0, so only the gap remains, but it is then unused.
    val neighborOffset = (widths[dragId.value] ?: 0f) + gapPx
    Row(
        modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.Top,
    ) {
        tabs.forEachIndexed { index, tab ->
            val active = tab.id == activeId
            val dragging = tab.id == dragId.value
            // Tabs between the dragged tab and its landing slot shift aside by one tab width.
            val displacement: Float = when {
                fromIndex < 0 || dragging -> 0f
                // From 1 to 3, tabs 2 and 3 move left; from 3 to 1, tabs 1 and 2 move right. The
                // dragged tab itself is never displaced here.
                fromIndex < targetIndex && index in (fromIndex + 1)..targetIndex -> -neighborOffset
                targetIndex < fromIndex && index in targetIndex..<fromIndex -> neighborOffset
                else -> 0f
            }
            // Animating the target makes neighbours slide rather than jump. When the drag ends and
            // displacement returns to 0, they glide back while the reordered list recomposes.
            val displaced by animateFloatAsState(targetValue = displacement, label = "tab-slide")
            // Built for every tab, but the semantics block below only exposes each action when
            // index - 1 or index + 1 is a valid position.
            val moveLeft = CustomAccessibilityAction("Move left") { actions.moveSession(tab.id, index - 1); true }
            val moveRight = CustomAccessibilityAction("Move right") { actions.moveSession(tab.id, index + 1); true }
            // The tab's menu (TabMenu), opened by a long press that drags nowhere.
            val menuOpen = remember(tab.id) { mutableStateOf(false) }
            // The dragged tab's cached position and width are frozen while it moves, so the
            // landing calculation keeps measuring from its original slot.
            val onTabPositioned =  { position: LayoutCoordinates ->
                if (dragId.value != tab.id) {
                    positions[tab.id] = position.positionInParent().x
                    widths[tab.id] = position.size.width.toFloat()
                }
            }
            val surfaceColor = if (active || dragging) colors.deck else Color.Transparent
            // An accent that does not parse gives a transparent spine instead of failing.
            val spineColor = parseHexColor(tab.accent) ?: Color.Transparent
            // zIndex raises the dragged tab above its neighbours. graphicsLayer moves it only when
            // drawn, so the Row's layout does not reflow mid-drag.
            val dragModifier = Modifier
                .onGloballyPositioned(onTabPositioned)
                .zIndex(if (dragging) 1f else 0f)
                .graphicsLayer {
                    // The dragged tab follows the raw offset so it tracks the finger without lag;
                    // the others use the animated value.
                    translationX = if (dragging) dragDx.value else displaced
                    shadowElevation = if (dragging) 8f else 0f
                }
                .pointerInput(tab.id) {
                    // Requiring a long press leaves short swipes to the row's horizontal scroll.
                    // On release the current order and the same landing calculation decide the
                    // slot, and moveSession is called only when the index actually changes. Both
                    // end and cancel reset dragId and dragDx.
                    detectDragGesturesAfterLongPress(
                        onDragStart = {
                            haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                            dragId.value = tab.id
                            dragDx.value = 0f
                        },
                        onDrag = { change, dragAmount ->
                            change.consume()
                            dragDx.value += dragAmount.x
                        },
                        onDragEnd = {
                            val ids = orderedIdsState.value
                            val landing = sessionTabsLanding(positions, widths, dragDx, dragId.value, ids)
                            if (landing != ids.indexOf(tab.id)) actions.moveSession(tab.id, landing)
                            dragId.value = null
                            dragDx.value = 0f
                        },
                        onDragCancel = {
                            // A long press that moved nowhere ends here (the tab's tap takes the up).
                            if (dragId.value == tab.id && dragDx.value == 0f) menuOpen.value = true
                            dragId.value = null
                            dragDx.value = 0f
                        },
                    )
                }
                .width(IntrinsicSize.Max)
                .widthIn(min = 88.dp)
                .clip(RoundedCornerShape(topStart = 6.dp, topEnd = 6.dp))
                .background(surfaceColor)
                .clickable(
                    role = Role.Tab,
                    onClickLabel = "Switch to ${tab.title}",
                    onClick =  { actions.selectSession(tab.id) },
                )
                .semantics {
                    // Move actions are omitted at the ends, so the first tab cannot move left and
                    // the last cannot move right.
                    selected = active
                    contentDescription = tab.title
                    customActions = listOfNotNull(
                        moveLeft.takeIf { index > 0 },
                        moveRight.takeIf { index < tabs.lastIndex },
                    )
                }
            // Stacks the tab's content row above a 2dp underline, all under the drag, click and
            // semantics modifiers.
            Column(modifier = dragModifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Row(modifier = Modifier.heightIn(min = 48.dp).padding(start = 10.dp, end = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                    Box(modifier = Modifier.size(width = 3.dp, height = 16.dp).clip(RoundedCornerShape(2.dp)).background(spineColor))
                    Spacer(Modifier.width(6.dp))
                    SessionStateMark(tab.state, 6.dp)
                    Spacer(Modifier.width(6.dp))
                    // Titles are capped at 140dp and ellipsized, while the minimum tab width of
                    // 88dp keeps short titles from making tiny targets.
                    Text(tab.title, maxLines = 1, overflow = TextOverflow.Ellipsis, color = if (active) colors.ink else colors.ink2, style = MaterialTheme.typography.labelLarge, modifier = Modifier.widthIn(max = 140.dp))
                    // A separate 48dp clickable box gives the close icon a full-size touch target,
                    // so tapping it closes the session instead of selecting it.
                    Box(modifier = Modifier.size(48.dp).clip(RoundedCornerShape(6.dp)).clickable(role = Role.Button, onClickLabel = "Close ${tab.title}", onClick =  { actions.closeSession(tab.id) }).semantics { contentDescription = "Close ${tab.title}" }, contentAlignment = Alignment.Center) {
                        Icon(Icons.Rounded.Close, null, Modifier.size(16.dp), tint = colors.ink3)
                    }
                }
                // The signal-coloured underline marks the active tab; inactive tabs keep a
                // transparent bar of the same height so all tabs stay aligned.
                Box(modifier = Modifier.fillMaxWidth().height(2.dp).background(if (active) colors.signal else Color.Transparent))
                if (menuOpen.value) TabMenu(tab, actions, menuOpen) { menuOpen.value = false }
            }
        }
    }
}

/*
 * The status overlay's button row (the overlay itself is StatusOverlay in TerminalScreen.kt).
 */
/**
 * The overlay's button row, wrapping onto further lines instead of squeezing the buttons.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun OverlayButtons(content: @Composable () -> Unit) {
    // Buttons are centred with 8dp gaps both across and between lines, so a row too narrow for all
    // of them wraps.
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) { content() }
}

/*
 * Shared screen chrome built on Material 3: a themed top bar, a tooltip icon button, a modal
 * dialog, an editor header, a discard guard, a spacer and a key/value row. EditorHeader builds on
 * KeelTopBar and passes it the callback from rememberDiscardGuard as its navigation action. The
 * guard keeps one remembered `confirming` flag that its close callback, its BackHandler and
 * LeaveGuard all set to true. While that flag is true, the guard composes a KeelDialog, and either
 * of the dialog's buttons clears it. Colors come from Keel.colors and type styles from
 * MaterialTheme.
 */
package dev.keel.android.ui.components

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipAnchorPosition
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.TopAppBarScrollBehavior
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import dev.keel.android.ui.LeaveGuard
import dev.keel.android.ui.theme.Keel

/** Default body text of the discard prompt. */
const val DISCARD_MESSAGE = "Your edits have not been saved."

/**
 * The screen chrome: a [TopAppBar] on the hull tone carrying the title (and
 * an optional quiet [subtitle]), a navigation button shown when [onBack] is
 * non-null, the caller's [actions] (defaults to none), and a rigging-soft
 * rule below it. The whole block is announced with [title] as its pane title.
 *
 * [windowInsets] defaults to [TopAppBarDefaults.windowInsets].
 */
@Composable
fun KeelTopBar(
    title: String,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    onBack: (() -> Unit)? = null,
    backIcon: ImageVector = Icons.AutoMirrored.Rounded.ArrowBack,
    backContentDescription: String = "Back",
    actions: @Composable RowScope.() -> Unit = {},
    scrollBehavior: TopAppBarScrollBehavior? = null,
    windowInsets: WindowInsets = TopAppBarDefaults.windowInsets,
    subtitleColor: Color? = null,
) {
    // The caller's modifier is chained before the pane-title semantics. Because the semantics sit
    // on the outer Column, the bar and its divider are announced as one pane.
    Column(modifier = modifier.semantics { paneTitle = title }) {
        // Both the normal and the scrolled container colors are hull, so a scrollBehavior that
        // reports content scrolling under the bar never changes the bar's tone.
        TopAppBar(
            title = {
                Column {
                    // Title and subtitle are each held to one ellipsized line, so a long title
                    // cannot wrap and grow the title column.
                    Text(
                        title,
                        // The bar's title is the screen's heading.
                        modifier = Modifier.semantics { heading() },
                        style = MaterialTheme.typography.titleLarge,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                    // The subtitle Text is only composed when a subtitle is passed; with null the
                    // column holds the title alone.
                    if (subtitle != null) {
                        Text(
                            subtitle,
                            // Defaults to ink3; [subtitleColor] overrides it.
                            color = subtitleColor ?: Keel.colors.ink3,
                            style = MaterialTheme.typography.bodySmall,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                    }
                }
            },
            navigationIcon = {
                if (onBack != null) {
                    // Icon buttons get an explicit 48dp container.
                    IconButton(onBack, Modifier.size(48.dp)) {
                        // The button is announced as "Back" by default and as "Close" when
                        // EditorHeader supplies it.
                        Icon(backIcon, backContentDescription)
                    }
                }
            },
            actions = actions,
            windowInsets = windowInsets,
            colors = TopAppBarDefaults.topAppBarColors(
                containerColor = Keel.colors.hull,
                scrolledContainerColor = Keel.colors.hull,
                navigationIconContentColor = Keel.colors.ink2,
                titleContentColor = Keel.colors.ink,
                actionIconContentColor = Keel.colors.ink2,
            ),
            scrollBehavior = scrollBehavior,
        )
        // The rigging rule marks the bar/content boundary.
        HorizontalDivider(color = Keel.colors.riggingSoft)
    }
}

/**
 * An [IconButton] whose [contentDescription] serves as both the icon's content
 * description and a plain tooltip shown above the anchor
 * ([TooltipAnchorPosition.Above]). [bg] fills the button's container and
 * [size] (dp) replaces its 48dp size.
 */
@Composable
fun KeelIconButton(
    icon: ImageVector,
    contentDescription: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    tint: Color? = null,
    bg: Color? = null,
    size: Int? = null,
) {
    // The caller's modifier goes to the TooltipBox wrapper, not to the button, and the button
    // keeps its own 48dp size unless [size] is given. Each call remembers its own tooltip state, so one button's
    // tooltip shows independently of the others.
    TooltipBox(
        positionProvider =
            TooltipDefaults.rememberTooltipPositionProvider(
                TooltipAnchorPosition.Above,
            ),
        tooltip = {
            PlainTooltip(
                containerColor = Keel.colors.deck3,
                contentColor = Keel.colors.ink,
            ) { Text(contentDescription) }
        },
        state = rememberTooltipState(),
        modifier = modifier,
    ) {
        // The same enabled flag drives both the click gating here and the default tint below.
        IconButton(
            onClick,
            Modifier.size((size ?: 48).dp),
            enabled = enabled,
            colors = if (bg != null) IconButtonDefaults.iconButtonColors(containerColor = bg) else IconButtonDefaults.iconButtonColors(),
        ) {
            // A caller-supplied tint wins in both states, so a disabled button given an explicit
            // tint keeps that color.
            Icon(
                icon,
                contentDescription = contentDescription,
                // Without a [tint], ink2 when enabled and ink3 when disabled.
                tint = tint ?: if (enabled) Keel.colors.ink2 else Keel.colors.ink3,
            )
        }
    }
}

/**
 * The shared modal dialog: a deck-toned [AlertDialog] whose title is marked
 * as a heading, with an optional [icon] tinted coral when [destructive].
 * The action row holds the [QuietButton] dismiss (when [dismissLabel] is
 * non-null), the optional [extraAction], and the confirm button — a
 * [SecondaryButton] when [destructive], otherwise a [PrimaryButton];
 * [confirmEnabled] gates the confirm alone.
 *
 * [content] sits in a column with 10.dp spacing that scrolls when
 * [scrollable]. [expanded] lets the dialog take the window's width.
 */
@Composable
fun KeelDialog(
    title: String,
    onDismiss: () -> Unit,
    confirmLabel: String,
    onConfirm: () -> Unit,
    modifier: Modifier = Modifier,
    confirmEnabled: Boolean = true,
    dismissLabel: String? = "Cancel",
    destructive: Boolean = false,
    icon: ImageVector? = null,
    extraAction: (@Composable () -> Unit)? = null,
    scrollable: Boolean = true,
    properties: DialogProperties =
        DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = true,
            usePlatformDefaultWidth = true,
        ),
    /**
     * Keeps the dialog open on a tap outside it, while honoring the
     * back-press and width settings of [properties].
     */
    keepOnOutsideTap: Boolean = false,
    expanded: Boolean = false,
    content: @Composable () -> Unit,
) {
    // Only back-press dismissal and platform width are copied from properties; outside-tap
    // dismissal is forced off. Example: properties with dismissOnBackPress = false plus
    // keepOnOutsideTap = true gives a dialog that neither back nor an outside tap will close.
    val dialogProperties =
        if (keepOnOutsideTap || expanded) {
            DialogProperties(
                dismissOnBackPress = properties.dismissOnBackPress,
                dismissOnClickOutside = properties.dismissOnClickOutside && !keepOnOutsideTap,
                usePlatformDefaultWidth = properties.usePlatformDefaultWidth && !expanded,
            )
        } else {
            // Without the flag the caller's properties pass through as given; the defaults let
            // both back press and an outside tap reach onDismiss.
            properties
        }
    // A null icon yields a null slot, so AlertDialog lays out no icon area at all. The glyph has
    // no content description because the heading title already names the dialog.
    val iconSlot: (@Composable () -> Unit)? =
        icon?.let { glyph ->
            {
                Icon(
                    glyph,
                    contentDescription = null,
                    tint = if (destructive) Keel.colors.coral else Keel.colors.ink2,
                )
            }
        }
    // dismissButton is null and every button lives in the confirm slot's FlowRow, so the order is
    // fixed: dismiss, then extra, then confirm, right-aligned with 8dp gaps. Back press and
    // outside tap call the same onDismiss as the quiet button, subject to dialogProperties.
    AlertDialog(
        onDismissRequest = onDismiss,
        // FlowRow lets the actions wrap instead of clipping when they don't fit.
        confirmButton = {
            FlowRow(
                horizontalArrangement =
                    Arrangement.spacedBy(8.dp, Alignment.End),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                itemVerticalAlignment = Alignment.CenterVertically,
            ) {
                // With a null dismissLabel no cancel button is drawn, but back press and outside
                // tap can still call onDismiss if dialogProperties allow it.
                if (dismissLabel != null) QuietButton(dismissLabel, onDismiss)
                // extraAction is composed between dismiss and confirm and receives no enabled
                // state from this dialog.
                extraAction?.invoke()
                // A destructive confirm drops the primary style and uses the secondary button in
                // its destructive variant, matching the coral icon tint.
                if (destructive) {
                    SecondaryButton(
                        confirmLabel,
                        onConfirm,
                        enabled = confirmEnabled,
                        destructive = true,
                    )
                } else {
                    // confirmEnabled reaches only this button; dismiss and extraAction stay
                    // usable.
                    PrimaryButton(confirmLabel, onConfirm, enabled = confirmEnabled)
                }
            }
        },
        modifier = if (expanded) modifier.padding(horizontal = 16.dp) else modifier,
        dismissButton = null,
        icon = iconSlot,
        title = { Text(title, Modifier.semantics { heading() }, style = MaterialTheme.typography.titleLarge) },
        text = {
            Column(
                modifier = if (scrollable) Modifier.scrolls() else Modifier,
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) { content() }
        },
        shape = MaterialTheme.shapes.medium,
        containerColor = Keel.colors.deck,
        titleContentColor = Keel.colors.ink,
        textContentColor = Keel.colors.ink2,
        properties = dialogProperties,
    )
}

/**
 * A full-screen editor's top bar: a close button routed through
 * [rememberDiscardGuard] and a primary [saveLabel] button. When [conflicted], the
 * [conflictReason] shows under the title in coral.
 */
@Composable
fun EditorHeader(
    title: String,
    onClose: () -> Unit,
    saveLabel: String,
    onSave: () -> Unit,
    saveEnabled: Boolean = true,
    windowInsets: WindowInsets? = null,
    /**
     * Unsaved-edits flag: when true, closing asks before discarding
     * instead of calling [onClose] straight away.
     */
    dirty: Boolean = false,
    /** Body text of the discard prompt; see [rememberDiscardGuard]. */
    discardMessage: String = DISCARD_MESSAGE,
    conflicted: Boolean = false,
    conflictReason: String? = null,
) {
    // dirty and onClose are re-read on each recomposition, while the callback returned from the
    // guard stays the same instance.
    val discardGuard = rememberDiscardGuard(dirty, discardMessage, onClose)
    // onBack is always non-null here, so the close button is always shown, and it always goes
    // through the guard rather than onClose.
    KeelTopBar(
        title = title,
        subtitle = if (conflicted) conflictReason else null,
        subtitleColor = Keel.colors.coral,
        onBack = discardGuard, // the editor's "back" is cancel, not history
        backIcon = Icons.Rounded.Close,
        backContentDescription = "Close",
        actions = {
            PrimaryButton(
                saveLabel,
                onSave,
                Modifier.padding(end = 8.dp),
                enabled = saveEnabled,
            )
        },
        windowInsets = windowInsets ?: TopAppBarDefaults.windowInsets,
    )
}

/**
 * Guards closing a surface with unsaved edits. Returns the callback the
 * caller's close button should use: it closes directly when [dirty] is
 * false and otherwise raises a discard prompt. [LeaveGuard] raises the same
 * prompt. Hardware back is handled while [dirty] or when [onBack] is set;
 * a set [onBack] is called instead of the close action. With [onCommit] the
 * prompt also offers to save, which runs [onCommit] instead of discarding.
 */
@Composable
fun rememberDiscardGuard(
    dirty: Boolean,
    message: String = DISCARD_MESSAGE,
    onClose: () -> Unit,
    onBack: (() -> Unit)? = null,
    onCommit: (() -> Unit)? = null,
): () -> Unit {
        // The flag uses remember, not rememberSaveable, so an open prompt is lost if this
        // composition is recreated.
        val confirming = remember { mutableStateOf(false) }
        // The prompt exists only while the flag is true. "Keep editing", back press and an outside
        // tap all clear the flag through onDismiss.
        if (confirming.value) {
            // Confirm clears the flag before calling onClose, so if the surface stays on screen
            // the prompt does not reappear.
            KeelDialog(
                title = "Discard changes?",
                onDismiss = { confirming.value = false },
                confirmLabel = "Discard changes",
                onConfirm = {
                    confirming.value = false
                    onClose()
                },
                dismissLabel = "Keep editing",
                destructive = true,
                extraAction = onCommit?.let { commit ->
                    {
                        PrimaryButton("Save", {
                            confirming.value = false
                            commit()
                        })
                    }
                },
            ) {
                // message comes from the caller and defaults to DISCARD_MESSAGE.
                Text(message, style = MaterialTheme.typography.bodyMedium)
            }
        }
        // rememberUpdatedState lets the callbacks built once below read the
        // current dirty/onClose/onBack values.
        val dirtyNow = rememberUpdatedState(dirty)
        // Without these holders, the key-less remember below would keep calling the first onClose
        // it captured.
        val closeNow = rememberUpdatedState(onClose)
        val onBackNow = rememberUpdatedState(onBack)
        // Prompts when dirty, otherwise closes directly.
        val closeAction: () -> Unit = remember {
            {
                // Example: with dirty = true the first tap only sets the flag and the dialog
                // appears, and nothing closes until "Discard changes". With dirty = false, onClose
                // runs at once.
                if (dirtyNow.value) confirming.value = true else closeNow.value()
            }
        }
        // Back is intercepted while dirty or when the caller overrides it.
        val backOverridden = dirty || onBack != null
        // With dirty = false and onBack = null the handler is disabled, so a back press goes to
        // whatever handler sits beneath it.
        BackHandler(enabled = backOverridden) {
            // The onBack value is read at press time through the updated state, not captured when
            // the handler was created.
            val back = onBackNow.value
            // A set onBack replaces the close action even while dirty, so in that case back raises
            // no prompt from this guard.
            if (back != null) back() else closeAction()
        }
        // LeaveGuard receives the current dirty flag and a callback that raises the same prompt as
        // the close button.
        LeaveGuard(dirty) { confirming.value = true }
        // The returned lambda is the remembered one, so callers get the same instance on every
        // recomposition.
        return closeAction
}

/** Vertical space of [h] dp. */
@Composable
fun VSpace(h: Int) = Spacer(Modifier.height(h.dp))

/**
 * A `key · value` line with a fixed key gutter; the value is monospace
 * unless `mono = false`.
 */
@Composable
fun KeyValueLine(
    key: String,
    value: String,
    mono: Boolean = true,
) {
    // The row spans the full width, and its 2dp vertical padding spaces out stacked lines.
    Row(Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
        // The fixed 96dp key width lines values up across stacked rows; a longer key wraps inside
        // that width because no maxLines is set.
        Text(
            key,
            Modifier.width(96.dp),
            color = Keel.colors.ink3,
            style = MaterialTheme.typography.bodySmall,
        )
        // In both branches the value takes the remaining width through weight(1f).
        if (mono) {
            MonoText(value, Modifier.weight(1f), color = Keel.colors.ink)
        } else {
            // The plain branch uses the same bodySmall style as the key, differing from it only in
            // color.
            Text(value, Modifier.weight(1f), color = Keel.colors.ink, style = MaterialTheme.typography.bodySmall)
        }
    }
}

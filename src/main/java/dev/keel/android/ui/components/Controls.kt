/*
 * The shared controls the screens build their forms and lists from: text fields, drop-downs,
 * segmented choices, switch and list rows, buttons, banners, empty states, chips and small
 * modifiers for scrolling and mouse buttons. Each is plain Material 3 coloured from Keel.colors.
 */
package dev.keel.android.ui.components

import android.view.KeyEvent as AndroidKeyEvent
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.rounded.Tune
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.isTertiaryPressed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import dev.keel.android.ui.theme.Keel
import dev.keel.android.ui.theme.monoMedium
import dev.keel.android.ui.theme.monoSmall
import kotlinx.coroutines.launch

/** The save attempt a form is answering; the first field showing an error takes focus. */
internal val LocalErrorFocus = compositionLocalOf<ErrorFocus?> { null }

/**
 * Wraps a form so that after each failed save ([saveAttempts] goes up) the first
 * [KeelTextField] that shows an error takes the focus.
 */
@Composable
fun ProvideErrorFocus(saveAttempts: Int, content: @Composable () -> Unit) {
    // A new ErrorFocus per attempt: its claimed flag lets exactly one field take focus.
    val focus = remember(saveAttempts) { ErrorFocus(saveAttempts) }
    CompositionLocalProvider(LocalErrorFocus provides focus, content = content)
}

/**
 * The app's outlined text field: [label] above, [placeholder] inside, and below it the
 * [error] (which also marks the field) or else the [supporting] text. [isPassword] hides the
 * text, [monospace] sets it in the monospace face, [onImeAction] answers the keyboard's action key.
 */
@Composable
fun KeelTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String? = null,
    modifier: Modifier = Modifier,
    placeholder: String? = null,
    supporting: String? = null,
    error: String? = null,
    isPassword: Boolean = false,
    monospace: Boolean = false,
    singleLine: Boolean = true,
    minLines: Int = 1,
    keyboardType: KeyboardType = KeyboardType.Text,
    imeAction: ImeAction = ImeAction.Default,
    onImeAction: (() -> Unit)? = null,
    required: Boolean = false,
    enabled: Boolean = true,
    leadingIcon: ImageVector? = null,
    /** Keeps the keyboard from learning or correcting what is typed (addresses, secrets). */
    privacy: Boolean = false,
) {
    // After a failed save the first field with an error claims the attempt and takes focus.
    val focus = LocalErrorFocus.current
    val requester = remember { FocusRequester() }
    val claims = remember(focus, error != null) {
        if (error != null && focus != null && focus.attempt > 0 && !focus.claimed) {
            focus.claimed = true
            true
        } else {
            false
        }
    }
    if (claims) LaunchedEffect(focus) { requester.requestFocus() }
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.fillMaxWidth().focusRequester(requester),
        enabled = enabled,
        textStyle = if (monospace) monoMedium.copy(color = Keel.colors.ink) else MaterialTheme.typography.bodyLarge,
        label = label?.let { { Text(if (required) "$it *" else it) } },
        placeholder = placeholder?.let { { Text(it, color = Keel.colors.ink3) } },
        leadingIcon = leadingIcon?.let { { Icon(it, contentDescription = null) } },
        supportingText = (error ?: supporting)?.let { { Text(it) } },
        isError = error != null,
        visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(
            autoCorrectEnabled = if (isPassword || privacy || monospace) false else null,
            keyboardType = if (isPassword && keyboardType == KeyboardType.Text) KeyboardType.Password else keyboardType,
            imeAction = imeAction,
        ),
        keyboardActions = if (onImeAction != null) KeyboardActions(onAny = { onImeAction() }) else KeyboardActions.Default,
        singleLine = singleLine,
        minLines = if (singleLine) 1 else minLines,
        shape = MaterialTheme.shapes.small,
    )
}

/**
 * A small borderless field for search bars: [placeholder] inside and an optional
 * [trailing] slot (a clear button).
 */
@Composable
fun SimpleField(
    value: String,
    onChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String? = null,
    trailing: (@Composable () -> Unit)? = null,
) {
    TextField(
        value = value,
        onValueChange = onChange,
        modifier = modifier,
        placeholder = placeholder?.let { { Text(it, color = Keel.colors.ink3) } },
        trailingIcon = trailing,
        singleLine = true,
        colors = TextFieldDefaults.colors(
            focusedContainerColor = Color.Transparent,
            unfocusedContainerColor = Color.Transparent,
            focusedIndicatorColor = Color.Transparent,
            unfocusedIndicatorColor = Color.Transparent,
        ),
    )
}

/**
 * A read-only field that opens a menu of [options]; [labelOf] names each one and the
 * [selected] one shows in the field ([placeholder] while nothing is selected); the
 * [helper] text (or the [error]) shows under it.
 */
@Composable
fun <T> KeelDropdown(
    label: String,
    options: List<T>,
    selected: T?,
    labelOf: (T) -> String,
    onSelect: (T) -> Unit,
    modifier: Modifier = Modifier,
    helper: String? = null,
    placeholder: String? = null,
    error: String? = null,
    contentDescription: String? = null,
) {
    var open by remember { mutableStateOf(false) }
    // A null selection with a nullable T is an option like any other ("None"). Any other
    // selection shows its label, listed or not; only a null that is not among the options falls
    // back to the placeholder.
    val shown = if (selected != null || options.any { it == selected }) {
        @Suppress("UNCHECKED_CAST")
        labelOf(selected as T)
    } else {
        ""
    }
    ExposedDropdownMenuBox(expanded = open, onExpandedChange = { open = it }, modifier = modifier) {
        OutlinedTextField(
            value = shown,
            onValueChange = {},
            readOnly = true,
            modifier = Modifier
                .fillMaxWidth()
                .menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable)
                .then(if (contentDescription != null) Modifier.semantics { this.contentDescription = contentDescription } else Modifier),
            label = { Text(label) },
            placeholder = placeholder?.let { { Text(it, color = Keel.colors.ink3) } },
            trailingIcon = ComposableSingletonsControls.dropDownIcon,
            supportingText = (error ?: helper)?.let { { Text(it) } },
            isError = error != null,
            singleLine = true,
            shape = MaterialTheme.shapes.small,
        )
        ExposedDropdownMenu(
            expanded = open,
            onDismissRequest = { open = false },
            containerColor = Keel.colors.deck2,
        ) {
            options.forEach { option ->
                DropdownMenuItem(
                    text = { Text(labelOf(option)) },
                    onClick = {
                        open = false
                        onSelect(option)
                    },
                )
            }
        }
    }
}

/** A row of mutually exclusive [options]; [label] names each, [onSelected] gets the tapped one. */
@Composable
fun <T> Segmented(
    options: List<T>,
    selected: T,
    label: (T) -> String,
    modifier: Modifier = Modifier,
    onSelected: (T) -> Unit,
) {
    SingleChoiceSegmentedButtonRow(modifier.fillMaxWidth()) {
        options.forEachIndexed { index, option ->
            SegmentedButton(
                selected = option == selected,
                onClick = { onSelected(option) },
                shape = SegmentedButtonDefaults.itemShape(index, options.size),
            ) { Text(label(option), maxLines = 1, overflow = TextOverflow.Ellipsis) }
        }
    }
}

/** A titled block of a form: [title] as a heading, an optional [description], then [content]. */
@Composable
fun FormSection(
    title: String,
    description: String? = null,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(
        modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(
            title,
            Modifier.semantics { heading() },
            color = Keel.colors.ink,
            style = MaterialTheme.typography.titleMedium,
        )
        description?.let {
            Text(it, color = Keel.colors.ink3, style = MaterialTheme.typography.bodySmall)
        }
        content()
    }
}

/** A list section's small heading. */
@Composable
fun SectionHeader(text: String, modifier: Modifier = Modifier) {
    Text(
        text,
        modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, top = 20.dp, bottom = 6.dp).semantics { heading() },
        color = Keel.colors.signalText,
        style = MaterialTheme.typography.labelLarge,
    )
}

/** A labelled switch spanning the row; the whole row toggles [checked]. */
@Composable
fun SwitchRow(
    label: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    description: String? = null,
    showDivider: Boolean = false,
    enabled: Boolean = true,
    /** Less vertical padding, for rows packed inside a form section. */
    compact: Boolean = true,
) {
    Column(modifier.fillMaxWidth()) {
        Row(
            Modifier
                .fillMaxWidth()
                .toggleable(value = checked, enabled = enabled, role = Role.Switch, onValueChange = onCheckedChange)
                .padding(horizontal = 16.dp, vertical = if (compact) 8.dp else 14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Column(Modifier.weight(1f)) {
                Text(label, color = Keel.colors.ink, style = MaterialTheme.typography.bodyLarge)
                description?.let { Text(it, color = Keel.colors.ink3, style = MaterialTheme.typography.bodySmall) }
            }
            // The row carries the click; the switch only mirrors it.
            Switch(checked = checked, onCheckedChange = null, enabled = enabled)
        }
        if (showDivider) HorizontalDivider(Modifier.padding(start = 16.dp), color = Keel.colors.riggingSoft)
    }
}

/**
 * The list row: [leading] slot, [title] with a [subtitle] under it ([monoSubtitle] sets the
 * subtitle monospace), then the [trailing] slot. [onClick]/[onLongClick] make it a button whose
 * tap [onClickLabel] names; [selected] tints it; [action] shows in words what a tap does;
 * [actionLabel] with [onAction] adds a text button; [onSettings] a settings button.
 */
@Composable
fun KeelRow(
    title: String,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    monoSubtitle: Boolean = false,
    monoTitle: Boolean = false,
    titleMaxLines: Int = 1,
    subtitleMaxLines: Int = 2,
    leading: (@Composable () -> Unit)? = null,
    trailing: (@Composable RowScope.() -> Unit)? = null,
    secondaryActionsContent: (@Composable RowScope.() -> Unit)? = null,
    tags: (@Composable () -> Unit)? = null,
    footer: (@Composable () -> Unit)? = null,
    onClick: (() -> Unit)? = null,
    onLongClick: (() -> Unit)? = null,
    onClickLabel: String? = null,
    onLongClickLabel: String? = null,
    onSecondaryClick: (() -> Unit)? = null,
    selected: Boolean = false,
    /** Selection mode: a tap toggles the row, so it is announced as selectable. */
    selecting: Boolean = false,
    accent: Color? = null,
    statusDot: Color? = null,
    action: String? = null,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
    onSettings: (() -> Unit)? = null,
    settingsContentDescription: String? = null,
    showChevron: Boolean = false,
    showDivider: Boolean = true,
    minHeight: Dp = 56.dp,
) {
    val colors = Keel.colors
    Column(modifier.fillMaxWidth()) {
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = minHeight)
                .background(if (selected) colors.signalSoft else Color.Transparent)
                .then(
                    if (onClick != null || onLongClick != null) {
                        Modifier.combinedClickable(
                            onClickLabel = onClickLabel ?: action,
                            onLongClickLabel = onLongClickLabel,
                            onLongClick = onLongClick,
                            onClick = onClick ?: {},
                        )
                    } else {
                        Modifier
                    },
                )
                .then(if (onSecondaryClick != null) Modifier.onSecondaryClick(onClick = { _: Offset -> onSecondaryClick() }) else Modifier)
                .then(if (selecting) Modifier.semantics { this.selected = selected } else Modifier)
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            accent?.let { Box(Modifier.width(3.dp).height(32.dp).background(it, CircleShape)) }
            leading?.invoke()
            Column(Modifier.weight(1f)) {
                Text(
                    title,
                    color = colors.ink,
                    style = if (monoTitle) monoMedium else MaterialTheme.typography.bodyLarge,
                    maxLines = titleMaxLines,
                    overflow = TextOverflow.Ellipsis,
                )
                subtitle?.let {
                    Text(
                        it,
                        color = colors.ink3,
                        style = if (monoSubtitle) monoSmall else MaterialTheme.typography.bodySmall,
                        maxLines = subtitleMaxLines,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                tags?.invoke()
                footer?.invoke()
            }
            statusDot?.let { StatusDot(it) }
            if (action != null && onAction == null) {
                Text(action, color = colors.signalText, style = MaterialTheme.typography.labelLarge)
            }
            secondaryActionsContent?.invoke(this)
            trailing?.invoke(this)
            if (onAction != null) KeelTextButton(actionLabel ?: "", onAction)
            if (onSettings != null) {
                KeelIconButton(Icons.Rounded.Tune, settingsContentDescription ?: "Settings", onSettings)
            }
            if (showChevron) {
                Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, contentDescription = null, tint = colors.ink3)
            }
        }
        if (showDivider) HorizontalDivider(Modifier.padding(start = 16.dp), color = colors.riggingSoft)
    }
}

/**
 * A settings entry that opens another screen: [icon], [title], a [summary] under it,
 * an optional short [trailing] value and a chevron.
 */
@Composable
fun NavRow(
    title: String,
    summary: String? = null,
    icon: ImageVector? = null,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    trailing: String? = null,
    divider: Boolean = true,
    chevron: Boolean = true,
) {
    KeelRow(
        title = title,
        modifier = modifier,
        subtitle = summary,
        leading = icon?.let { { Icon(it, contentDescription = null, tint = Keel.colors.ink2) } },
        trailing = trailing?.let { { Text(it, color = Keel.colors.ink3, style = MaterialTheme.typography.bodyMedium) } },
        onClick = onClick,
        showChevron = chevron,
        showDivider = divider,
    )
}

/** A compact record row: [leading], [title], [subtitle] and a [trailing] slot (a status, actions). */
@Composable
fun ListRow(
    title: String,
    subtitle: String? = null,
    modifier: Modifier = Modifier,
    leading: (@Composable () -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
    onClick: (() -> Unit)? = null,
) {
    KeelRow(
        title = title,
        modifier = modifier,
        subtitle = subtitle,
        leading = leading,
        trailing = trailing?.let { slot -> { slot() } },
        onClick = onClick,
    )
}

/** A notice across the content, coloured by [tone], with an optional [icon] and [trailing] slot (an action, a spinner). */
@Composable
fun Banner(
    text: String,
    modifier: Modifier = Modifier,
    tone: BannerTone = BannerTone.Info,
    icon: ImageVector? = null,
    trailing: (@Composable () -> Unit)? = null,
) {
    val colors = Keel.colors
    val (container, ink) = when (tone) {
        BannerTone.Info -> colors.deck2 to colors.ink2
        BannerTone.Error -> colors.coralSoft to colors.coral
        BannerTone.Success -> colors.seaSoft to colors.sea
        BannerTone.Warning -> colors.signalSoft to colors.signalText
    }
    Surface(modifier.fillMaxWidth(), shape = MaterialTheme.shapes.small, color = container) {
        Row(
            Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            icon?.let { Icon(it, contentDescription = null, tint = ink) }
            Text(
                text,
                Modifier.weight(1f),
                color = if (tone == BannerTone.Info) colors.ink else ink,
                style = MaterialTheme.typography.bodyMedium,
            )
            trailing?.invoke()
        }
    }
}

/** Body text in the monospace face ([monoSmall] unless [style] says otherwise). */
@Composable
fun MonoText(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Keel.colors.ink2,
    maxLines: Int = Int.MAX_VALUE,
    style: TextStyle = monoSmall,
) {
    Text(text, modifier, color = color, style = style, maxLines = maxLines, overflow = TextOverflow.Ellipsis)
}

/** An [icon] on a rounded tile: the glyph beside a row's title. */
@Composable
fun GlyphTile(
    icon: ImageVector,
    contentDescription: String? = null,
    modifier: Modifier = Modifier,
    tint: Color? = null,
    containerColor: Color? = null,
    size: Dp = 40.dp,
) {
    Surface(
        modifier.size(size),
        shape = MaterialTheme.shapes.small,
        color = containerColor ?: Keel.colors.deck2,
    ) {
        Box(contentAlignment = Alignment.Center) {
            Icon(icon, contentDescription, Modifier.size(size * 0.55f), tint = tint ?: Keel.colors.ink2)
        }
    }
}

/** A centred placeholder for an empty list: [icon], [title], [body] and an optional [action]. */
@Composable
fun EmptyState(
    icon: ImageVector? = null,
    title: String,
    body: String? = null,
    modifier: Modifier = Modifier,
    action: (@Composable () -> Unit)? = null,
) {
    Column(
        modifier.fillMaxWidth().padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        icon?.let { Icon(it, contentDescription = null, Modifier.size(40.dp), tint = Keel.colors.ink3) }
        Text(title, color = Keel.colors.ink, style = MaterialTheme.typography.titleMedium)
        body?.let {
            Text(it, color = Keel.colors.ink3, style = MaterialTheme.typography.bodyMedium)
        }
        action?.let {
            Spacer(Modifier.height(6.dp))
            it()
        }
    }
}

/** A small filled circle in [color], such as a live or sync state. */
@Composable
fun StatusDot(
    color: Color,
    modifier: Modifier = Modifier,
    size: Dp = 8.dp,
) {
    Box(modifier.size(size).background(color, CircleShape))
}

/** A tag as a chip; with [onClick] it is a filter that [selected] marks. */
@Composable
fun TagChip(
    text: String,
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    onClick: (() -> Unit)? = null,
) {
    if (onClick != null) {
        FilterChip(selected = selected, onClick = onClick, label = { Text(text) }, modifier = modifier)
    } else {
        Surface(modifier, shape = MaterialTheme.shapes.extraSmall, color = Keel.colors.deck3) {
            Text(
                text,
                Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                color = Keel.colors.ink2,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

/** Chips laid out in wrapping rows with small gaps. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ChipFlow(modifier: Modifier = Modifier, content: @Composable FlowRowScope.() -> Unit) {
    FlowRow(
        modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        content = content,
    )
}

/**
 * Text screen readers speak as it changes, without taking focus; [assertive] interrupts
 * what is being read. Null or empty says nothing.
 */
@Composable
fun LiveAnnouncement(text: String?, modifier: Modifier = Modifier, assertive: Boolean = false) {
    Box(
        modifier.size(1.dp).semantics {
            liveRegion = if (assertive) LiveRegionMode.Assertive else LiveRegionMode.Polite
            if (!text.isNullOrEmpty()) contentDescription = text
        },
    )
}

/** The screen's main action button, filled in the signal colour, with an optional [icon]. */
@Composable
fun PrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    icon: ImageVector? = null,
) {
    Button(onClick, modifier, enabled = enabled, shape = MaterialTheme.shapes.small) {
        ButtonContent(text, icon)
    }
}

/**
 * An outlined button for the second choice; [destructive] colours it coral and
 * [fillWidth] stretches it across the row.
 */
@Composable
fun SecondaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    icon: ImageVector? = null,
    destructive: Boolean = false,
    fillWidth: Boolean = false,
) {
    OutlinedButton(
        onClick,
        if (fillWidth) modifier.fillMaxWidth() else modifier,
        enabled = enabled,
        shape = MaterialTheme.shapes.small,
        colors = ButtonDefaults.outlinedButtonColors(contentColor = if (destructive) Keel.colors.coral else Keel.colors.ink),
    ) { ButtonContent(text, icon) }
}

/** A tonal button for actions beside a field, with an optional leading [icon]. */
@Composable
fun TonalButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    icon: ImageVector? = null,
) {
    FilledTonalButton(onClick, modifier, enabled = enabled, shape = MaterialTheme.shapes.small) {
        ButtonContent(text, icon)
    }
}

/** A text-only button for the least prominent choice, such as a dialog's dismiss; [tint] recolours it. */
@Composable
fun QuietButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    tint: Color? = null,
) {
    TextButton(
        onClick,
        modifier,
        enabled = enabled,
        colors = ButtonDefaults.textButtonColors(contentColor = tint ?: Keel.colors.ink2),
    ) { Text(text) }
}

/** A text button in the signal colour for an inline action. */
@Composable
fun KeelTextButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) {
    TextButton(
        onClick,
        modifier,
        enabled = enabled,
        colors = ButtonDefaults.textButtonColors(contentColor = Keel.colors.signalText),
    ) { Text(text) }
}

/** The floating action button: extended with [label] when there is one, else the [icon] alone. */
@Composable
fun KeelFab(
    label: String? = null,
    icon: ImageVector,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    contentDescription: String? = null,
) {
    if (label != null) {
        ExtendedFloatingActionButton(
            text = { Text(label) },
            icon = { Icon(icon, contentDescription = null) },
            onClick = onClick,
            modifier = modifier,
        )
    } else {
        FloatingActionButton(onClick, modifier) { Icon(icon, contentDescription) }
    }
}

/** An optional leading icon and the label, as every button here lays them out. */
@Composable
private fun ButtonContent(text: String, icon: ImageVector?) {
    if (icon != null) {
        Icon(icon, contentDescription = null, Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
    }
    Text(text, maxLines = 1, overflow = TextOverflow.Ellipsis)
}

/** Scrolls the content vertically with a state remembered for this place in the tree. */
fun Modifier.scrolls(): Modifier = composed { verticalScroll(rememberScrollState()) }

/**
 * Lets the D-pad and page keys scroll [state] (for TVs and keyboards), one step per press;
 * [focusable] makes the area take focus so the keys reach it.
 */
fun Modifier.dpadScrolls(state: ScrollState, focusable: Boolean = false): Modifier = composed {
    val scope = rememberCoroutineScope()
    onPreviewKeyEvent { e ->
        if (e.nativeKeyEvent.action != AndroidKeyEvent.ACTION_DOWN) return@onPreviewKeyEvent false
        val step = when (e.nativeKeyEvent.keyCode) {
            AndroidKeyEvent.KEYCODE_DPAD_DOWN -> 120f
            AndroidKeyEvent.KEYCODE_DPAD_UP -> -120f
            AndroidKeyEvent.KEYCODE_PAGE_DOWN -> state.viewportSize * 0.9f
            AndroidKeyEvent.KEYCODE_PAGE_UP -> -state.viewportSize * 0.9f
            else -> return@onPreviewKeyEvent false
        }
        // At either end the key passes on, so focus can move out of the area.
        if ((step > 0 && !state.canScrollForward) || (step < 0 && !state.canScrollBackward)) return@onPreviewKeyEvent false
        scope.launch { state.animateScrollBy(step) }
        true
    }.then(if (focusable) Modifier.focusable() else Modifier)
}

/** Runs [onClick] when the middle mouse button is pressed over the element; null does nothing. */
fun Modifier.onMiddleClick(onClick: (() -> Unit)?): Modifier =
    if (onClick == null) {
        this
    } else {
        composed {
            val current by rememberUpdatedState(onClick)
            pointerInput(Unit) {
                awaitPointerEventScope {
                    while (true) {
                        val e = awaitPointerEvent()
                        if (e.type == PointerEventType.Press && e.buttons.isTertiaryPressed) {
                            e.changes.forEach { it.consume() }
                            current()
                        }
                    }
                }
            }
        }
    }

/**
 * Runs the callback with the pointer's position when the secondary (right) mouse button is
 * pressed over the element, as a context-menu request: in pixels for [onClick], in dp for
 * [onSecondaryClick] (where a menu's offset is given in dp).
 */
fun Modifier.onSecondaryClick(
    onSecondaryClick: ((DpOffset) -> Unit)? = null,
    onClick: ((Offset) -> Unit)? = null,
): Modifier {
    if (onClick == null && onSecondaryClick == null) return this
    return composed {
        val density = LocalDensity.current
        val callback: (Offset) -> Unit = onClick ?: { px ->
            onSecondaryClick?.invoke(with(density) { DpOffset(px.x.toDp(), px.y.toDp()) })
        }
        val current by rememberUpdatedState(callback)
        pointerInput(Unit) {
            awaitPointerEventScope {
                while (true) {
                    val e = awaitPointerEvent()
                    if (e.type == PointerEventType.Press && e.buttons.isSecondaryPressed) {
                        val change = e.changes.firstOrNull() ?: continue
                        change.consume()
                        current(change.position)
                    }
                }
            }
        }
    }
}

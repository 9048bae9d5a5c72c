/*
 * Builds the app's top-level navigation shell in Compose. TabScaffold measures the space it is
 * given, classifies it with widthClass, and lays out either a bottom navigation bar or a side
 * rail. Both layouts walk MainTab.entries, mark the current tab and report taps through onTab,
 * leaving tab state to the caller. LiveSummary drives the compact sessions bar or the rail's
 * badged sessions button, and both call onOpenSessions. ListDetail offers a two-pane layout, while
 * NavLabel and the icon extension supply labels and icons for the tabs.
 */
package dev.keel.android.ui.nav

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.outlined.Code
import androidx.compose.material.icons.outlined.Dns
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.Key
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.SwapHoriz
import androidx.compose.material.icons.rounded.Code
import androidx.compose.material.icons.rounded.Dns
import androidx.compose.material.icons.rounded.Folder
import androidx.compose.material.icons.rounded.Key
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material.icons.rounded.SwapHoriz
import androidx.compose.material.icons.rounded.Terminal
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.NavigationRailItemDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.keel.android.ui.components.StatusDot
import dev.keel.android.ui.theme.Keel

/* The two scaffolds. Compact width: the content above a bottom
 * NavigationBar, with a sessions bar in between while sessions are open.
 * Medium and expanded width: a NavigationRail beside the content, its
 * header holding the sessions entry with a count badge. */

/* Width breakpoints: 840dp and up is expanded, 600dp and up medium. */
fun widthClass(w: Dp): WidthClass = when {
    // Checks run from widest down and the first match wins. For example, 700dp fails 840 and
    // passes 600, giving Medium; exactly 600dp is Medium and 599.9dp is Compact.
    w >= 840.dp -> WidthClass.Expanded
    w >= 600.dp -> WidthClass.Medium
    else -> WidthClass.Compact
}

/**
 * Holds no state of its own: it only shows tab as selected and calls onTab, so the selection moves
 * only when the caller passes a new tab. content is called from a different branch for each
 * layout, so crossing a breakpoint composes it at a new position, and state it remembers there
 * starts fresh.
 */
@Composable
fun TabScaffold(
    tab: MainTab,
    onTab: (MainTab) -> Unit,
    live: LiveSummary,
    onOpenSessions: () -> Unit,
    /* Receives the width class measured by BoxWithConstraints. */
    content: @Composable (WidthClass) -> Unit,
) {
    val colors = Keel.colors
    BoxWithConstraints(Modifier.fillMaxSize().background(colors.hull)) {
    // maxWidth is the incoming constraint rather than the screen width, so the class follows the
    // space this scaffold is actually given. It is recomputed whenever those constraints change,
    // such as on rotation or window resizing.
    val wc = widthClass(maxWidth)

    if (wc == WidthClass.Compact) {
        Column(Modifier.fillMaxSize()) {
            // weight(1f) gives content only the height left after the sessions bar, divider and
            // navigation bar, so the bars always stay visible at the bottom.
            Box(Modifier.weight(1f)) { content(wc) }

            // Shown only for a positive count; at zero the bar leaves the layout and content grows
            // into its space.
            if (live.count > 0) SessionsBar(live, onOpenSessions)

            HorizontalDivider(color = colors.riggingSoft)
            NavigationBar(
                containerColor = colors.deck,
                tonalElevation = 0.dp,
            ) {
                // Iterating entries keeps items in enum declaration order, in both this bar and
                // the rail. A new MainTab entry also needs a branch in the icon extension below,
                // because that when expression must be exhaustive.
                for (t in MainTab.entries) {
                    val on = t == tab
                    NavigationBarItem(
                        selected = on,
                        onClick = { onTab(t) },
                        icon = { Icon(t.icon(on), contentDescription = null) },
                        label = { NavLabel(if (t == MainTab.Forwarding) "Ports" else t.label) },
                        colors = NavigationBarItemDefaults.colors(
                            selectedIconColor = colors.signalText,
                            selectedTextColor = colors.ink,
                            indicatorColor = colors.signalSoft,
                            unselectedIconColor = colors.ink3,
                            unselectedTextColor = colors.ink3,
                        ),
                    )
                }
            }
        }
    } else {
        /* The rail sits beside the content; the content takes the
         * remaining width. */
        Row(Modifier.fillMaxSize()) {
            NavigationRail(
                containerColor = colors.deck,
                header = {
                    /* Sessions entry: a button that opens the sessions
                     * screen, badged with the count while any are open. */
                    BadgedBox(
                        badge = {
                            if (live.count > 0) {
                                // The badge is composed only while sessions are open and shows the
                                // full number, for example 12.
                                Badge(containerColor = colors.signal, contentColor = colors.signalInk) {
                                    Text(live.count.toString())
                                }
                            }
                        },
                    ) {
                        // Modifier order matters here. clip comes first, so the background fill
                        // and the clickable ripple follow the 14dp corners, and the border is
                        // drawn with the same shape. Fill, border and icon tint all switch
                        // together on whether any session is open.
                        Box(
                            Modifier.size(52.dp)
                                .clip(RoundedCornerShape(14.dp))
                                .background(if (live.count > 0) colors.signalSoft else colors.deck2)
                                .border(
                                    1.dp,
                                    if (live.count > 0) colors.signal.copy(alpha = 0.6f)
                                    else colors.riggingSoft,
                                    RoundedCornerShape(14.dp),
                                )
                                .clickable(
                                    role = Role.Button,
                                    onClickLabel = "Open sessions",
                                    onClick = onOpenSessions,
                                ),
                            contentAlignment = Alignment.Center,
                        ) {
                            // The description "Sessions" gives the button an accessible name,
                            // since the Box itself carries only a click label.
                            Icon(
                                Icons.Rounded.Terminal,
                                contentDescription = "Sessions",
                                tint = if (live.count > 0) colors.signalText else colors.ink2,
                            )
                        }
                    }
                    Spacer(Modifier.size(8.dp))
                },
                /* The rail takes the vertical and start-side safe-drawing
                 * insets; the content pane takes the end side. */
                windowInsets = WindowInsets.safeDrawing.only(
                    WindowInsetsSides.Vertical + WindowInsetsSides.Start,
                ),
            ) {
                // Uses the same entry order and "Ports" relabel as the bottom bar. Here the label
                // is plain labelSmall text without auto-sizing.
                for (t in MainTab.entries) {
                    val on = t == tab
                    NavigationRailItem(
                        selected = on,
                        onClick = { onTab(t) },
                        icon = { Icon(t.icon(on), contentDescription = null) },
                        label = {
                            Text(
                                if (t == MainTab.Forwarding) "Ports" else t.label,
                                style = MaterialTheme.typography.labelSmall,
                            )
                        },
                        colors = NavigationRailItemDefaults.colors(
                            selectedIconColor = colors.signalText,
                            selectedTextColor = colors.ink,
                            indicatorColor = colors.signalSoft,
                            unselectedIconColor = colors.ink3,
                            unselectedTextColor = colors.ink3,
                        ),
                    )
                }
            }
            // The rule sits between the rail and the content pane, so it takes no space from the
            // weighted pane's share calculation beyond its own width.
            VerticalDivider(color = colors.riggingSoft)
            /* The content pane keeps only the end-side inset. */
            Box(
                Modifier.weight(1f).fillMaxHeight()
                    .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.End)),
            ) { content(wc) }
        }
    }
    }
}

/* Bar above the phone navigation bar: the number of open sessions and
 * their titles, flagged when any has a problem. Tapping it opens the
 * sessions screen. */
@Composable
private fun SessionsBar(live: LiveSummary, onClick: () -> Unit) {
    // The whole row is one click target with a 48dp minimum height. Its children are all
    // decorative or text, so the row announces as a single button.
    val colors = Keel.colors
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.fillMaxWidth()
            .background(colors.deck)
            .clickable(role = Role.Button, onClickLabel = "Open sessions", onClick = onClick)
            .heightIn(min = 48.dp),
    ) {
        /* Accent stripe at the leading edge. */
        Box(Modifier.width(3.dp).heightIn(min = 48.dp).background(colors.signal))
        Spacer(Modifier.width(13.dp))
        // The dot is coral when any session has a problem and sea otherwise, matching the coral
        // used for the subtitle below.
        StatusDot(if (live.anyProblem) colors.coral else colors.sea, size = 8.dp)
        Spacer(Modifier.width(10.dp))
        // weight(1f) lets the text column take all width between the dot and the arrow, so the
        // arrow stays pinned at the trailing edge however long the titles are.
        Column(Modifier.weight(1f).padding(vertical = 6.dp)) {
            // The count picks singular or plural wording: 1 gives "1 session open", and 3 gives "3
            // sessions open".
            Text(
                if (live.count == 1) "1 session open" else "${live.count} sessions open",
                color = colors.ink, style = MaterialTheme.typography.titleSmall,
            )
            // With titles web and db and a problem, this reads "Needs attention · web, db".
            // maxLines 1 with ellipsis cuts long title lists to a single line, and an empty titles
            // list leaves only the prefix or nothing.
            Text(
                (if (live.anyProblem) "Needs attention · " else "") +
                    live.titles.joinToString(", "),
                color = if (live.anyProblem) colors.coral else colors.ink3,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
        // The AutoMirrored arrow flips in right-to-left layouts so it keeps pointing toward the
        // trailing edge. It has no description because the row's click label already names the
        // action.
        Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, null, tint = colors.ink3)
        Spacer(Modifier.width(8.dp))
    }
}

/* List pane of a fixed width (400dp by default), a thin rule, and the
 * detail pane filling the rest. */
@Composable
fun ListDetail(
    list: @Composable () -> Unit,
    detail: @Composable () -> Unit,
    listWidth: Dp = 400.dp,
) {
    // The list width stays fixed whatever width the Row receives.
    Row(Modifier.fillMaxSize()) {
        Box(Modifier.width(listWidth).fillMaxHeight()) { list() }
        VerticalDivider(color = Keel.colors.riggingSoft)
        // The detail pane is measured after the list and divider and takes the remaining width.
        Box(Modifier.weight(1f).fillMaxHeight()) { detail() }
    }
}

/* Single-line label that steps its font size down, to 6sp at the
 * smallest, until it fits. */
@Composable
private fun NavLabel(text: String) {
    // The theme's labelSmall size is the largest step, and the text never grows beyond it. If that
    // size were 11sp, the candidate sizes would be 11, 10.5 and so on down to 6, and the largest
    // one that fits is used.
    val base = MaterialTheme.typography.labelSmall
    // softWrap false together with maxLines 1 keeps the text measured on one line, so whether a
    // size fits depends only on the item's width.
    Text(
        text = text,
        style = base,
        autoSize = TextAutoSize.StepBased(6.sp, base.fontSize, 0.5.sp),
        maxLines = 1,
        softWrap = false,
    )
}

/* Rounded (filled) icon when selected, outlined otherwise. */
fun MainTab.icon(selected: Boolean) = when (this) {
    // The when is the function's return expression, so it must cover every MainTab, and a new
    // entry without a branch does not compile. The rounded variants are the filled ones, which
    // makes the selected tab stand out.
    MainTab.Hosts -> if (selected) Icons.Rounded.Dns else Icons.Outlined.Dns
    MainTab.Files -> if (selected) Icons.Rounded.Folder else Icons.Outlined.Folder
    MainTab.Keychain -> if (selected) Icons.Rounded.Key else Icons.Outlined.Key
    MainTab.Snippets -> if (selected) Icons.Rounded.Code else Icons.Outlined.Code
    MainTab.Forwarding -> if (selected) Icons.Rounded.SwapHoriz else Icons.Outlined.SwapHoriz
    MainTab.Settings -> if (selected) Icons.Rounded.Settings else Icons.Outlined.Settings
}

/*
 * Renders the terminal settings screen and a preview tile for each terminal theme. The screen only
 * reads `terminal` to show current values. Every control reports a change by passing `save` a
 * function that copies the current `TerminalSettings` with one field replaced, so the caller
 * applies it to its own latest state. Fresh settings then come back in as a new `terminal`. `ThemeTile`
 * draws a small sample terminal from a theme's colors, and the theme grid places two tiles per
 * row.
 */
package dev.keel.android.feature.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import dev.keel.android.feature.hosts.FontSizeStepper
import dev.keel.android.terminal.TERMINAL_THEMES
import dev.keel.android.terminal.TerminalTheme
import dev.keel.android.terminal.terminalTheme
import dev.keel.android.ui.components.FormSection
import dev.keel.android.ui.components.KeelDropdown
import dev.keel.android.ui.components.KeelTopBar
import dev.keel.android.ui.components.SectionHeader
import dev.keel.android.ui.components.SwitchRow
import dev.keel.android.ui.components.scrolls
import dev.keel.android.ui.theme.Keel
import dev.keel.android.ui.theme.jetBrainsMono
import dev.keel.android.ui.theme.parseHexColor
import dev.keel.core.model.TerminalSettings

/**
 * The terminal preferences screen: theme, font size, cursor, scrollback,
 * bell, keep screen on and multi-line paste confirmation.
 */
@Composable
fun TerminalPrefsScreen(
    terminal: TerminalSettings,
    save: ((TerminalSettings) -> TerminalSettings) -> Unit,
    onBack: () -> Unit,
    topInsets: WindowInsets? = null,
) {
    // `contentWindowInsets` is zero because the content column adds its own navigation-bar padding
    // and the top bar handles the top inset; leaving the default would pad those edges twice. When
    // `topInsets` is null the top bar falls back to `TopAppBarDefaults.windowInsets`.
    Scaffold(
        topBar = {
            KeelTopBar(
                title = "Terminal",
                onBack = onBack,
                windowInsets = topInsets ?: TopAppBarDefaults.windowInsets,
            )
        },
        containerColor = Keel.colors.hull,
        contentWindowInsets = WindowInsets(0),
    ) { pad ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(pad)
                .scrolls()
                .navigationBarsPadding()
                .padding(bottom = 24.dp),
        ) {
            // Caps the settings at 720 dp wide so rows do not stretch across tablets.
            Column(Modifier.widthIn(max = 720.dp)) {
                SectionHeader("Theme")
                Text(
                    "Match the app uses Keel night when the app is dark and Keel day when it is light.",
                    style = MaterialTheme.typography.bodySmall,
                    color = Keel.colors.ink2,
                    modifier = Modifier.padding(horizontal = 16.dp).padding(bottom = 8.dp),
                )

                Column(
                    Modifier.padding(horizontal = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // When the stored id is "auto", only the "Match the app" tile is selected, and
                    // no concrete theme is, even one that looks the same.
                    val isAuto = terminal.themeId == "auto"
                    // The "auto" entry is previewed with whatever `terminalTheme` resolves for
                    // "auto" given `Keel.dark`, so its preview changes with the app's mode. The
                    // other entries come from `TERMINAL_THEMES` in their listed order.
                    val themes = listOf("auto" to terminalTheme("auto", Keel.dark)) +
                        TERMINAL_THEMES.map { it.id to it }
                    // `chunked(2)` makes rows of two. With five entries (auto plus four themes)
                    // the rows hold 2, 2 and 1 tiles, and the last row gets the spacer below.
                    themes.chunked(2).forEach { row ->
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // A concrete tile is selected when its id equals the id
                            // `terminalTheme` returns for the stored `themeId`, not the raw stored
                            // string.
                            row.forEach { (id, theme) ->
                                val selected = if (id == "auto") isAuto
                                    else !isAuto && terminalTheme(terminal.themeId).id == id
                                // The tile stores its own id, so picking "Match the app" saves the
                                // literal "auto" rather than the theme it currently resolves to.
                                ThemeTile(
                                    th = theme,
                                    selected = selected,
                                    modifier = Modifier.weight(1f),
                                    name = if (id == "auto") "Match the app" else theme.name,
                                    onClick = { save { it.copy(themeId = id) } },
                                )
                            }
                            // Keep a lone tile at half width
                            if (row.size == 1) Spacer(Modifier.weight(1f))
                        }
                    }
                }

                FormSection("Text") {
                    // A null size from the stepper is saved as 14, so `fontSize` is never set to
                    // null from here.
                    FontSizeStepper(
                        value = terminal.fontSize,
                        onChange = { size -> save { it.copy(fontSize = size ?: 14) } },
                    )

                    // The option strings are what gets stored. `format` changes only the label, so
                    // "block" shows as "Block" but is saved as "block".
                    val cursorStyles = listOf("block", "bar", "underline")
                    KeelDropdown(
                        label = "Cursor",
                        options = cursorStyles,
                        selected = terminal.cursorStyle,
                        labelOf = { it.replaceFirstChar { c -> c.uppercase() } },
                        onSelect = { v -> save { it.copy(cursorStyle = v) } },
                        helper = "Programs can change the cursor themselves.",
                    )

                    // The `%,d` pattern groups digits by the default locale, so 10000 shows as
                    // "10,000 lines" in an English locale. The stored value stays the plain `Int`.
                    val scrollbacks = listOf(1000, 2000, 5000, 10000, 20000, 50000)
                    KeelDropdown(
                        label = "Scrollback",
                        options = scrollbacks,
                        selected = terminal.scrollback,
                        labelOf = { n -> "%,d lines".format(n) },
                        onSelect = { n -> save { it.copy(scrollback = n) } },
                        helper = "Applies to new sessions. 50,000 lines is the most this terminal can keep.",
                    )

                    // The bell is a string in settings but a two-way choice here: it shows as on
                    // for any value other than "none". Turning it on keeps an existing non-"none"
                    // value and otherwise writes "visual", so "none" becomes "visual". Turning it
                    // off always writes "none".
                    val bellOptions = listOf(false, true)
                    KeelDropdown(
                        label = "Bell",
                        options = bellOptions,
                        selected = terminal.bell != "none",
                        labelOf = { if (it) "Vibrate" else "Off" },
                        onSelect = { on ->
                            save { s ->
                                s.copy(bell = if (on) s.bell.takeIf { it != "none" } ?: "visual" else "none")
                            }
                        },
                        helper = "When a program rings the terminal bell.",
                    )
                }

                // Separates the Text form section from the switch rows below.
                Spacer(Modifier.height(8.dp))

                // Both switches follow the same pattern, each copying one boolean field of the
                // current settings.
                SwitchRow(
                    label = "Keep screen on",
                    checked = terminal.keepScreenOn,
                    onCheckedChange = { on -> save { it.copy(keepScreenOn = on) } },
                    description = "While a terminal is on screen.",
                )
                SwitchRow(
                    label = "Confirm multi-line paste",
                    checked = terminal.confirmMultilinePaste,
                    onCheckedChange = { on -> save { it.copy(confirmMultilinePaste = on) } },
                    description = "Each pasted line can run as a command.",
                )
            }
        }
    }
}

/**
 * One choice in the theme grid, painted in the theme's own colors.
 *
 * A sample prompt, the cursor block, and a strip of swatches for ANSI
 * colors 1 to 6.
 */
@Composable
fun ThemeTile(
    th: TerminalTheme,
    selected: Boolean,
    modifier: Modifier = Modifier,
    name: String = th.name,
    onClick: () -> Unit,
) {
    // Every color string the tile reads must parse, because each `parseHexColor` result is forced
    // with `!!`. A theme with an unparsable `bg`, `fg`, `cursor` or ANSI entry throws while
    // composing.
    val bg = parseHexColor(th.bg)!!
    // The clip and the border share one 8 dp rounded shape so the preview corners match the
    // outline. A selected tile gets a 2 dp signal-colored border instead of 1 dp. The
    // `RadioButton` role lets accessibility services announce the grid as a single choice.
    Column(
        modifier
            .clip(RoundedCornerShape(8.dp))
            .border(
                if (selected) 2.dp else 1.dp,
                if (selected) Keel.colors.signal else Keel.colors.riggingSoft,
                RoundedCornerShape(8.dp),
            )
            .selectable(selected = selected, role = Role.RadioButton, onClick = onClick),
    ) {
        Column(Modifier.fillMaxWidth().background(bg).padding(10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The prompt uses ANSI entry 2, and the swatches below read entries 1 to 6, so
                // `th.ansi` needs at least seven entries.
                Text("~ $", color = parseHexColor(th.ansi[2])!!, fontSize = 12.sp,
                    fontWeight = FontWeight.Medium, fontFamily = jetBrainsMono)
                Spacer(Modifier.width(6.dp))
                Text("ls", color = parseHexColor(th.fg)!!, fontSize = 12.sp,
                    fontFamily = jetBrainsMono)
                Spacer(Modifier.width(2.dp))
                // A 7 by 13 dp block drawn in the theme's cursor color, placed right after the
                // sample command.
                Box(Modifier.size(7.dp, 13.dp).background(parseHexColor(th.cursor)!!))
            }
            Spacer(Modifier.height(6.dp))
            // Each of the six swatches has weight 1, so they split the tile width equally minus
            // the 3 dp gaps.
            Row(horizontalArrangement = Arrangement.spacedBy(3.dp), verticalAlignment = Alignment.Top) {
                (1..6).forEach { i ->
                    Box(
                        Modifier.weight(1f).height(6.dp)
                            .clip(RoundedCornerShape(1.dp))
                            .background(parseHexColor(th.ansi[i])!!),
                    )
                }
            }
        }
        // The name sits on the app's `deck` color, outside the themed preview, so it stays
        // readable on any theme. It is drawn in `ink` when selected and dimmer `ink2` otherwise.
        Text(
            name,
            style = MaterialTheme.typography.labelMedium,
            color = if (selected) Keel.colors.ink else Keel.colors.ink2,
            modifier = Modifier.fillMaxWidth().background(Keel.colors.deck)
                .padding(horizontal = 10.dp, vertical = 6.dp),
        )
    }
}

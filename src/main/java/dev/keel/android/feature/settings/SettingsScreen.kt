/*
 * Draws the settings screen as a stateless composable: every value shown is read from a
 * SettingsUiState snapshot, and every tap is forwarded to a method reference on SettingsActions.
 * The screen keeps no state of its own, so a theme pick or switch flip only shows up once the
 * caller passes back an updated state. A Scaffold puts a top bar with a lock button above one
 * scrolling column, and SectionHeader calls split that column into groups of rows.
 */
package dev.keel.android.feature.settings

import android.os.Build

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.BugReport
import androidx.compose.material.icons.rounded.Folder
import androidx.compose.material.icons.rounded.Groups
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.Keyboard
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.ReceiptLong
import androidx.compose.material.icons.rounded.Shield
import androidx.compose.material.icons.rounded.Sync
import androidx.compose.material.icons.rounded.Terminal
import androidx.compose.material.icons.rounded.UploadFile
import androidx.compose.material.icons.rounded.VerifiedUser
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import dev.keel.android.ui.components.KeelIconButton
import dev.keel.android.ui.components.KeelRow
import dev.keel.android.ui.components.KeelTopBar
import dev.keel.android.ui.components.NavRow
import dev.keel.android.ui.components.SectionHeader
import dev.keel.android.ui.components.Segmented
import dev.keel.android.ui.components.SwitchRow
import dev.keel.android.ui.components.scrolls
import dev.keel.android.ui.theme.Keel
import dev.keel.android.ui.theme.ThemeMode

/**
 * When insets is null the top bar uses TopAppBarDefaults.windowInsets; passing a value replaces
 * those defaults for the bar only.
 */
@Composable
fun SettingsScreen(
    state: SettingsUiState,
    actions: SettingsActions,
    insets: WindowInsets? = null,
) {
    // The content insets are zeroed, so the pad handed to the body covers the top bar's space and
    // not the system bars a second time. The column applies pad before scrolls() and the 24dp
    // bottom padding after it.
    Scaffold(
        topBar = {
            KeelTopBar(
                "Settings",
                windowInsets = insets ?: TopAppBarDefaults.windowInsets,
                actions = {
                    KeelIconButton(Icons.Rounded.Lock, "Lock now", onClick = actions::lockNow)
                },
            )
        },
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
        containerColor = Keel.colors.hull,
    ) { pad ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(pad)
                .scrolls()
                .padding(bottom = 24.dp),
        ) {
            // Caps the column width on wide screens.
            Column(Modifier.widthIn(max = 720.dp)) {
                SectionHeader("Appearance")
                // The options are always offered in the fixed order System, Dark, Light, and each
                // segment is labelled with the mode's name property. selected highlights
                // state.theme, and a tap hands the chosen mode to setTheme.
                Segmented(
                    options = listOf(ThemeMode.System, ThemeMode.Dark, ThemeMode.Light),
                    selected = state.theme,
                    label = { it.name },
                    onSelected = actions::setTheme,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                )
                // Dynamic color needs Android 12 (API 31).
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // Below API 31 this row is not composed at all, so setSystemColors cannot be
                    // reached from this screen on those devices.
                    SwitchRow(
                        label = "Use system colors",
                        description = "Follow your wallpaper colors instead of Keel's chart-room palette.",
                        checked = state.useSystemColors,
                        onCheckedChange = actions::setSystemColors,
                    )
                }
                // Terminal, Files and Shortcuts sit under the Appearance header with no header of
                // their own. Each passes trailing = null, so only its summary from state is shown.
                NavRow(
                    "Terminal", trailing = null, summary = state.terminalSummary,
                    icon = Icons.Rounded.Terminal, onClick = actions::openTerminal,
                )
                NavRow(
                    "Files", trailing = null, summary = state.filesSummary,
                    icon = Icons.Rounded.Folder, onClick = actions::openFiles,
                )
                NavRow(
                    "Shortcuts", trailing = null, summary = state.shortcutsSummary,
                    icon = Icons.Rounded.Keyboard, onClick = actions::openShortcuts,
                )

                // Each summary here comes from state except Import and export, whose summary is a
                // fixed list of formats.
                SectionHeader("Vaults")
                NavRow("Vaults and sync", summary = state.syncSummary, icon = Icons.Rounded.Sync, onClick = actions::openSync)
                NavRow("Shared vaults", summary = state.sharedSummary, icon = Icons.Rounded.Groups, onClick = actions::openShared)
                NavRow("Security", summary = state.securitySummary, icon = Icons.Rounded.Shield, onClick = actions::openSecurity)
                NavRow(
                    "Import and export", summary = "ssh_config, known_hosts, CSV, Keel backups",
                    icon = Icons.Rounded.UploadFile, onClick = actions::openImportExport,
                )

                SectionHeader("Records")
                // state.knownHosts and, below, state.logs are shown as trailing text through
                // toString(), so whatever those values print appears at the row's end.
                NavRow(
                    "Known hosts", trailing = state.knownHosts.toString(),
                    summary = "Server keys and FTPS certificates you've trusted", icon = Icons.Rounded.VerifiedUser,
                    onClick = actions::openKnownHosts,
                )
                NavRow(
                    "Session logs", trailing = state.logs.toString(),
                    summary = "Recorded terminal output", icon = Icons.Rounded.ReceiptLong,
                    onClick = actions::openLogs,
                )

                SectionHeader("Diagnostics")
                // Unlike the NavRows, this row runs an action through a Copy button instead of
                // navigating. Its description switches on hasCrashReport. onAction is wired either
                // way, so copyLastErrorLog decides what happens when no report is saved.
                KeelRow(
                    title = "Copy last error log",
                    subtitle = if (state.hasCrashReport) {
                        "Report from the last time Keel closed unexpectedly"
                    } else {
                        "No error report saved"
                    },
                    subtitleMaxLines = 2,
                    leading = { Icon(Icons.Rounded.BugReport, contentDescription = null) },
                    onAction = actions::copyLastErrorLog,
                    actionLabel = "Copy",
                    minHeight = 56.dp,
                )

                SectionHeader("Keel")
                // chevron = false drops the navigation arrow, and trailing shows state.version,
                // while a tap still calls openAbout.
                NavRow(
                    "About", trailing = state.version,
                    summary = "A Sample Studio Project · GNU GPL v3 or later", icon = Icons.Rounded.Info,
                    chevron = false, onClick = actions::openAbout,
                )
            }
        }
    }
}

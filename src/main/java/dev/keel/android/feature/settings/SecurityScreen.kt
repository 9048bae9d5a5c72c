/*
 * Renders the security settings screen from a SecurityUiState and reports each user choice through
 * a callback, so the caller changes the vault and supplies the next state. Two remembered flags
 * control the dialogs: one sets or changes the master password, the other confirms removing it.
 * The password dialog never closes itself on save. It closes when the caller's passwordSaves value
 * changes between compositions. The screen-lock switch and the removal row are gated on hasDevice
 * and hasPassword, so this screen offers no way to leave the vault with neither unlock path.
 */
package dev.keel.android.feature.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import dev.keel.android.security.BiometricGate
import dev.keel.android.ui.components.Banner
import dev.keel.android.ui.components.KeelDialog
import dev.keel.android.ui.components.KeelDropdown
import dev.keel.android.ui.components.KeelTextField
import dev.keel.android.ui.components.KeelTopBar
import dev.keel.android.ui.components.NavRow
import dev.keel.android.ui.components.SectionHeader
import dev.keel.android.ui.components.SwitchRow
import dev.keel.android.ui.components.scrolls
import dev.keel.android.ui.theme.Keel

/**
 * Auto-lock choices in minutes, in dropdown order; -1 and 0 are the special values that
 * autoLockLabel names "Never" and "Immediately".
 */
private val autoLockOptions = listOf(0, 1, 5, 15, 60, -1)

/**
 * Only -1, 0, 1 and 60 get their own wording; any other count, listed or not, falls through to the
 * plural form, so 15 gives "After 15 minutes" and 30 gives "After 30 minutes".
 */
private fun autoLockLabel(m: Int): String = when (m) {
    -1 -> "Never"
    0 -> "Immediately"
    1 -> "After 1 minute"
    60 -> "After 1 hour"
    else -> "After $m minutes"
}

@Composable
fun SecurityScreen(
    state: SecurityUiState,
    onDeviceToggle: (Boolean) -> Unit,
    onSetPassword: (current: String?, next: String) -> Unit,
    onRemovePassword: () -> Unit,
    onAutoLockChange: (Int) -> Unit,
    onBack: () -> Unit,
    topInsets: WindowInsets? = null, // null: the top bar uses the default app-bar insets
) {
    // Lives only in this composition, not in SecurityUiState, so the caller cannot open or close
    // the dialog directly.
    var passwordDialog by remember { mutableStateOf(false) }
    // Seeded from state once, on first composition; after that it changes only through the check
    // below.
    var lastSaves by remember { mutableStateOf(state.passwordSaves) }
    // Runs during composition: if the caller reports a new count, say 3 after 2, the stored value
    // catches up and the dialog closes. Any new state with the same count leaves the dialog open,
    // which lets passwordError show inside it.
    if (state.passwordSaves != lastSaves) {
        lastSaves = state.passwordSaves
        passwordDialog = false // a save landed: close the dialog
    }
    var confirmRemove by remember { mutableStateOf(false) }

    Scaffold(
        topBar = { KeelTopBar("Security", onBack = onBack, windowInsets = topInsets ?: TopAppBarDefaults.windowInsets) },
        containerColor = Keel.colors.hull,
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { padding ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .scrolls()
                .navigationBarsPadding()
                .padding(bottom = 24.dp),
        ) {
            // Capped width; the scroll sits outside the cap.
            Column(Modifier.widthIn(max = 720.dp)) {
                SectionHeader("Unlock")

                // Ready is the only availability that lets the switch be turned on.
                val deviceReady = state.deviceAvailability == BiometricGate.Availability.Ready
                // The description takes the first matching branch, so with the screen lock on and
                // no password on a non-legacy version, the "only way in" warning shows even when
                // the device is Ready. For enabled, with hasDevice false, Ready and not
                // legacyOnly, the switch can be turned on. With hasDevice true and hasPassword
                // false, it stays disabled.
                SwitchRow(
                    label = "Unlock with screen lock",
                    checked = state.hasDevice,
                    onCheckedChange = onDeviceToggle,
                    description =
                        when {
                            // On legacy-only versions the screen lock does not
                            // unlock this vault: name the master password instead.
                            state.hasDevice && BiometricGate.legacyOnly ->
                                "The screen lock is not used to unlock on this Android version: here it could only ask for a fingerprint or face. This vault opens with its master password."
                            state.hasDevice && !state.hasPassword ->
                                "Your only way in. Add a master password so you can still unlock if the screen lock changes."
                            deviceReady -> "This phone's PIN, pattern or password. Fingerprints and faces are not used."
                            BiometricGate.legacyOnly -> "Needs Android 11 or newer."
                            state.deviceAvailability == BiometricGate.Availability.NoneEnrolled ->
                                "Set up a PIN, pattern or password in Android settings first."
                            else -> "This device can't protect keys with its screen lock."
                        },
                    // Already on, turning it off needs no device hardware.
                    enabled =
                        !state.busy &&
                            (deviceReady && !BiometricGate.legacyOnly || state.hasDevice) &&
                            // Never turn off without a master password to fall
                            // back to.
                            (!state.hasDevice || state.hasPassword),
                )
                // Title and note follow hasPassword, matching the title the dialog uses below.
                val passwordTitle = if (state.hasPassword) "Change master password" else "Set a master password"
                val passwordNote =
                    if (state.hasPassword) {
                        "Used when screen-lock unlock isn't available."
                    } else {
                        "Recommended. Works even if the screen lock changes."
                    }
                // The same row opens the dialog for both setting and changing; the dialog reads
                // hasPassword to decide which.
                NavRow(
                    passwordTitle,
                    summary = passwordNote,
                    onClick = { passwordDialog = true },
                )
                // Removal is offered only while screen-lock unlock is on and usable on this
                // Android version, so the device key remains as an unlock path.
                if (state.hasPassword && state.hasDevice && !BiometricGate.legacyOnly) {
                    NavRow(
                        "Remove master password",
                        summary = "Keep only screen-lock unlock.",
                        onClick = { confirmRemove = true },
                    )
                }

                SectionHeader("Auto-lock")
                // The chosen minute value goes straight to onAutoLockChange; labels come from
                // autoLockLabel.
                KeelDropdown(
                    label = "Lock the vault",
                    options = autoLockOptions,
                    selected = state.autoLockMinutes,
                    labelOf = { autoLockLabel(it) },
                    onSelect = onAutoLockChange,
                    helper = "Counted from when Keel leaves the screen. Open sessions and tunnels keep running while the vault is locked.",
                    modifier = Modifier.padding(horizontal = 16.dp),
                )

                Banner(
                    "Keel encrypts the vault with a random key. The master password and the screen-lock key each unlock that key; neither is stored. Synced and backed-up files use their own passphrase.",
                    modifier = Modifier.padding(16.dp),
                )
            }
        }
    }

    // The field states are remembered inside this if block, so Compose drops them when the dialog
    // closes and every opening starts with empty fields.
    if (passwordDialog) {
        var current by remember { mutableStateOf("") }
        var next by remember { mutableStateOf("") }
        var confirm by remember { mutableStateOf("") }
        // Errors appear only after typing. A mismatch needs a non-empty confirmation, and tooShort
        // needs a non-empty new password, so a freshly opened dialog shows no errors.
        val mismatch = confirm.isNotEmpty() && next != confirm
        val tooShort = next.isNotEmpty() && next.length < 8
        // Saving needs no save in progress, a new password of at least 8 characters matching the
        // confirmation, and the current password when one exists. "abcdefgh" typed twice with an
        // empty current field can set a first password but cannot change one.
        val canSave = !state.busy && next.length >= 8 && next == confirm && (!state.hasPassword || current.isNotEmpty())
        // onConfirm leaves the dialog open; only a changed passwordSaves closes it. current is
        // always a String here, empty when no password exists, never null.
        KeelDialog(
            title = if (state.hasPassword) "Change master password" else "Set a master password",
            onDismiss = { passwordDialog = false },
            onConfirm = { onSetPassword(current, next) },
            confirmLabel = if (state.busy) "Saving…" else "Save",
            confirmEnabled = canSave,
            // Any typed input marks the dialog as holding unsaved values.
            keepOnOutsideTap = current.isNotEmpty() || next.isNotEmpty() || confirm.isNotEmpty(),
        ) {
            Text(
                "At least 8 characters. There's no way to recover it, so keep it somewhere safe.",
                style = MaterialTheme.typography.bodyMedium,
            )
            // The current field appears only when changing, and its error text is the caller's
            // passwordError.
            if (state.hasPassword) {
                KeelTextField(
                    current,
                    { current = it },
                    "Current master password",
                    error = state.passwordError,
                    isPassword = true,
                )
            }
            KeelTextField(
                next,
                { next = it },
                "New master password",
                error = if (tooShort) "Use at least 8 characters." else null,
                isPassword = true,
            )
            // Done on the keyboard submits under the same canSave check as the Save button.
            KeelTextField(
                confirm,
                { confirm = it },
                "Repeat it",
                error = if (mismatch) "The passwords don't match." else null,
                isPassword = true,
                imeAction = ImeAction.Done,
                onImeAction = { if (canSave) onSetPassword(current, next) },
            )
        }
    }

    // Confirming closes the dialog before calling onRemovePassword. Unlike the password dialog, it
    // does not wait for a state change.
    if (confirmRemove) {
        KeelDialog(
            title = "Remove master password?",
            onDismiss = { confirmRemove = false },
            onConfirm = {
                confirmRemove = false
                onRemovePassword()
            },
            confirmLabel = "Remove",
            destructive = true,
        ) {
            Text(
                "Vault unlock will rely on the screen lock alone. If the device-unlock key is ever invalidated, the vault cannot be opened without your password.",
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

/*
 * Draws the vault's first-run setup screen and its unlock screen, both centred by a shared frame
 * that shows the emblem above the form, or beside it on short screens. Neither screen unlocks or
 * creates anything itself: each keeps its own field and checkbox state locally and reports the
 * user's choice through callbacks. It reads busy, error and availability flags from a LockUiState
 * that the caller supplies and updates. Screen-lock availability comes from BiometricGate, and
 * that result decides which controls, wording and warnings appear. A recovery dialog on the unlock
 * screen hands off to the caller's start-over callback.
 */
package dev.keel.android.feature.lock

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.Password
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import dev.keel.android.R
import dev.keel.android.security.BiometricGate
import dev.keel.android.ui.components.BannerTone
import dev.keel.android.ui.components.Banner
import dev.keel.android.ui.components.KeelDialog
import dev.keel.android.ui.components.KeelTextField
import dev.keel.android.ui.components.PrimaryButton
import dev.keel.android.ui.components.QuietButton
import dev.keel.android.ui.components.SecondaryButton
import dev.keel.android.ui.components.scrolls
import dev.keel.android.ui.theme.Keel

@Composable
private fun Mark(modifier: Modifier = Modifier.fillMaxWidth(0.62f).widthIn(max = 240.dp)) {
    Image(
        painter = painterResource(R.drawable.keel_emblem),
        contentDescription = "Keel",
        modifier = modifier.aspectRatio(1f),
    )
}

/**
 * Common centering for the lock/setup flow. On short screens the
 * mark goes beside the form instead of above it.
 */
@Composable
private fun LockFrame(content: @Composable () -> Unit) {
    // Heights below 480dp (landscape phones, for example) switch to the side-by-side layout, so
    // the emblem doesn't push the form off screen.
    val compact = LocalConfiguration.current.screenHeightDp < 480
    // safeDrawingPadding and imePadding shrink the centred area when system bars or the keyboard
    // appear, so fields stay visible while typing.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Keel.colors.hull)
            .safeDrawingPadding()
            .imePadding(),
        contentAlignment = Alignment.Center,
    ) {
        if (compact) {
            // Mark beside the form; the form column scrolls on its own.
            Row(
                modifier = Modifier.fillMaxSize().padding(horizontal = 24.dp),
                horizontalArrangement = Arrangement.spacedBy(32.dp, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A fixed 150dp replaces the default fractional width, which would otherwise try
                // to take 62% of the whole row.
                Mark(Modifier.size(150.dp))
                // weight with fill = false lets the form take at most the width left after the
                // emblem and spacing, and no more than 420dp, while still shrinking to its
                // content.
                Column(
                    modifier = Modifier.widthIn(max = 420.dp).weight(1f, fill = false)
                        .scrolls().padding(vertical = 16.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    content()
                }
            }
        } else {
            // widthIn before fillMaxWidth means the column fills narrow screens but stops at 420dp
            // on wide ones; the whole column, emblem included, scrolls.
            Column(
                modifier = Modifier.widthIn(max = 420.dp).fillMaxWidth().scrolls()
                    .padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                content = {
                    Mark()
                    Spacer(Modifier.height(20.dp))
                    content()
                },
            )
        }
    }
}

@Composable
fun UnlockScreen(
    state: LockUiState,
    onPassword: (String) -> Unit,
    onDevice: () -> Unit,
    autoPromptDevice: Boolean = true,
    onStartOver: () -> Unit = {},
) {
    // The typed password lives only in this composition; nothing clears it after a failed attempt.
    var password by remember { mutableStateOf("") }
    var showRecovery by remember { mutableStateOf(false) }
    // The screen lock counts as usable only when the vault has a device key and the gate reports
    // Ready; everything below keys off this one flag.
    val deviceOk = state.hasDevice && state.deviceAvailability == BiometricGate.Availability.Ready

    // Keyed on Unit, this runs once when the screen enters composition, using the deviceOk value
    // from that first pass. If availability becomes Ready later, no automatic prompt follows and
    // the user must tap the button.
    LaunchedEffect(Unit) {
        if (deviceOk && autoPromptDevice) onDevice()
    }

    LockFrame {
        Text(
            text = "Keel is locked",
            modifier = Modifier.semantics { heading() },
            color = Keel.colors.ink,
            style = MaterialTheme.typography.headlineSmall,
        )
        Spacer(Modifier.height(6.dp))
        // Cases: a password plus a usable screen lock mentions both; a screen lock alone mentions
        // only it; in every other case, including no password and no usable lock, the text asks
        // for the password.
        val methodText = when {
            state.hasPassword && deviceOk -> "Unlock with your screen lock or master password."
            deviceOk -> "Unlock with your screen lock."
            else -> "Enter your master password."
        }
        Text(
            text = methodText,
            color = Keel.colors.ink2,
            style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(24.dp))
        if (state.error != null) {
            Banner(state.error, tone = BannerTone.Error)
            Spacer(Modifier.height(12.dp))
        }
        // The field and its button appear only for vaults that have a master password.
        if (state.hasPassword) {
            // Pressing Done submits only when something has been typed, mirroring the Unlock
            // button's enabled rule.
            KeelTextField(
                value = password,
                onValueChange = { password = it },
                label = "Master password",
                isPassword = true,
                imeAction = ImeAction.Done,
                onImeAction = { if (password.isNotEmpty() && !state.busy) onPassword(password) },
            )
            Spacer(Modifier.height(12.dp))
            // Disabled while empty or busy, so a second tap can't start a parallel attempt while
            // one is running.
            PrimaryButton(
                text = if (state.busy) "Unlocking…" else "Unlock",
                onClick = { onPassword(password) },
                enabled = password.isNotEmpty() && !state.busy,
            )
        }
        if (deviceOk) {
            Spacer(Modifier.height(10.dp))
            // With a password present the screen lock is the secondary choice; without one it
            // becomes the primary Unlock button.
            if (state.hasPassword) {
                SecondaryButton(
                    text = "Use screen lock",
                    onClick = onDevice,
                    enabled = !state.busy,
                    icon = Icons.Rounded.Lock,
                )
            } else {
                PrimaryButton(
                    text = "Unlock",
                    onClick = onDevice,
                    enabled = !state.busy,
                    icon = Icons.Rounded.Lock,
                )
            }
        }
        // Neither method is usable, so no unlock control is shown at all; this banner is the only
        // guidance on screen.
        if (!state.hasPassword && !deviceOk) {
            Banner(
                "This vault opens only with this phone's screen lock, which isn't available " +
                    "right now. Set up a PIN, pattern or password in Android settings, then come back.",
                tone = BannerTone.Warning,
            )
        }
        // A small spinner under the buttons while an attempt is in progress.
        if (state.busy) {
            Spacer(Modifier.height(16.dp))
            CircularProgressIndicator(
                modifier = Modifier.size(22.dp),
                color = Keel.colors.signal,
                strokeWidth = 2.dp,
            )
        }
        // The recovery link is hidden in exactly one case: no password, no error and a usable
        // screen lock. For example, once a screen-lock attempt fails and state.error is set, the
        // link reappears as "Can't unlock?".
        if (!(!state.hasPassword && state.error == null && deviceOk)) {
            Spacer(Modifier.height(8.dp))
            QuietButton(
                text = if (state.hasPassword) "Forgot the password?" else "Can't unlock?",
                onClick = { showRecovery = true },
                enabled = !state.busy,
            )
        }
    }

    // Drawn outside LockFrame, so the dialog sits over the whole screen rather than inside the
    // scrolling form.
    if (showRecovery) {
        KeelDialog(
            title = if (state.hasPassword) "Forgot the master password?" else "The vault can't be unlocked",
            onDismiss = { showRecovery = false },
            confirmLabel = "Start over with a new vault",
            onConfirm = { showRecovery = false; onStartOver() },
            destructive = true,
            content = {
                Text(
                    text = if (state.hasPassword) {
                        "Nobody can recover or reset it, Keel included: the password is the only " +
                            "key to the vault. Check Caps Lock and the keyboard layout, and try any old " +
                            "passwords first."
                    } else {
                        "This phone's screen lock no longer opens the vault, for example after the " +
                            "screen lock was changed."
                    },
                    style = MaterialTheme.typography.bodyMedium,
                )
                Text(
                    text = "You can start over with a new, empty vault. The old vault is set aside " +
                        "unopened, not deleted, so it can be put back if " +
                        (if (state.hasPassword) "you remember the password" else "the screen lock opens it again") +
                        ". Hosts can come back from a Keel backup, " +
                        "or from another device that syncs them.",
                    style = MaterialTheme.typography.bodyMedium,
                )
            },
        )
    }
}

@Composable
fun SetupScreen(
    state: LockUiState,
    onCreate: (password: String?, useDevice: Boolean) -> Unit,
) {
    // Unlike UnlockScreen, this ignores hasDevice (no vault exists yet) and also requires that
    // BiometricGate.legacyOnly be false.
    val deviceOk = state.deviceAvailability == BiometricGate.Availability.Ready && !BiometricGate.legacyOnly
    // The initial choice follows availability: with a usable screen lock only that box is ticked;
    // without one only the password box is ticked. remember has no key, so later changes in
    // deviceOk don't reset these.
    var useDevice by remember { mutableStateOf(deviceOk) }
    var usePassword by remember { mutableStateOf(!deviceOk) }
    var password by remember { mutableStateOf("") }
    var repeat by remember { mutableStateOf("") }

    // Length counts Kotlin string characters (UTF-16 units): "abcdefgh" passes, "abcdefg" does
    // not.
    val longEnough = password.length >= 8
    val matches = password == repeat
    // Without the password option there is nothing to validate, so this is true. With it,
    // "hunter12" typed twice is true, and "hunter12" vs "hunter13" is false because of matches.
    val canCreate = !usePassword || (longEnough && matches)

    LockFrame {
        Text(
            text = "Welcome to Keel",
            modifier = Modifier.semantics { heading() },
            color = Keel.colors.ink,
            style = MaterialTheme.typography.headlineSmall,
        )
        Spacer(Modifier.height(6.dp))
        Text(
            text = "Hosts, keys and passwords live in an encrypted vault on this phone. " +
                "Choose how to unlock it.",
            color = Keel.colors.ink2,
            style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(24.dp))

        Choice(
            vector = Icons.Rounded.Lock,
            title = "Screen lock",
            body = when {
                deviceOk -> "This phone's PIN, pattern or password. Quick, and the key never " +
                    "leaves this phone's secure hardware. Fingerprints and faces are not used."
                BiometricGate.legacyOnly -> "Needs Android 11 or newer. Use a master password."
                else -> "Set up a PIN, pattern or password in Android settings to use this."
            },
            checked = useDevice && deviceOk,
            enabled = deviceOk,
            onToggle = { useDevice = it },
        )
        Spacer(Modifier.height(10.dp))
        Choice(
            vector = Icons.Rounded.Password,
            title = "Master password",
            body = "Works on any device and if the screen lock changes. There's no way to " +
                "recover it if you forget it.",
            checked = usePassword,
            enabled = true,
            onToggle = { usePassword = it },
        )

        // The password fields appear only while that option is ticked; unticking hides them but
        // keeps their text.
        if (usePassword) {
            Spacer(Modifier.height(14.dp))
            KeelTextField(
                value = password,
                onValueChange = { password = it },
                label = "Master password",
                isPassword = true,
                error = if (password.isNotEmpty() && !longEnough)
                    "Use at least 8 characters." else null,
            )
            Spacer(Modifier.height(8.dp))
            KeelTextField(
                value = repeat,
                onValueChange = { repeat = it },
                label = "Repeat password",
                isPassword = true,
                error = if (repeat.isNotEmpty() && !matches) "The passwords don't match." else null,
                imeAction = ImeAction.Done,
                onImeAction = {
                    if (!state.busy && canCreate) onCreate(password, useDevice && deviceOk)
                },
            )
        }

        // Shown for the screen-lock-only choice, the setup with no password to fall back on.
        if (useDevice && deviceOk && !usePassword) {
            Spacer(Modifier.height(12.dp))
            Banner(
                "Without a master password, only this phone's screen lock opens the vault. " +
                    "Turn on sync or make a backup so you can't lose it.",
                tone = BannerTone.Warning,
            )
        }

        if (state.error != null) {
            Spacer(Modifier.height(12.dp))
            Banner(state.error, tone = BannerTone.Error)
        }

        Spacer(Modifier.height(20.dp))
        PrimaryButton(
            text = if (state.busy) "Creating vault…" else "Create vault",
            onClick = { onCreate(if (usePassword) password else null, useDevice && deviceOk) },
            enabled = !state.busy && canCreate && (usePassword || (useDevice && deviceOk)),
        )
        // The hint appears only while busy on the password path, since only that path derives a
        // key from the password.
        if (state.busy && usePassword) {
            Spacer(Modifier.height(8.dp))
            Text(
                text = "Deriving the key from your password takes a moment.",
                color = Keel.colors.ink3,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

@Composable
private fun Choice(
    vector: ImageVector,
    title: String,
    body: String,
    checked: Boolean,
    enabled: Boolean,
    onToggle: (Boolean) -> Unit,
) {
    val colors = Keel.colors
    // The whole card is the tap target, with checkbox semantics, so taps on the text or icon
    // toggle it too.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(if (checked) colors.signalSoft else colors.deck)
            .border(
                1.dp,
                if (checked) colors.signal.copy(alpha = 0.6f) else colors.riggingSoft,
                RoundedCornerShape(10.dp),
            )
            .clickable(enabled = enabled, role = Role.Checkbox) { onToggle(!checked) }
            .padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Purely decorative (null description), since the title text already names the option; the
        // 2dp top padding lines it up with the title's first line.
        Icon(
            imageVector = vector,
            contentDescription = null,
            modifier = Modifier.padding(top = 2.dp).size(24.dp),
            tint = if (enabled) (if (checked) colors.signalText else colors.ink2) else colors.ink3,
        )
        Column(Modifier.weight(1f)) {
            Text(
                text = title,
                color = if (enabled) colors.ink else colors.ink3,
                style = MaterialTheme.typography.titleSmall,
            )
            Spacer(Modifier.height(2.dp))
            Text(
                text = body,
                color = colors.ink2,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // onCheckedChange is null so the box only shows state and doesn't take its own clicks;
        // toggling goes through the row's clickable, giving one action per tap.
        Checkbox(
            checked = checked,
            onCheckedChange = null,
            enabled = enabled,
            colors = CheckboxDefaults.colors(
                checkedColor = colors.signal,
                uncheckedColor = colors.ink3,
                checkmarkColor = colors.signalInk,
            ),
        )
        Spacer(Modifier.width(0.dp))
    }
}

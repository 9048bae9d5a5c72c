/*
 * Renders two editing screens: a detail view for one stored SSH key and an add-or-edit form for a
 * sign-in identity. Both keep their drafts in remembered Compose state, seeded from the model
 * passed in, and report changes only through callbacks: KeyDetailActions for the key, and onSave,
 * onClose and onDelete lambdas for the identity. Each screen compares its draft against the saved
 * values to decide whether closing should first ask before discarding. Dialogs for export, delete
 * and certificate editing are driven by boolean flags, and each flag is cleared before its action
 * callback runs.
 */
package dev.keel.android.feature.keychain

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Dns
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material.icons.rounded.Verified
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import dev.keel.android.feature.hosts.HostPickerDialog
import dev.keel.android.ui.components.*
import dev.keel.android.ui.formatDate
import dev.keel.android.ui.theme.Keel
import dev.keel.android.ui.theme.KeelType
import dev.keel.core.model.FieldValidation
import dev.keel.core.model.Host
import dev.keel.core.model.Identity
import dev.keel.core.model.SshKey
import dev.keel.core.ssh.WeakCrypto

/**
 * Shows one key's public text, details, label, certificate and delete action; usageCount is only
 * formatted for display, and allHosts is only passed to the export picker.
 */
@Composable
fun KeyDetailScreen(
    key: SshKey,
    usageCount: Int,
    allHosts: List<Host>,
    actions: KeyDetailActions,
    topInsets: WindowInsets? = null,
) {
    // Captured here because the Copy and Share click handlers run outside composition and need the
    // Context for the clipboard service and for starting the chooser.
    val context = LocalContext.current
    // Keyed on key.id, so the draft resets when a different key is shown but survives
    // recomposition and updates to the same key.
    var label by remember(key.id) { mutableStateOf(key.label) }
    // Each flag shows its dialog further down while true; the dialog's dismiss and confirm
    // handlers set it back to false.
    var exportOpen by remember { mutableStateOf(false) }
    var deleteOpen by remember { mutableStateOf(false) }
    var certOpen by remember { mutableStateOf(false) }

    // An unsaved edit is a non-blank label that differs from the saved one. Back asks before
    // discarding it; Label -> Save (or IME Done) commits it.
    val labelDirty = label.isNotBlank() && label.trim() != key.label
    // The guard's result is used as the top bar's back action.
    val back = rememberDiscardGuard(labelDirty,
        message = "The new label for this key has not been saved.",
        onClose = actions::close)

    // The Scaffold is given zero content insets, so the scrolling column pads itself for the
    // keyboard and the navigation bar instead.
    Scaffold(
        topBar = {
            KeelTopBar(
                key.label,
                subtitle = keyTypeLabel(key.type, key.bits),
                onBack = back,
                windowInsets = topInsets ?: TopAppBarDefaults.windowInsets,
            )
        },
        containerColor = Keel.colors.hull,
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { pad ->
      Column(Modifier.fillMaxSize().padding(pad).imePadding().scrolls()
        .navigationBarsPadding().padding(bottom = 32.dp)) {
        // Caps the form at 720dp wide.
        Column(Modifier.widthIn(max = 720.dp)) {
            FormSection(
                title = "Public key",
                description = "Safe to share. Add it to ~/.ssh/authorized_keys on servers you want to sign in to.",
            ) {
                // Lets the user select the public key text by hand as well as through the buttons.
                SelectionContainer {
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .background(Keel.colors.terminalBg, RoundedCornerShape(6.dp))
                            .border(1.dp, Keel.colors.riggingSoft, RoundedCornerShape(6.dp))
                            .padding(12.dp)
                    ) {
                        MonoText(key.publicKey, color = Keel.colors.ink)
                    }
                }
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Puts the public key on the clipboard as plain text, with the clip labelled
                    // "Public key".
                    TonalButton("Copy", onClick = {
                        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE)
                            as ClipboardManager
                        cm.setPrimaryClip(ClipData.newPlainText("Public key", key.publicKey))
                    }, icon = Icons.Rounded.ContentCopy)
                    // Opens the system chooser with a text/plain send intent; the subject is the
                    // label plus ".pub", so a key labelled laptop is offered as "laptop.pub".
                    TonalButton("Share", onClick = {
                        context.startActivity(
                            Intent.createChooser(
                                Intent(Intent.ACTION_SEND)
                                    .setType("text/plain")
                                    .putExtra(Intent.EXTRA_TEXT, key.publicKey)
                                    .putExtra(Intent.EXTRA_SUBJECT, key.label + ".pub"),
                                "Share public key",
                            )
                        )
                    }, icon = Icons.Rounded.Share)
                    // Only opens the host picker; the export itself starts from the picker's
                    // confirm handler.
                    PrimaryButton("Export to hosts…", onClick = { exportOpen = true },
                        icon = Icons.Rounded.Dns)
                }
            }

            // The warning banner appears only when weakKeyNote returns a note for this type and
            // size; otherwise nothing is drawn here.
            WeakCrypto.weakKeyNote(key.type, key.bits)?.let { note ->
                Column(Modifier.padding(horizontal = 16.dp).padding(top = 8.dp)) {
                    Banner(note, tone = BannerTone.Warning)
                }
            }

            FormSection(title = "Details") {
                KeyValueLine("Fingerprint", key.fingerprint)
                KeyValueLine("Type", keyTypeLabel(key.type, key.bits), false)
                KeyValueLine(
                    "Used by",
                    when (usageCount) {
                        // For example, 0 reads "Nothing yet", 1 reads "1 host or identity" and 5
                        // reads "5 hosts or identities".
                        0 -> "Nothing yet"
                        1 -> "1 host or identity"
                        else -> "$usageCount hosts or identities"
                    },
                    false,
                )
                // A createdAt of zero or less hides the Added row entirely instead of formatting a
                // date.
                if (key.createdAt > 0) KeyValueLine("Added", formatDate(key.createdAt), false)
                KeyValueLine(
                    "Passphrase",
                    if (key.passphrase.isNullOrEmpty()) "None stored" else "Stored in the vault",
                    false,
                )
            }

            FormSection(title = "Label") {
                // IME Done and the Save button below both hand the current draft to
                // actions.rename.
                KeelTextField(label, { label = it }, "Label",
                    onImeAction = { actions.rename(label) }, imeAction = ImeAction.Done)
                // The Save button shows whenever the draft text differs from the saved label.
                if (label != key.label) {
                    PrimaryButton("Save label", onClick = { actions.rename(label) })
                }
            }

            FormSection(
                title = "Certificate",
                description = "An OpenSSH certificate signed by your CA (…-cert.pub).",
            ) {
                // A null or blank certificate shows no preview; otherwise only the first 120
                // characters are shown, followed by an ellipsis.
                key.certificate?.takeIf { it.isNotBlank() }?.let { cert ->
                    MonoText(cert.take(120) + "…", maxLines = 3)
                }
                // The button text switches between Attach and Replace using the same null-or-blank
                // test as the preview.
                TonalButton(
                    if (key.certificate.isNullOrBlank()) "Attach certificate" else "Replace certificate",
                    onClick = { certOpen = true },
                    icon = Icons.Rounded.Verified,
                )
            }

            Spacer(Modifier.height(24.dp))
            SecondaryButton(
                "Delete key", onClick = { deleteOpen = true },
                modifier = Modifier.padding(horizontal = 16.dp),
                icon = Icons.Rounded.Delete, destructive = true,
            )
        }
        }
    }

    if (exportOpen) {
        // Confirming closes the picker before passing the selected hosts to actions.exportTo.
        HostPickerDialog(
            "Export ${key.label} to hosts",
            allHosts,
            { exportOpen = false },
            { },
            true,
            { selected ->
                exportOpen = false
                actions.exportTo(selected)
            },
            { n -> if (n <= 1) "Export key" else "Export to $n hosts" },
            "Keel signs in to each host and adds the public key to " +
                "~/.ssh/authorized_keys, creating the file if needed.",
        )
    }

    if (deleteOpen) {
        // Only a confirm calls actions.delete; dismissing just clears the flag.
        KeelDialog(
            title = "Delete ${key.label}?",
            onDismiss = { deleteOpen = false },
            confirmLabel = "Delete",
            onConfirm = {
                deleteOpen = false
                actions.delete()
            },
            destructive = true,
        ) {
            Text(
                "Hosts and identities that use this key will lose access to it. " +
                    "This cannot be undone.",
                style = KeelType.Body,
                color = Keel.colors.flag,
            )
        }
    }

    if (certOpen) {
        // Remembered inside the if, so the draft is created each time the dialog opens, starting
        // from the saved certificate (empty when none), and is dropped when it closes.
        var cert by remember { mutableStateOf(key.certificate ?: "") }
        KeelDialog(
            title = "Certificate",
            onDismiss = { certOpen = false },
            confirmLabel = "Save",
            onConfirm = {
                certOpen = false
                actions.setCertificate(cert)
            },
            confirmEnabled = cert != (key.certificate ?: ""),
        ) {
            KeelTextField(cert, { cert = it }, "Paste the certificate",
                placeholder = "ssh-ed25519-cert-v01@openssh.com AAAA…",
                required = true, singleLine = false, minLines = 4,
                imeAction = ImeAction.Default)
        }
    }
}

/** Add or edit an identity — a catalog object hosts pull their sign-in credentials from. */
@Composable
fun IdentityEditorScreen(
    identity: Identity?,
    keys: List<SshKey>,
    onSave: (label: String, username: String, password: String?, keyId: String?) -> Unit,
    onClose: () -> Unit,
    onDelete: () -> Unit,
    topInsets: WindowInsets? = null,
) {
    // These drafts are seeded once from identity, or from empty values for a new one.
    var label by remember { mutableStateOf(identity?.label ?: "") }
    var username by remember { mutableStateOf(identity?.username ?: "") }
    var password by remember { mutableStateOf(identity?.password ?: "") }
    // A null keyId means no key is linked.
    var keyId by remember { mutableStateOf(identity?.keyId) }
    var usernameError by remember { mutableStateOf<String?>(null) }
    var deleteOpen by remember { mutableStateOf(false) }
    // Counts failed saves; it is raised only when validation rejects the username.
    var attempts by remember { mutableStateOf(0) }

    // While the identity has unsaved edits, the header asks before discarding them.
    val dirty = label != (identity?.label ?: "") ||
        username != (identity?.username ?: "") ||
        password != (identity?.password ?: "") ||
        keyId != identity?.keyId

    Scaffold(
        topBar = {
            EditorHeader(
                identity?.label ?: "New identity",
                onClose,
                "Save",
                {
                    // A blank username gets its own message; otherwise the trimmed text goes to
                    // FieldValidation.usernameProblem, and a null result counts as valid.
                    usernameError = when {
                        username.isBlank() -> "Enter the username to sign in with."
                        else -> FieldValidation.usernameProblem(username.trim())
                    }
                    // onSave receives the fields as typed, and password always arrives as a String
                    // that is empty when none was entered.
                    if (usernameError == null) onSave(label, username, password, keyId)
                    else attempts++
                },
                windowInsets = topInsets,
                dirty = dirty,
                discardMessage = "Your edits to this identity have not been saved.",
            )
        },
        containerColor = Keel.colors.hull,
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { pad ->
      Column(Modifier.fillMaxSize().padding(pad).imePadding().scrolls().navigationBarsPadding().padding(bottom = 32.dp)) {
        // Because each failed save increments attempts, ProvideErrorFocus receives a new value
        // even when the error text is unchanged.
        ProvideErrorFocus(attempts) {
        Column(Modifier.widthIn(max = 720.dp)) {
            ChangedElsewhereNotice()
            // Label, username, password and key are edited together, and all four feed the dirty
            // check above.
            FormSection(
                title = "Identity",
                description = "Hosts that use this identity sign in with these credentials.",
            ) {
                // The placeholder mirrors the username while the label is empty, falling back to
                // "Deploy user" when both are blank.
                KeelTextField(label, { label = it }, "Label",
                    placeholder = username.ifBlank { "Deploy user" })
                // Editing the username clears any error left by the last save attempt.
                KeelTextField(username, {
                    username = it
                    usernameError = null
                }, "Username", error = usernameError, required = true)
                KeelTextField(password, { password = it }, "Password", isPassword = true,
                    supporting = "Optional when a key is set.")
                // A null option is placed first and shown as "No key"; a keyId that matches none
                // of the keys also shows as "No key", but keyId keeps its value until another
                // option is picked.
                KeelDropdown(
                    "Key",
                    listOf<SshKey?>(null) + keys,
                    keys.firstOrNull { it.id == keyId },
                    { k -> k?.let { "${it.label} · ${keyTypeLabel(it.type, it.bits)}" } ?: "No key" },
                    { k -> keyId = k?.id },
                )
            }

            // The delete button appears only when editing an existing identity, so a new one
            // cannot reach the delete dialog.
            if (identity != null) {
                Spacer(Modifier.height(24.dp))
                SecondaryButton(
                    "Delete identity", onClick = { deleteOpen = true },
                    modifier = Modifier.padding(horizontal = 16.dp),
                    icon = Icons.Rounded.Delete, destructive = true,
                )
            }
        }
        }
      }
    }

    if (deleteOpen) {
        // Only a confirm calls onDelete; dismissing just clears the flag.
        KeelDialog(
            title = "Delete ${identity?.label}?",
            onDismiss = { deleteOpen = false },
            confirmLabel = "Delete",
            onConfirm = {
                deleteOpen = false
                onDelete()
            },
            destructive = true,
        ) {
            // Shown in the flag colour to mark the delete as destructive.
            Text(
                "Hosts that reference this identity will be left without credentials " +
                    "until you pick another. This cannot be undone.",
                style = KeelType.Body,
                color = Keel.colors.flag,
            )
        }
    }
}

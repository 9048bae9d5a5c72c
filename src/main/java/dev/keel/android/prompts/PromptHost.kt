/*
 * Renders each question a connection asks the user as a dialog: host key or certificate trust,
 * password or passphrase, keyboard-interactive prompts, username, and snippet variables. Each
 * button press completes that prompt's answer. PromptHost takes the head of the queue and sends it
 * to the one dialog for its subtype. Each dialog reads its request, keeps typed input in
 * remembered Compose state, and completes the answer on confirm, on dismiss or from an extra
 * action. Every dialog's onDismiss completes with a refusal value (REJECT or null). The trust
 * dialogs share FingerprintBlock for labelled read-only values, and the credential dialogs share
 * SaveCheckbox.
 */
package dev.keel.android.prompts

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.GppMaybe
import androidx.compose.material.icons.rounded.Key
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.Shield
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp

import dev.keel.android.feature.snippets.SnippetContext
import dev.keel.android.ui.localDate
import dev.keel.android.ui.components.Banner
import dev.keel.android.ui.components.BannerTone
import dev.keel.android.ui.components.KeelDialog
import dev.keel.android.ui.components.KeelTextField
import dev.keel.android.ui.components.MonoText
import dev.keel.android.ui.components.QuietButton
import dev.keel.android.ui.components.SecondaryButton
import dev.keel.android.ui.theme.Keel
import dev.keel.core.ssh.HostKeyDecision
import dev.keel.core.ssh.KeyboardInteractiveAnswer
import dev.keel.core.ssh.SecretAnswer

// The connection's questions, answered by completing each prompt's answer.

/** Shows the first prompt in the queue, one at a time. */
@Composable
fun PromptHost(queue: List<PendingPrompt>) {
    // An empty queue renders nothing. Later prompts stay unseen until the list passed in no longer
    // starts with this one.
    val prompt = queue.firstOrNull() ?: return
    // A fresh instance for each prompt. Local dialog state must never survive into
    // the next question.
    key(prompt.id) {
        // Each subtype maps to exactly one dialog, which receives the prompt itself so its buttons
        // can complete that prompt's own answer.
        when (prompt) {
            is PendingPrompt.HostKey -> HostKeyDialog(prompt)
            is PendingPrompt.Certificate -> CertificateDialog(prompt)
            is PendingPrompt.Secret -> SecretDialog(prompt)
            is PendingPrompt.Interactive -> InteractiveDialog(prompt)
            is PendingPrompt.Username -> UsernameDialog(prompt)
            is PendingPrompt.Variables -> VariablesDialog(prompt)
        }
    }
}

/** Which connection is asking. */
@Composable
private fun ContextLine(context: String?) {
    // A null context draws no line at all, so dialogs without a known connection lose no space.
    if (context != null) {
        Text(context, color = Keel.colors.ink3, style = MaterialTheme.typography.labelMedium)
    }
}

@Composable
fun HostKeyDialog(key: PendingPrompt.HostKey) {
    val request = key.request
    // For a changed key, the primary button refuses (REJECT) and there is no Cancel, so the
    // emphasised action is the safe one. Saving the new key moves to the SecondaryButton in the
    // body, and one-time use moves to the extra action. For a first-seen key, confirm saves
    // (ACCEPT_AND_SAVE), Cancel and dismiss reject, and Connect once returns ACCEPT_ONCE. Outside
    // clicks are disabled, so a stray tap cannot answer.
    KeelDialog(
        title = request.title.ifBlank {
            if (request.changed) "Host key changed" else "Trust this host?"
        },
        onDismiss = { key.answer.complete(HostKeyDecision.REJECT) },
        confirmLabel = if (request.changed) "Don't connect" else "Trust and save",
        onConfirm = {
            key.answer.complete(
                if (request.changed) HostKeyDecision.REJECT
                else HostKeyDecision.ACCEPT_AND_SAVE,
            )
        },
        dismissLabel = if (request.changed) null else "Cancel",
        keepOnOutsideTap = true,
        icon = if (request.changed) Icons.Rounded.GppMaybe else Icons.Rounded.Shield,
        extraAction = {
            QuietButton(
                text = if (request.changed) "Connect once anyway" else "Connect once",
                onClick = { key.answer.complete(HostKeyDecision.ACCEPT_ONCE) },
            )
        },
    ) {
        ContextLine(key.context)
        // A changed key gets an error banner in place of the request's message, so a
        // server-supplied message is never shown in that case.
        if (request.changed) {
            Banner(
                "The key this server sent is different from the one saved for it. If you " +
                    "didn't reinstall or re-key the server, someone may be intercepting the " +
                    "connection. Don't connect unless you know why it changed.",
                tone = BannerTone.Error,
            )
        } else {
            Text(
                text = request.message.ifBlank {
                    "This is the first connection to this server. Check that the fingerprint " +
                        "matches the server's before trusting it."
                },
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        FingerprintBlock(
            label = if (request.changed) "New fingerprint" else "Fingerprint",
            value = request.fingerprint,
        )
        if (request.changed) {
            // The saved fingerprint is listed only for a changed key, and only when the request
            // carries one. It sits under the new fingerprint so the two can be compared.
            request.previousFingerprint?.let { previous ->
                FingerprintBlock(label = "Saved fingerprint", value = previous)
            }
        }
        // The port is hidden only when it is 22. For example, host h on port 2222 shows "h:2222",
        // while port 22 shows just "h".
        FingerprintBlock(
            label = "Host",
            value = if (request.port == 22) request.host else "${request.host}:${request.port}",
        )
        FingerprintBlock(label = "Key type", value = request.keyType)
        if (request.changed) {
            // This is the only path that saves a changed key. It completes with ACCEPT_AND_SAVE,
            // the same value the first-seen confirm button sends.
            SecondaryButton(
                text = "Replace key and connect",
                onClick = { key.answer.complete(HostKeyDecision.ACCEPT_AND_SAVE) },
                modifier = Modifier,
                fillWidth = true,
            )
            Text(
                text = "Replacing saves the new key for this server in your vault. " +
                    "\"Connect once anyway\" uses it for this connection only.",
                color = Keel.colors.ink3,
                style = MaterialTheme.typography.bodySmall,
            )
        } else {
            Text(
                text = "\"Connect once\" doesn't save the key, so you're asked again next time.",
                color = Keel.colors.ink3,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

@Composable
private fun FingerprintBlock(label: String, value: String, mono: Boolean = true) {
    // Shows a small muted label over its value in a rounded panel. The value is monospaced by
    // default for fingerprints; callers pass mono = false for prose values such as dates or
    // reasons.
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(6.dp))
            .background(Keel.colors.deck2)
            .padding(horizontal = 10.dp, vertical = 8.dp),
    ) {
        Text(label, color = Keel.colors.ink3, style = MaterialTheme.typography.labelSmall)
        if (mono) MonoText(value, color = Keel.colors.ink) else {
            Text(value, color = Keel.colors.ink, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

@Composable
fun CertificateDialog(certificate: PendingPrompt.Certificate) {
    val request = certificate.request
    val replaced = request.changed
    // The port is hidden only when it is 21. For example, port 990 shows "h:990" and port 21 shows
    // "h". The host key dialog uses 22 for the same check.
    val where = if (request.port == 21) request.host else "${request.host}:${request.port}"
    // The buttons map to decisions exactly as in HostKeyDialog. Only the banner and the listed
    // certificate fields differ.
    KeelDialog(
        title = request.title.ifBlank {
            if (replaced) "Certificate changed" else "Trust this certificate?"
        },
        onDismiss = { certificate.answer.complete(HostKeyDecision.REJECT) },
        confirmLabel = if (replaced) "Don't connect" else "Trust and save",
        onConfirm = {
            certificate.answer.complete(
                if (replaced) HostKeyDecision.REJECT else HostKeyDecision.ACCEPT_AND_SAVE,
            )
        },
        dismissLabel = if (replaced) null else "Cancel",
        keepOnOutsideTap = true,
        icon = if (replaced) Icons.Rounded.GppMaybe else Icons.Rounded.Shield,
        extraAction = {
            QuietButton(
                text = if (replaced) "Connect once anyway" else "Connect once",
                onClick = { certificate.answer.complete(HostKeyDecision.ACCEPT_ONCE) },
            )
        },
    ) {
        ContextLine(certificate.context)
        // A changed certificate signed by a trusted authority gets a warning rather than an error,
        // since the request reports it as vouched for. A changed certificate without a signer gets
        // the error banner.
        if (replaced && request.vouchedBy != null) {
            Banner(
                "The certificate this server sent is different from the one saved for it. " +
                    "The new one is signed by a certificate authority this device trusts and " +
                    "is valid for this server, which is how a routine renewal looks. Don't " +
                    "connect if you didn't expect a change.",
                tone = BannerTone.Warning,
            )
        } else if (replaced) {
            Banner(
                "The certificate this server sent is different from the one saved for it. If " +
                    "the server's certificate wasn't renewed or replaced, someone may be " +
                    "intercepting the connection. Don't connect unless you know why it " +
                    "changed.",
                tone = BannerTone.Error,
            )
        } else {
            Text(
                text = request.message.ifBlank {
                    "This device can't confirm who runs this server. Check that the " +
                        "fingerprint matches the server's before trusting it."
                },
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // Exactly one of these blocks appears: the trusted signer when there is one, or else the
        // request's reason for not trusting it automatically.
        if (request.vouchedBy != null) {
            FingerprintBlock(
                label = "Signed by",
                value = "${request.vouchedBy}, a certificate authority this device trusts",
                mono = false,
            )
        } else {
            FingerprintBlock(
                label = "Why it isn't trusted automatically",
                value = request.reason,
                mono = false,
            )
        }
        FingerprintBlock(label = "Server", value = where)
        FingerprintBlock(
            label = if (replaced) "New fingerprint (SHA-256)" else "Fingerprint (SHA-256)",
            value = request.fingerprint,
        )
        if (replaced) {
            request.previousFingerprint?.let { previous ->
                FingerprintBlock(label = "Saved fingerprint", value = previous)
            }
        }
        FingerprintBlock(label = "Issued to", value = request.subject)
        FingerprintBlock(label = "Issued by", value = request.issuer)
        // Both ends of the validity range go through day, so they display in the same local date
        // form.
        FingerprintBlock(
            label = "Valid",
            value = "${day(request.notBefore)} to ${day(request.notAfter)}",
            mono = false,
        )
        if (replaced) {
            SecondaryButton(
                text = "Replace certificate and connect",
                onClick = { certificate.answer.complete(HostKeyDecision.ACCEPT_AND_SAVE) },
                modifier = Modifier,
                fillWidth = true,
            )
            Text(
                text = "Replacing saves the new certificate for this server in your vault. " +
                    "\"Connect once anyway\" uses it for this connection only.",
                color = Keel.colors.ink3,
                style = MaterialTheme.typography.bodySmall,
            )
        } else {
            Text(
                text = "Trusting saves the certificate in your vault, so Keel connects " +
                    "without asking next time and warns you if it changes. \"Connect once\" " +
                    "doesn't save it.",
                color = Keel.colors.ink3,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/** The whole row toggles; `onCheckedChange = null` keeps the box display-only. */
@Composable
private fun SaveCheckbox(checked: Boolean, onChange: (Boolean) -> Unit, label: String) {
    // The row, not the box, handles the tap and carries the Checkbox role. The 48dp minimum height
    // gives the whole label a full touch target. A tap passes the flipped value to onChange, and
    // the caller owns the state and decides whether to store it.
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .clip(RoundedCornerShape(6.dp))
            .clickable(role = Role.Checkbox) { onChange(!checked) },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Because the box itself takes no clicks, a tap anywhere in the row toggles it exactly
        // once.
        Checkbox(
            checked = checked,
            onCheckedChange = null,
            colors = CheckboxDefaults.colors(
                checkedColor = Keel.colors.signal,
                uncheckedColor = Keel.colors.ink3,
                checkmarkColor = Keel.colors.signalInk,
            ),
        )
        Spacer(Modifier.width(8.dp))
        Text(label, color = Keel.colors.ink, style = MaterialTheme.typography.bodyMedium)
    }
}

@Composable
fun SecretDialog(secret: PendingPrompt.Secret) {
    val request = secret.request
    // Starts empty for every prompt, because PromptHost's key(prompt.id) discards remembered state
    // between prompts.
    var text by remember { mutableStateOf("") }
    // When the request is about replacing a saved password, the box starts ticked. The initial
    // value is read once, at first composition.
    var save by remember { mutableStateOf(request.replaceSaved) }
    // Shared by the confirm button and the keyboard's Done action, so both refuse an empty field.
    // A value of only spaces still counts as non-empty and is submitted unchanged.
    val submit = { if (text.isNotEmpty()) secret.answer.complete(SecretAnswer(text, save)) }

    KeelDialog(
        title = request.title.ifBlank {
            if (secret.passphrase) "Key passphrase" else "Password"
        },
        onDismiss = { secret.answer.complete(null) },
        confirmLabel = if (secret.passphrase) "Unlock key" else "Sign in",
        confirmEnabled = text.isNotEmpty(),
        onConfirm = submit,
        icon = if (secret.passphrase) Icons.Rounded.Key else Icons.Rounded.Lock,
    ) {
        ContextLine(secret.context)
        if (request.message.isNotBlank()) {
            Text(request.message, style = MaterialTheme.typography.bodyMedium)
        }
        KeelTextField(
            value = text,
            onValueChange = { text = it },
            label = if (secret.passphrase) "Passphrase" else "Password",
            isPassword = true,
            error = if (request.retry) {
                if (secret.passphrase) "That passphrase didn't work. Try again."
                else "That password didn't work. Try again."
            } else null,
            imeAction = ImeAction.Done,
            onImeAction = submit,
        )
        // The checkbox appears only when the request allows saving. In the label choice, the
        // passphrase case is checked before replaceSaved, so a passphrase prompt never shows the
        // replace label.
        if (request.allowSave) {
            SaveCheckbox(
                checked = save,
                onChange = { save = it },
                label = when {
                    secret.passphrase -> "Save passphrase in the vault"
                    request.replaceSaved -> "Replace the saved password"
                    else -> "Save password in the vault"
                },
            )
        }
    }
}

@Composable
fun InteractiveDialog(interactive: PendingPrompt.Interactive) {
    val request = interactive.request
    // Holds one empty string per server prompt, in the same order. The size is fixed at first
    // composition, and each index matches one field below.
    val answers = remember { mutableStateListOf(*Array(request.prompts.size) { "" }) }
    var save by remember { mutableStateOf(false) }

    // Confirm is always enabled, so the answer may contain empty strings. answers.toList() sends a
    // snapshot copy, not the live state list.
    KeelDialog(
        title = request.title.ifBlank { "Server asks" },
        onDismiss = { interactive.answer.complete(null) },
        confirmLabel = "Continue",
        onConfirm = {
            interactive.answer.complete(KeyboardInteractiveAnswer(answers.toList(), save))
        },
        icon = Icons.Rounded.Lock,
    ) {
        ContextLine(interactive.context)
        request.instructions?.takeIf(String::isNotBlank)?.let {
            Text(it, style = MaterialTheme.typography.bodyMedium)
        }
        // The label is cleaned before display. For example, " Password: " trims to "Password:" and
        // then loses the colon, becoming "Password". A blank label becomes "Response". Prompts
        // without echo are masked. Only the last field's Done submits; earlier fields use Next
        // with no action of their own.
        request.prompts.forEachIndexed { index, prompt ->
            KeelTextField(
                value = answers[index],
                onValueChange = { answers[index] = it },
                label = prompt.text.trim().trimEnd(':').ifBlank { "Response" },
                isPassword = !prompt.echo,
                imeAction = if (index == request.prompts.lastIndex) ImeAction.Done
                else ImeAction.Next,
                onImeAction = if (index == request.prompts.lastIndex) {
                    { interactive.answer.complete(KeyboardInteractiveAnswer(answers.toList(), save)) }
                } else null,
            )
        }
        if (request.allowSave) {
            // Saving is off by default, unlike SecretDialog, which starts from replaceSaved.
            SaveCheckbox(checked = save, onChange = { save = it }, label = "Save as this host's password")
        }
    }
}

@Composable
fun UsernameDialog(username: PendingPrompt.Username) {
    var input by remember { mutableStateOf("") }
    // Confirm is enabled only for a non-blank entry, and the answer is trimmed. For example, "
    // root " completes as "root", and "   " cannot be sent.
    KeelDialog(
        title = username.request.title.ifBlank { "Username" },
        onDismiss = { username.answer.complete(null) },
        confirmLabel = "Continue",
        confirmEnabled = input.isNotBlank(),
        onConfirm = { username.answer.complete(input.trim()) },
        icon = Icons.Rounded.Person,
    ) {
        ContextLine(username.context)
        Text(
            "Which user should sign in to ${username.request.host}?",
            style = MaterialTheme.typography.bodyMedium,
        )
        // Done applies the same non-blank check and trimming as the confirm button, so either way
        // of submitting gives the same result.
        KeelTextField(
            value = input,
            onValueChange = { input = it },
            label = "Username",
            singleLine = true,
            imeAction = ImeAction.Done,
            onImeAction = {
                if (input.isNotBlank()) username.answer.complete(input.trim())
            },
        )
    }
}

@Composable
fun VariablesDialog(variables: PendingPrompt.Variables) {
    // Each variable starts at its default value, or empty when it has none.
    val values = remember {
        // Keys the map by variable name. If two definitions share a name, the later default
        // overwrites the earlier one, and both fields edit that single entry.
        mutableStateMapOf<String, String>().apply {
            for (definition in variables.request.variables) {
                put(definition.name, definition.defaultValue ?: "")
            }
        }
    }
    // Run completes with a snapshot of every value, including empty ones. Skip and dismiss both
    // complete with null, so the caller can tell skipping apart from running with blanks.
    KeelDialog(
        title = variables.request.title.ifBlank { "Startup snippet" },
        onDismiss = { variables.answer.complete(null) },
        confirmLabel = "Run",
        dismissLabel = "Skip",
        onConfirm = { variables.answer.complete(values.toMap()) },
    ) {
        ContextLine(variables.context)
        val script = variables.request.script
        // When a script is present, SnippetContext is shown and the request's message is not.
        // SnippetContext receives the same live map the fields below edit.
        if (script != null) {
            SnippetContext(
                description = variables.request.description,
                script = script,
                values = values,
                autoRun = variables.request.autoRun,
            )
        } else if (variables.request.message.isNotBlank()) {
            Text(variables.request.message, style = MaterialTheme.typography.bodyMedium)
        }
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // One single-line field per definition, in definition order. orEmpty covers a name
            // missing from the map.
            for (definition in variables.request.variables) {
                KeelTextField(
                    value = values[definition.name].orEmpty(),
                    onValueChange = { values[definition.name] = it },
                    label = definition.name,
                    singleLine = true,
                )
            }
        }
    }
}

/**
 * Formats epoch milliseconds as a local date for the certificate's validity range.
 */
private fun day(epochMillis: Long): String {
    return localDate(epochMillis)
}

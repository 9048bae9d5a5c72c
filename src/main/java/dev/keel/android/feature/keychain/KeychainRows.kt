/*
 * The two Keychain list rows: a key (label, type, short fingerprint, usage) and an identity
 * (label, account, what it signs in with, usage). Both are KeelRows that open their item on a tap.
 */
package dev.keel.android.feature.keychain

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Key
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.Verified
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import dev.keel.android.ui.components.GlyphTile
import dev.keel.android.ui.components.KeelRow
import dev.keel.android.ui.theme.Keel

/** One key in the Keys list; [selected] marks the key open beside the list, [onClick] opens it. */
@Composable
fun KeyRow(key: KeyRowUi, selected: Boolean, onClick: () -> Unit) {
    KeelRow(
        title = key.label,
        subtitle = keyTypeLabel(key.type, key.bits) + "\n" + shortFingerprint(key.fingerprint) +
            " · " + usageText(key.usedBy),
        leading = { GlyphTile(Icons.Rounded.Key) },
        trailing = {
            if (key.hasCertificate) Icon(Icons.Rounded.Verified, "Has a certificate", tint = Keel.colors.ink3)
            if (key.hasPassphrase) Icon(Icons.Rounded.Lock, "Passphrase protected", tint = Keel.colors.ink3)
        },
        onClick = onClick,
        selected = selected,
        showChevron = true,
    )
}

/** One identity in the Identities list; [selected] marks the one open beside the list. */
@Composable
fun IdentityRow(identity: IdentityRowUi, selected: Boolean, onClick: () -> Unit) {
    val auth = listOfNotNull(identity.keyLabel?.let { "key $it" }, "password".takeIf { identity.hasPassword })
        .joinToString(" + ").ifEmpty { "no key or password" }
    KeelRow(
        title = identity.label,
        subtitle = "${identity.username} · $auth · ${usageText(identity.usedBy)}",
        leading = { GlyphTile(Icons.Rounded.Person) },
        onClick = onClick,
        selected = selected,
        showChevron = true,
    )
}

/** "Unused", "1 use", "3 uses". */
private fun usageText(n: Int): String = when (n) {
    0 -> "unused"
    1 -> "1 use"
    else -> "$n uses"
}

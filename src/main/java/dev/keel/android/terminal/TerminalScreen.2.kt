/*
 * Maps a session's key exchange and host key names to a post-quantum level through pqLevel, then
 * to words and a coloured badge. pqWords returns a pair whose first part is the full spoken
 * explanation and whose second is the short visible label. PqBadge calls both pqLevel and pqWords
 * on the same inputs, using the level for colour and mark shape and the words for text and
 * accessibility. In compact mode a remembered open flag, flipped by taps, decides whether the
 * label shows beside the mark.
 */
package dev.keel.android.terminal

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import dev.keel.android.ui.theme.Keel
import kotlin.Pair

/**
 * The spoken description and the short label for the session's post-quantum level.
 */
fun pqWords(
    kex: String,
    hostKey: String?,
): Pair<String, String> =
    when (pqLevel(kex, hostKey)) {
        // Each branch builds the pair with infix to, spoken sentence first and short label second,
        // which PqBadge destructures in that order.
        PqLevel.FULL ->
            "Post-quantum secure: key exchange $kex, host key $hostKey" to
                "Post-quantum secure"

        // A null hostKey drops the parenthesised name, so the sentence reads "The server's host
        // key is not post-quantum".
        PqLevel.PARTIAL ->
            "Post-quantum key exchange only: the key exchange is $kex, so a recording of this " +
                "session can\u2019t be decrypted later. The server\u2019s host key" +
                (hostKey?.let { " ($it)" } ?: "") + " is not post-quantum, so the proof of who " +
                "the server is rests on a classical key. The server needs an ssh-mldsa44-ed25519 " +
                "host key (OpenSSH 10.6 or later)." to
                "Post-quantum key exchange only"

        PqLevel.CLASSICAL ->
            "Not post-quantum: this session\u2019s key exchange is $kex. A recording of it could " +
                "be decrypted later. The server needs OpenSSH 9.9 or later (and post-quantum key " +
                "exchange left on for this host)." to
                "Not post-quantum"
    }

/** The post-quantum badge. [compact] shows only the mark until tapped; the colour is always kept. */
@Composable
internal fun PqBadge(
    kex: String,
    hostKey: String?,
    compact: Boolean = false,
) {
    val c = Keel.colors
    val level = pqLevel(kex, hostKey)
    val (spoken, label) = pqWords(kex, hostKey)
    // One tone colours both the mark and the label, so even the compact badge shows the level by
    // colour.
    val tone =
        when (level) {
            PqLevel.FULL -> c.sea
            PqLevel.PARTIAL -> c.ink3
            PqLevel.CLASSICAL -> c.coral
        }

    // In compact mode a tap toggles the label.
    var open by remember { mutableStateOf(false) }
    // Only the compact badge is clickable; the click label swaps with open, so a screen reader
    // announces the action a tap will take next.
    val interact =
        if (compact) {
            Modifier.clickable(
                onClickLabel = if (open) "Hide" else "Show what this means",
                onClick = { open = !open },
            )
        } else {
            Modifier
        }
    // Padding comes after the click modifier, so the padded area is part of the tap target. The
    // content description is the spoken sentence, so screen readers hear the full explanation even
    // while compact hides the label.
    Row(
        modifier =
            // The clip keeps the ripple inside the rounded shape.
            Modifier
                .clip(RoundedCornerShape(4.dp))
                .then(interact)
                .padding(horizontal = 2.dp, vertical = 2.dp)
                .semantics { contentDescription = spoken },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Sized to the body text's line height.
        val mark = with(LocalDensity.current) { MaterialTheme.typography.bodyMedium.lineHeight.toDp() }
        // FULL passes false for both flags; at most one flag is ever true.
        PqMark(
            size = mark,
            color = tone,
            classical = level == PqLevel.CLASSICAL,
            partial = level == PqLevel.PARTIAL,
        )
        // A non-compact badge always shows the label; a compact one shows it only after a tap sets
        // open.
        if (!compact || open) {
            Spacer(Modifier.width(4.dp))
            Text(
                text = label,
                style = MaterialTheme.typography.labelSmall,
                color = tone,
                maxLines = 1,
            )
        }
    }
}

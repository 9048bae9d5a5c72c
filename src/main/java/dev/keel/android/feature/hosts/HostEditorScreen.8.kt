/*
 * Turns FTP encoding and security settings into display text and provides a radio group for
 * choosing the security mode. ftpSecurityLabel and ftpSecurityHint supply the two lines of text
 * for each row of FtpSecurityChoice. The composable keeps no state of its own: the caller passes
 * the current selection in and gets taps back through onSelect. A warning banner appears only
 * while the selection passed in is NONE.
 */
package dev.keel.android.feature.hosts

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import dev.keel.android.ui.components.Banner
import dev.keel.android.ui.components.BannerTone
import dev.keel.android.ui.theme.Keel
import dev.keel.core.model.FtpSecurity

/**
 * Any value other than "latin1" in any letter case is labelled UTF-8, including empty or unknown
 * strings; "LATIN1" gives the Latin-1 label, while "ascii" gives "UTF-8".
 */
fun ftpEncodingLabel(e: String): String =
    when {
        e.equals("latin1", ignoreCase = true) -> "Latin-1 (ISO 8859-1)"
        else -> "UTF-8"
    }

/**
 * The when has no else branch, so adding an FtpSecurity entry stops compilation until a label is
 * added here.
 */
fun ftpSecurityLabel(s: FtpSecurity): String =
    when (s) {
        FtpSecurity.EXPLICIT -> "Explicit TLS — recommended"
        FtpSecurity.IMPLICIT -> "Implicit TLS"
        FtpSecurity.NONE -> "No encryption"
    }

/**
 * Like the label function, this must cover every entry, so each new mode also needs its own hint.
 */
fun ftpSecurityHint(s: FtpSecurity): String =
    when (s) {
        FtpSecurity.EXPLICIT -> "Connects as FTP, then switches to TLS before signing in (AUTH TLS). Usually port 21."
        FtpSecurity.IMPLICIT -> "TLS from the first byte. Usually port 990."
        FtpSecurity.NONE -> "Plain FTP, for servers that offer nothing else."
    }

// --- FTPS security choice ----------------------------------------------------

@Composable
fun FtpSecurityChoice(
    selected: FtpSecurity,
    onSelect: (FtpSecurity) -> Unit,
    hint: String? = null,
) {
    Column {
        Text("Security", color = Keel.colors.ink3, style = MaterialTheme.typography.labelMedium)
        Spacer(Modifier.height(4.dp))
        // selectableGroup groups the rows for accessibility services, so they are treated as one
        // radio set.
        Column(Modifier.selectableGroup()) {
            // Rows appear in the declaration order of FtpSecurity, and only the row equal to
            // selected is marked as chosen.
            for (security in FtpSecurity.entries) {
                // The whole row is the tap target, at least 52dp tall. Clipping comes before
                // selectable so the click ripple stays inside the rounded corners.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .heightIn(min = 52.dp)
                        .clip(RoundedCornerShape(6.dp))
                        .selectable(
                            selected = security == selected,
                            onClick = { onSelect(security) },
                            role = Role.RadioButton,
                        )
                        .padding(vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // onClick is null so the button does not handle taps itself; the row's
                    // selectable takes them, which avoids a second click handler and duplicate
                    // semantics.
                    RadioButton(
                        selected = security == selected,
                        onClick = null,
                        colors = RadioButtonDefaults.colors(
                            selectedColor = Keel.colors.signal,
                            unselectedColor = Keel.colors.ink3,
                        ),
                    )
                    Spacer(Modifier.width(12.dp))
                    // With weight(1f), the text takes the width left after the button and wraps
                    // instead of pushing past the row's edge.
                    Column(Modifier.weight(1f)) {
                        Text(
                            ftpSecurityLabel(security),
                            color = Keel.colors.ink,
                            style = MaterialTheme.typography.bodyLarge,
                        )
                        Text(
                            ftpSecurityHint(security),
                            color = Keel.colors.ink3,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
        }
        // The caller's extra hint is shown below all the rows, and only when it is not null.
        hint?.let {
            Text(it, color = Keel.colors.ink3, style = MaterialTheme.typography.bodySmall)
        }
        // The banner follows the selected value passed in, so it appears only after the caller
        // handles onSelect and passes NONE back.
        if (selected == FtpSecurity.NONE) {
            Spacer(Modifier.height(8.dp))
            Banner(
                "Not encrypted: the password and the files travel unencrypted, so anyone on the " +
                    "network between this phone and the server can read them.",
                tone = BannerTone.Warning,
            )
        }
    }
}

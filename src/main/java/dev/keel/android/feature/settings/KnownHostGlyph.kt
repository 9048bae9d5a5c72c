/*
 * Picks the leading icon tile of a known-host row from a single flag, so certificate entries and
 * host keys look different at a glance.
 */
package dev.keel.android.feature.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.Shield
import androidx.compose.runtime.Composable
import dev.keel.android.ui.components.GlyphTile
import dev.keel.android.ui.theme.Keel

// Leading glyph of a known-host row: a lock for FTPS certificates, a shield otherwise.
@Composable
internal fun KnownHostGlyph(cert: Boolean): Unit {
    // Only the lock gets a content description; the shield passes null.
    GlyphTile(
        icon = if (cert) Icons.Rounded.Lock else Icons.Rounded.Shield,
        tint = Keel.colors.sea,
        contentDescription = if (cert) "FTPS certificate" else null,
    )
}

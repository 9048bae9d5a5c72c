/*
 * Builds one known-host row from an index into the captured list. It classifies the entry as a
 * certificate or a host key, formats the title and a fingerprint subtitle, and attaches the glyph
 * and the forget button that share confirmDelegate.
 */
package dev.keel.android.feature.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import dev.keel.android.ui.components.KeelRow
import dev.keel.core.keys.KnownHosts
import dev.keel.core.model.KnownHost

// Renders the known-host row at the given index.
class KnownHostItemContent(
    private val items: List<KnownHost>,
    private val confirmDelegate: MutableState<KnownHost?>,
) {
    @Composable
    @Suppress("UNUSED_PARAMETER")
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val host = items[index]
        // This flag decides the icon, the title rule and the subtitle label below.
        val cert = KnownHosts.isCertificate(host)
        // The subtitle is shown in monospace over up to six lines, so a long fingerprint wraps
        // instead of being cut.
        KeelRow(
            // The port is left out for port 22 and for entries that already carry it ("[host]:port") or are hashed ("|...").
            title = if (!cert && (host.port == 22 || host.host.startsWith("[") || host.host.startsWith("|"))) {
                host.host
            } else {
                // Certificate entries always show the port. For example, a certificate for "files"
                // on port 990 gives "files:990", and so does a plain key for "files" on port 2222.
                host.host + ":" + host.port
            },
            subtitle = (if (cert) "FTPS certificate" else host.keyType) + " · " + host.fingerprint,
            monoSubtitle = true,
            subtitleMaxLines = 6,
            leading = { KnownHostGlyph(cert) },
            trailing = { ForgetHostButton(host, confirmDelegate) },
        )
    }
}

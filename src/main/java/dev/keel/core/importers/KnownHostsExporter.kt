/*
 * Turns stored known-host records into one text body for export. render reads nothing but its
 * argument and keeps no state.
 */
package dev.keel.core.importers

import dev.keel.core.model.KnownHost

/**
 * Renders vault records as an OpenSSH `known_hosts` body.
 *
 * Deleted records, X.509 certificate pins and empty key blobs are skipped,
 * hashed entries render verbatim (they already are `|1|salt|hash` hosts),
 * and plain entries on a port other than 0 or 22 use ssh's `[host]:port`
 * convention. The line set is sorted and deduplicated so the export is
 * stable across renders. Returns `(body, exported)`.
 */
object KnownHostsExporter {

    fun render(entries: List<KnownHost>): Pair<String, Int> {
        // The sorted set compares whole lines. Records that differ only in fields left out of the
        // line, such as fingerprint or vault, therefore collapse into one.
        val lines = entries.asSequence()
            .filter { it.deleted != true && it.keyType != "x509" && it.publicKey.isNotEmpty() }
            .map { e ->
                val hosts = if (e.host.startsWith("|1|") || e.port == 0 || e.port == 22) {
                    // A hashed host keeps its text whatever its port.
                    e.host
                } else {
                    "[${e.host}]:${e.port}"
                }
                "$hosts ${e.keyType} ${e.publicKey}"
            }
            .toSortedSet()
        // The header is added only when some line is left, so empty input gives "" and 0.
        val body =
            if (lines.isEmpty()) {
                ""
            } else {
                "# Exported from Keel\n" + lines.joinToString("\n") + "\n"
            }
        // The count is distinct lines, not input records.
        return body to lines.size
    }
}

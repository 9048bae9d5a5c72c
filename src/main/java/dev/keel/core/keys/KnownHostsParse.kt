package dev.keel.core.keys

/** Result of [KnownHosts.parse]: importable entries plus skipped-line notes. */
data class KnownHostsParse(val entries: List<ParsedKnownHost>, val warnings: List<String>)

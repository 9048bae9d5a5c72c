package dev.keel.core.importers

/** Counts of created, skipped and invalid entries from an import. */
data class ImportResult(val created: Int, val skipped: Int, val invalid: Int = 0)

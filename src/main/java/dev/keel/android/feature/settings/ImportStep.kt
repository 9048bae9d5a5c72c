/*
 * Models an import as a sealed set of steps, only one current at a time: idle, a preview of what
 * will be imported, a password prompt, or busy.
 */
package dev.keel.android.feature.settings

import dev.keel.core.importers.ImportPreview

/** The steps of an import. */
sealed interface ImportStep {
    data object Idle : ImportStep

    data class Preview(val preview: ImportPreview) : ImportStep

    /** Asks for a Keel backup's password; [error] is shown with the prompt when set. */
    data class BackupPassword(val text: String, val error: String? = null) : ImportStep

    /**
     * [what] names the work under way.
     */
    data class Busy(val what: String) : ImportStep

    /** Asks for a password for a Keel export. */
    data object ExportPassword : ImportStep
}

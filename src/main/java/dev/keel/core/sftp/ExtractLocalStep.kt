/*
 * Extracts archive arc of kind k into x through Archives.extractLocal, passing modes along.
 */
package dev.keel.core.sftp

import java.io.File

internal fun extractLocalStep(arc: File, k: Archives.Kind, x: File, modes: HashMap<String, Int>) {
    Archives.extractLocal(arc, k, x, modes)
}

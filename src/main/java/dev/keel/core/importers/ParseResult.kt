package dev.keel.core.importers

import dev.keel.core.model.PortForward
import dev.keel.core.model.SshSettings

/** The effective, import-relevant result of one directive map. */
internal class ParseResult(
    val ssh: SshSettings,
    val forwards: List<PortForward>,
    val address: String?,
)

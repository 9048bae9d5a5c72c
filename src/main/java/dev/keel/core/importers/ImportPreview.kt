package dev.keel.core.importers

import dev.keel.core.model.Group
import dev.keel.core.model.Host
import dev.keel.core.model.Identity
import dev.keel.core.model.PortForward
import dev.keel.core.model.SshKey

/**
 * Everything a source contains, expressed in Keel's own model, awaiting the
 * user's confirmation.
 *
 * Group references on hosts point at this preview's [groups].
 */
data class ImportPreview(
    val source: String,
    val hosts: MutableList<Host> = mutableListOf(),
    val groups: MutableList<Group> = mutableListOf(),
    val identities: MutableList<Identity> = mutableListOf(),
    val keys: MutableList<SshKey> = mutableListOf(),
    val forwards: MutableList<PortForward> = mutableListOf(),
    val warnings: MutableList<String> = mutableListOf(),
)

/*
 * Holds the host editor's whole screen state as one immutable snapshot: the draft being edited,
 * its inherited values, the lists offered for selection, and the save progress.
 */
package dev.keel.android.feature.hosts

import dev.keel.android.serial.SerialDeviceInfo
import dev.keel.core.model.Group
import dev.keel.core.model.Host
import dev.keel.core.model.Identity
import dev.keel.core.model.Protocol
import dev.keel.core.model.Snippet
import dev.keel.core.model.SshKey

/**
 * Every field has a default, so the no-argument constructor gives a new, unloaded editor with an
 * empty draft, empty lists, no errors and no save attempts.
 */
data class HostEditorUiState(
    val isNew: Boolean = true,
    val loaded: Boolean = false,
    val draft: HostDraft = HostDraft(),
    val inherited: Inherited = Inherited(),
    val groups: List<Group> = emptyList(),
    val identities: List<Identity> = emptyList(),
    val keys: List<SshKey> = emptyList(),
    val snippets: List<Snippet> = emptyList(),
    val otherHosts: List<Host> = emptyList(),
    /** Serial devices offered in the pick-a-port row. */
    val serialDevices: List<SerialDeviceInfo> = emptyList(),
    val errors: Map<String, String> = emptyMap(),
    val saving: Boolean = false,
    val dirty: Boolean = false,
    val saveAttempts: Int = 0,
    /** A desktop-only [Protocol] of the edited host, or null when there is none. */
    val desktopOnlyProtocol: Protocol? = null,
)

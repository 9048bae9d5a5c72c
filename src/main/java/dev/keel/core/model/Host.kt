/*
 * Models a saved remote host as a serializable data class that supplies both the entity fields
 * required by VaultEntity and the nullable connection settings required by HostSettingsLevel.
 * Properties marked @Transient are neither written nor read by kotlinx.serialization. After
 * decoding, vaultId is always "" and the three unknown values are always null until code sets
 * them, for example through copy.
 */
package dev.keel.core.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * A remote server Keel connects to.
 *
 * It holds the address details and optionally per-host overrides of the
 * connection settings.
 *
 * Every serialized field carries a default, so fields absent from the input
 * decode to their defaults.
 */
@Serializable
data class Host(
    override val id: String = "",
    @Transient override val vaultId: String = "",
    override val createdAt: Long = 0,
    override val updatedAt: Long = 0,
    override val deleted: Boolean? = null,
    /** Display name; the address is [address]. */
    val label: String = "",
    val address: String = "",
    /** Optional group this host is filed under. */
    val groupId: String? = null,
    val tags: List<String> = emptyList(),
    val notes: String? = null,
    val pinned: Boolean? = null,
    val lastConnectedAt: Long? = null,
    /** Where this host entry came from; null when unknown. */
    val source: HostSource? = null,
    override val protocol: Protocol? = null,
    override val ssh: SshSettings? = null,
    override val mosh: MoshSettings? = null,
    override val telnet: TelnetSettings? = null,
    override val serial: SerialSettings? = null,
    override val local: LocalSettings? = null,
    override val ftp: FtpSettings? = null,
    override val terminal: TerminalAppearance? = null,
    override val logSessions: Boolean? = null,
    /** A [protocol] value this version does not recognize. */
    @Transient override val unknownProtocol: String? = null,
    /** An FTP security value this version does not recognize. */
    @Transient override val unknownFtpSecurity: String? = null,
    /** A proxy type value this version does not recognize. */
    @Transient override val unknownProxyType: String? = null,
) : VaultEntity, HostSettingsLevel {

    /**
     * Declared in the class body as a getter, so kind always returns HOST. It has no backing
     * field, so it is not serialized, and it takes no part in the generated equals, hashCode or
     * copy.
     */
    override val kind: EntityKind get() = EntityKind.HOST
}

/*
 * Models a group as a serializable vault entity: identity and timestamps, display fields, an
 * optional parent link, and optional connection and terminal settings that it exposes through
 * HostSettingsLevel.
 */
package dev.keel.core.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
data class Group(
    override val id: String = "",
    @Transient override val vaultId: String = "",
    override val createdAt: Long = 0L,
    override val updatedAt: Long = 0L,
    override val deleted: Boolean? = null,

    val name: String = "",
    val parentId: String? = null,
    val color: String? = null,
    val icon: String? = null,

    override val protocol: Protocol? = null,
    override val ssh: SshSettings? = null,
    override val mosh: MoshSettings? = null,
    override val telnet: TelnetSettings? = null,
    override val serial: SerialSettings? = null,
    override val local: LocalSettings? = null,
    override val ftp: FtpSettings? = null,
    override val terminal: TerminalAppearance? = null,
    override val logSessions: Boolean? = null,

    @Transient override val unknownProtocol: String? = null,
    @Transient override val unknownFtpSecurity: String? = null,
    @Transient override val unknownProxyType: String? = null,
) : VaultEntity, HostSettingsLevel {
    /**
     * A getter without a backing field, so it is not serialized and always reports GROUP.
     */
    override val kind: EntityKind get() = EntityKind.GROUP
}

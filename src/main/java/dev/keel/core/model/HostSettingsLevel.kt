/*
 * Declares a sealed settings contract whose properties are all nullable, so any implementation can
 * leave any setting unset.
 */
package dev.keel.core.model

/**
 * Settings bearer; all values are optional.
 */
sealed interface HostSettingsLevel {
    val protocol: Protocol?
    val ssh: SshSettings?
    val mosh: MoshSettings?
    val ftp: FtpSettings?
    val telnet: TelnetSettings?
    val serial: SerialSettings?
    val local: LocalSettings?
    val terminal: TerminalAppearance?
    val logSessions: Boolean?

    /** Raw values of enums that did not match a known constant. */
    val unknownProtocol: String?
    val unknownProxyType: String?
    val unknownFtpSecurity: String?
}

package dev.keel.core.model

/**
 * Connection settings for one server after its inherited settings and its own overrides
 * have been merged. `protocol`, `logSessions`, the terminal block and each protocol block
 * are concrete. `ftp` falls back to [DEFAULT_FTP_SETTINGS], and [ftpSecurity], [ftpPassive]
 * and [ftpEncoding] are non-null helpers over its nullable fields.
 */
data class ResolvedSettings(
    val protocol: Protocol,
    val logSessions: Boolean,
    val ssh: SshSettings,
    val mosh: MoshSettings,
    val telnet: TelnetSettings,
    val serial: SerialSettings,
    val local: LocalSettings,
    val terminal: TerminalAppearance,
    val ftp: FtpSettings = DEFAULT_FTP_SETTINGS,
    /** The raw `protocol` string when it is not in the compiled [Protocol] enum set.
     *  Non-null ⇒ [hasTerminal] is false. null = the protocol resolved normally. */
    val unknownProtocol: String? = null,
    /** The raw FTP security mode when it is not one of the compiled [FtpSecurity] constants.
     *  null = the FTP security mode resolved normally. */
    val unknownFtpSecurity: String? = null,
    /** The raw proxy type when it is not one of the compiled proxy type constants.
     *  null = the proxy type resolved normally. */
    val unknownProxyType: String? = null,
) {
    /** The resolved FTP transport security, defaulting to [FtpSecurity.EXPLICIT] when unset. */
    val ftpSecurity: FtpSecurity get() = ftp.security ?: FtpSecurity.EXPLICIT

    /** The resolved FTP passive mode, defaulting to passive when unset. */
    val ftpPassive: Boolean get() = ftp.passive ?: true

    /** The resolved FTP server path encoding, defaulting to "utf-8" when unset. */
    val ftpEncoding: String get() = ftp.encoding ?: "utf-8"

    /**
     * Whether the live-terminal UI applies to this session: false for FTP, which is a
     * non-terminal protocol, and false for an [unknownProtocol].
     */
    val hasTerminal: Boolean
        get() = unknownProtocol == null && protocol != Protocol.FTP
}

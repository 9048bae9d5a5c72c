package dev.keel.core.ftp

import dev.keel.core.model.FtpSecurity
import dev.keel.core.ssh.ResolvedTarget

/**
 * Everything needed to open one FTP session: the target plus the FTP
 * settings read from it. The password is a `@Volatile` var so it can be
 * set after the login has been built.
 */
class FtpLogin(
    val target: ResolvedTarget,
    val username: String?,
    @Volatile var password: String?,
    /** Pinned certificate fingerprints for FTPS. */
    val pinned: MutableList<ByteArray>,
) {
    val security: FtpSecurity get() = target.settings.ftpSecurity
    val passive: Boolean get() = target.settings.ftpPassive

    /** Whether the configured encoding names ISO-8859-1. */
    val latin1: Boolean get() = target.settings.ftpEncoding.lowercase().let {
        it == "latin1" || it == "latin-1" || it == "iso-8859-1"
    }

    val where: String get() = target.where
}

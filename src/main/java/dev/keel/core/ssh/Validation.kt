/*
 * Gathers the pre-connection checks that throw a KeelException with a stable code and a message a
 * person can act on. It also builds the errors for settings this build can't read. The rules
 * themselves come from FieldValidation; this object adds the codes and messages.
 */
package dev.keel.core.ssh

import dev.keel.core.KeelException
import dev.keel.core.model.FieldValidation

/**
 * Checks on hosts and usernames before a connection is started, and the errors for settings this build doesn't know.
 */
public object Validation {
    public const val UNKNOWN_PROXY: String =
        "This host's proxy uses a type that this version of Keel doesn't know. Update Keel, or choose another proxy in the host's settings."
    public const val UNKNOWN_FORWARD_TYPE: String =
        "This port forward uses a type that this version of Keel doesn't know. Update Keel to start it."
    /**
     * Both delegate straight to FieldValidation and add no rule of their own.
     */
    public fun isSafeToken(s: String): Boolean = FieldValidation.isSafeToken(s)
    public fun isSafeEnvKey(s: String): Boolean = FieldValidation.isSafeEnvKey(s)

    internal fun checkHost(t: ResolvedTarget) {
        // An empty address is refused before FieldValidation is consulted, so both cases share the
        // INVALID code and message.
        if (t.address.isEmpty() || !FieldValidation.isValidHost(t.address)) {
            throw KeelException(
                "INVALID",
                "The address of ${t.label} is not valid (use letters, digits, dots and dashes; no spaces, quotes or a leading '-'). Edit the host.",
            )
        }
    }

    internal fun checkNotSsh(t: ResolvedTarget) {
        // The unknown protocol is checked before FTP, so a host with both reports UNKNOWN_PROTOCOL
        // with the protocol string from its settings.
        t.settings.unknownProtocol?.let { throw unknownProtocol(t.label, it) }
        // FTP hosts fail with NOT_SSH, and the message points the user to the file browser instead
        // of a terminal.
        if (t.isFtp) throw KeelException(
            "NOT_SSH",
            "${t.label} is an FTP host. It has files only, so it opens in the file browser, not in a terminal.",
        )
    }

    /** The error left when a host's connection type is one this build cannot open. */
    public fun unknownProtocol(label: String, protocol: String): KeelException = KeelException(
        "UNKNOWN_PROTOCOL",
        "$label uses a connection type (“$protocol”) that this version of Keel can't open. Update Keel to connect to it.",
    )

    /** The error left when a host asks for an FTP security mode this build does not know. */
    public fun unknownFtpSecurity(label: String): KeelException = KeelException(
        "FTP_SECURITY",
        "$label uses an FTP security setting that this version of Keel doesn't know. Update Keel, or choose Explicit TLS, Implicit TLS or No encryption in the host's settings.",
    )
    internal fun checkUsername(u: String, label: String) {
        // This uses the same INVALID code as checkHost, so only the message tells the two apart.
        if (!FieldValidation.isValidUsername(u)) {
            throw KeelException(
                "INVALID",
                "The username for $label is not valid (use letters, digits, dots and dashes; no spaces, quotes or a leading '-'). Edit the host or identity.",
            )
        }
    }
}

package dev.keel.core.keys

/** A parsed SSH private key together with its public half. */
data class ParsedPrivateKey(
    /** wire algorithm name */
    val sshType: String,
    val bits: Int,
    /** single-line public key */
    val publicKey: String,
    val fingerprint: String,
    val comment: String?,
    /** was it passphrase-protected */
    val encrypted: Boolean,
    val privateKey: String,
    val needsPassphrase: Boolean,
) {
    /** Coarse key type derived from [sshType]. */
    val type: String get() = SshKeys.keyTypeOf(sshType)
}

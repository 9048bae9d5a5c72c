package dev.keel.core.keys

import java.util.Base64

/** A parsed SSH public key. */
data class PublicKeyInfo(
    val sshType: String,
    /** the SSH wire blob (the key material proper) */
    val blob: ByteArray,
    /** optional trailing comment */
    val comment: String?,
    val fingerprint: String,
) {
    /** base64 of the wire blob */
    val base64: String get() = Base64.getEncoder().encodeToString(blob)

    /** reconstructed `<type> <base64>` (no comment) */
    val keyPart: String get() = "$sshType $base64"
}

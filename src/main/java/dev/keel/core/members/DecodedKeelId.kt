/*
 * Holds decoded id parts; keys and fingerprint are recomputed from bundle on every access.
 */
package dev.keel.core.members

data class DecodedKeelId(
    val bundle: ByteArray, val name: String, val memberId: String,
) {
    val keys: PublicKeys get() = KeelIds.decodeBundle(bundle)
    val fingerprint: List<String> get() = KeelIds.fingerprint(bundle)
}

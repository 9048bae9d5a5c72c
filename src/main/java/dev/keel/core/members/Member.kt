/*
 * Member entry with decoded keys; its fingerprint is computed lazily, once, on first access.
 */
package dev.keel.core.members

class Member(
    val id: String,
    val name: String,
    val bundle: ByteArray,
    val keys: PublicKeys,
    val addedBy: String,
    val addedAt: Long,
    val addedIn: Int,
) {
    val fingerprint: List<String> by lazy { KeelIds.fingerprint(bundle) }
}

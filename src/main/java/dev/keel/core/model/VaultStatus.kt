/*
 * Snapshot of vault state; a master password counts as set only when protectors contains
 * "password".
 */
package dev.keel.core.model

data class VaultStatus(
    val initialized: Boolean,
    val locked: Boolean,
    val protectors: List<String>,
    val vaults: List<VaultMeta>,
) {
    val hasMasterPassword: Boolean get() = "password" in protectors
}

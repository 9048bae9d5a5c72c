package dev.keel.android.feature.keychain

/** An identity row: its label, the account [username], the bound key's label ([keyLabel], null when no key
 *  is bound), whether a password is saved, and a usage count. */
data class IdentityRowUi(
    val id: String,
    val label: String,
    val username: String,
    val keyLabel: String?,
    val hasPassword: Boolean,
    val usedBy: Int,
)

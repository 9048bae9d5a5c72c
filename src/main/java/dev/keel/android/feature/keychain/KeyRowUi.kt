package dev.keel.android.feature.keychain

/** A key, shown by label · `type bits` + fingerprint; [usedBy] is a usage count, [hasPassphrase] marks that
 *  it's stored encrypted, [hasCertificate] that a user certificate is attached. */
data class KeyRowUi(
    val id: String,
    val label: String,
    val type: String,
    val bits: Int?,
    val fingerprint: String,
    val usedBy: Int,
    val hasPassphrase: Boolean,
    val hasCertificate: Boolean,
)

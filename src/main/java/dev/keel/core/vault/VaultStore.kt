/*
 * Separates SSH credential fields from other settings and merges them back: splitCredentials
 * yields stripped settings plus an overlay, and overlayOnto reapplies the overlay onto a base.
 */
package dev.keel.core.vault

import dev.keel.core.model.SshSettings

/**
 * Splits the credential fields (username, password, key id, identity id) of [ssh] into a
 * [CredOverlay], keeping only non-empty values. The remaining settings are returned with
 * those fields cleared, or null if nothing else is set.
 */
internal fun splitCredentials(ssh: SshSettings?): Pair<SshSettings?, CredOverlay> {
    if (ssh == null) return null to CredOverlay()
    val overlay = CredOverlay(
        username = ssh.username?.takeIf { it.isNotEmpty() },
        password = ssh.password?.takeIf { it.isNotEmpty() },
        keyId = ssh.keyId?.takeIf { it.isNotEmpty() },
        identityId = ssh.identityId?.takeIf { it.isNotEmpty() },
    )
    // With all four fields cleared, equality with default SshSettings shows that only credentials
    // were set.
    val stripped = ssh.copy(username = null, password = null, keyId = null, identityId = null)
    // If nothing remains, drop the whole block.
    return (if (stripped == SshSettings()) null else stripped) to overlay
}

private fun overlayOnto(ssh: SshSettings?, o: CredOverlay): SshSettings {
    val base = ssh ?: SshSettings()
    // Overlay values win, and a null overlay field keeps the base value, so an empty-string
    // credential dropped by the split comes back as null.
    return base.copy(
        username = o.username ?: base.username,
        password = o.password ?: base.password,
        keyId = o.keyId ?: base.keyId,
        identityId = o.identityId ?: base.identityId,
    )
}

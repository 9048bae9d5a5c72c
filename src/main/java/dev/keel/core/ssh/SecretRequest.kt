package dev.keel.core.ssh

/**
 * A password or passphrase the connector needs. When [allowSave], the UI may
 * offer to also save the answer.
 *
 * [retry] marks a re-prompt after a mis-entry, and [replaceSaved] marks that
 * a save would replace an already stored credential.
 */
data class SecretRequest(
    val title: String,
    val message: String,
    val allowSave: Boolean,
    val retry: Boolean = false,
    val replaceSaved: Boolean = false,
)

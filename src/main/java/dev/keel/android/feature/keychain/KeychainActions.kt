/*
 * Callbacks from the Keychain screen, all returning nothing; opening a key or identity takes its
 * id, while generate, import and new take none.
 */
package dev.keel.android.feature.keychain

/**
 * Callbacks the Keychain screen invokes.
 */
interface KeychainActions {
    /**
     * Switches between the Keys and Identities lists.
     */
    fun setTab(tab: KeychainTab)

    /** Open the detail view of a key. */
    fun openKey(id: String)

    /** Generate a key. */
    fun generate()

    /** Import a key. */
    fun import()

    /** Open an identity for editing. */
    fun openIdentity(id: String)

    /** Start a new identity. */
    fun newIdentity()
}

/*
 * Callbacks from the key-detail view; none takes a key id, so the implementer must already hold
 * the open key.
 */
package dev.keel.android.feature.keychain

import dev.keel.core.model.Host

/**
 * Callbacks the key-detail view invokes.
 */
interface KeyDetailActions {
    fun rename(label: String)

    /** Distribute the key to the given hosts. */
    fun exportTo(hosts: List<Host>)

    /** Attach or remove (blank) a key-bound user certificate. */
    fun setCertificate(text: String)

    fun delete()

    fun close()
}

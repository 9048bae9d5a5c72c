/*
 * Declares how a sync configuration becomes a working provider.
 */
package dev.keel.core.sync

import dev.keel.core.model.SyncConfig

/** Builds a live provider for a configuration. */
interface SyncProviderFactory {
    fun create(config: SyncConfig): SyncProvider?
}

/*
 * Deletes one known host from the vault by id.
 */
package dev.keel.android.ui.nav

import dev.keel.android.di.AppContainer
import dev.keel.core.model.KnownHost

internal suspend fun deleteKnownHost(
  container: AppContainer,
  host: KnownHost,
) {
  // runCatching catches any failure from the delete and discards it.
  runCatching { container.vault.delete(listOf(host.id)) }
}

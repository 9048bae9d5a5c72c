/*
 * Deletes one known host from the vault by id; a failure is shown through the messenger.
 */
package dev.keel.android.ui.nav

import dev.keel.android.di.AppContainer
import dev.keel.core.model.KnownHost

internal suspend fun deleteKnownHost(
  container: AppContainer,
  host: KnownHost,
) {
  // A failed delete is reported, so the row never stays put without a word.
  runCatching { container.vault.delete(listOf(host.id)) }
    .onFailure { container.messenger.show(it.message ?: "Could not forget that host.") }
}

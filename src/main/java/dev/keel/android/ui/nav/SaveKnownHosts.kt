/*
 * Exports the known hosts from the vault's current snapshot to the given uri, then shows the
 * export result.
 */
package dev.keel.android.ui.nav

import android.content.Context
import android.net.Uri

import dev.keel.android.di.AppContainer

internal suspend fun saveKnownHosts(
  container: AppContainer,
  context: Context,
  uri: Uri,
) {
  container.messenger.show(
    exportKnownHosts(context, uri, container.vault.snapshot.value.knownHosts),
  )
}

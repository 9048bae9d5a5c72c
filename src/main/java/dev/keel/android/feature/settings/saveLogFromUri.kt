/*
 * A thin suspend wrapper that hands the context, log store, id and destination uri straight to
 * saveLog.
 */
package dev.keel.android.feature.settings

import android.content.Context
import android.net.Uri
import dev.keel.android.sessions.SessionLogStore

// Body of the log viewer's save coroutine: writes log [id] to [uri].
internal suspend fun saveLogFromUri(context: Context, store: SessionLogStore, id: String, uri: Uri) {
    saveLog(context, store, id, uri)
}

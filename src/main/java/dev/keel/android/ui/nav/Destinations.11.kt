/*
 * Composable route wrappers that pull shared objects from LocalAppContainer and hand them to the
 * log, log viewer and About screens, plus a helper that sends files to the system share sheet.
 * Routes read the container on each composition, while screens only receive plain values and
 * callbacks.
 */
package dev.keel.android.ui.nav

import android.content.Context
import android.content.Intent
import android.webkit.MimeTypeMap
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.FileProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import dev.keel.android.feature.settings.AboutScreen
import dev.keel.android.feature.settings.LogViewerRoute
import dev.keel.android.feature.settings.LogsScreen
import dev.keel.android.ui.LocalAppContainer
import java.io.File

@androidx.compose.runtime.Composable
fun LogsRoute(
    onOpen: (String) -> Unit,
    onDone: () -> Unit,
) {
    LogsScreen(
        logs = LocalAppContainer.current.logs.logs.collectAsStateWithLifecycle().value,
        onOpen = onOpen,
        onDone = onDone,
    )
}

@androidx.compose.runtime.Composable
fun LogRoute(id: String, onDone: () -> Unit) {
    val logs = LocalAppContainer.current.logs
    LogViewerRoute(logs = logs, id = id, onDone = onDone)
}

@androidx.compose.runtime.Composable
fun AboutRoute(onDone: () -> Unit) {
    val context = LocalContext.current
    // remember keeps the package lookup to once per composition; a failed lookup or null
    // versionName becomes an empty string.
    val version = remember {
        runCatching {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        }.getOrNull().orEmpty()
    }
    val container = LocalAppContainer.current
    AboutScreen(
        version = version,
        onDone = onDone,
        showMessage = { container.messenger.show(it) },
    )
}

/** Hands one or many on-device [files] to the system share sheet as FileProvider content URIs. */
private fun shareFiles(context: Context, files: List<File>) {
    if (files.isEmpty()) return
    val uris = ArrayList(
        files.map { f ->
            FileProvider.getUriForFile(context, "${context.packageName}.files", f)
        },
    )
    val single = files.size == 1
    val mime = if (single) {
        MimeTypeMap.getSingleton()
            .getMimeTypeFromExtension(files[0].extension.lowercase())
            ?: "application/octet-stream"
    } else {
        "*/*"
    }
    val send = if (single) {
        Intent(Intent.ACTION_SEND).apply {
            type = mime
            putExtra(Intent.EXTRA_STREAM, uris[0])
        }
    } else {
        Intent(Intent.ACTION_SEND_MULTIPLE).apply {
            type = mime
            putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
        }
    }
    // Without this read grant, the receiving app cannot open the content URIs.
    send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    // runCatching drops any failure to start the chooser, so sharing never crashes the caller.
    runCatching {
        val headline = if (single) "Share ${files[0].name}" else "Share ${files.size} files"
        context.startActivity(Intent.createChooser(send, headline))
    }
}

/*
 * Holds three Compose screens for saved records: a list of trusted hosts with a confirm step
 * before forgetting one, a list of recorded session logs, and a viewer for one log that can save
 * or delete it. The two list screens only draw what they are given and report taps through
 * callbacks. The viewer works with SessionLogStore directly: it observes the store's log list for
 * its title, reads the log text in an effect, writes exports on the IO dispatcher and deletes
 * through the store. Each confirm dialog is driven by remembered local state that a button sets
 * and that dismiss or confirm clears.
 */
package dev.keel.android.feature.settings

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.ReceiptLong
import androidx.compose.material.icons.rounded.SaveAlt
import androidx.compose.material.icons.rounded.Shield
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import dev.keel.android.sessions.SessionLogMeta
import dev.keel.android.sessions.SessionLogStore
import dev.keel.android.ui.components.EmptyState
import dev.keel.android.ui.components.KeelDialog
import dev.keel.android.ui.components.KeelIconButton
import dev.keel.android.ui.components.KeelTopBar
import dev.keel.android.ui.components.ListRow
import dev.keel.android.ui.components.MonoText
import dev.keel.android.ui.components.NavRow
import dev.keel.android.ui.components.scrolls
import dev.keel.android.ui.LocalAppContainer
import dev.keel.android.ui.formatDate
import dev.keel.android.ui.formatBytes
import dev.keel.android.ui.theme.Keel
import dev.keel.android.ui.theme.monoSmall
import dev.keel.core.keys.KnownHosts
import dev.keel.core.model.KnownHost
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** What Keel remembers about the servers you've trusted. */
@Composable
fun KnownHostsScreen(
    hosts: List<KnownHost>,
    onDelete: (KnownHost) -> Unit,
    onDone: () -> Unit,
    topInsets: WindowInsets? = null,
    onExport: (() -> Unit)? = null,
) {
    // Holds the host whose delete button was tapped; while it is non-null the confirm dialog after
    // the Scaffold is shown, and both dismiss and confirm set it back to null.
    var forgetting by remember { mutableStateOf<KnownHost?>(null) }

    Scaffold(
        topBar = {
            val certs = hosts.count(KnownHosts::isCertificate)
            val keys = hosts.size - certs
            KeelTopBar(
                title = "Known hosts",
                onBack = onDone,
                subtitle = buildList {
                    // The key phrase shows when there are keys or when there are no certificates
                    // at all, so an empty list reads "0 trusted keys"; 2 keys and 1 certificate
                    // give "2 trusted keys · 1 FTPS certificate", and 0 keys with 3 certificates
                    // give only "3 FTPS certificates".
                    if (keys > 0 || certs == 0) add(if (keys == 1) "1 trusted key" else "$keys trusted keys")
                    if (certs > 0) add(if (certs == 1) "1 FTPS certificate" else "$certs FTPS certificates")
                }.joinToString(" · "),
                windowInsets = topInsets ?: TopAppBarDefaults.windowInsets,
            )
        },
        containerColor = Keel.colors.hull,
        contentWindowInsets = WindowInsets(0),
    ) { pad ->
        when {
            // An empty list shows an explanation instead of the list, so the export row is never
            // offered when there is nothing stored.
            hosts.isEmpty() -> Box(Modifier.fillMaxSize().padding(pad)) {
                EmptyState(
                    icon = Icons.Rounded.Shield,
                    title = "No trusted servers yet",
                    body = "When you trust a server's key or FTPS certificate on first connect, it's saved here and checked every time after.",
                )
            }
            else -> LazyColumn(
                Modifier.fillMaxSize().padding(pad),
                contentPadding = PaddingValues(bottom = 32.dp),
            ) {
                // The export row appears only when a callback is supplied and at least one entry
                // is not a certificate, since certificates are left out of the export; a list
                // holding only certificates would produce nothing to export.
                if (onExport != null && hosts.any { !KnownHosts.isCertificate(it) }) {
                    item(key = "export") {
                        NavRow(
                            title = "Export to a known_hosts file",
                            summary = "For ssh and other tools. FTPS certificates are left out.",
                            icon = Icons.Rounded.SaveAlt,
                            onClick = onExport,
                        )
                    }
                }
                // Sorting by id makes the row order independent of the order the caller passes;
                // the same id is the LazyColumn key, so ids must be unique, because Compose
                // rejects a key used twice.
                val rows = hosts.sortedBy { it.id }
                items(rows, key = { it.id }) { kh ->
                    ListRow(
                        title = KnownHosts.hostToken(kh.host, kh.port),
                        subtitle = buildString {
                            // Builds a line such as "<PROTOCOL> · <kind> <fingerprint> · trusted
                            // <date>": FTPS for a certificate, else SSH; the trusted part is added
                            // only when the entry's creation time is known.
                            append(if (KnownHosts.isCertificate(kh)) "FTPS" else "SSH")
                            append(" · ")
                            append(KnownHosts.kindLabel(kh))
                            append(" ")
                            append(kh.fingerprint)
                            kh.createdAt.takeIf { it > 0 }?.let { append(" · trusted ").append(formatDate(it)) }
                        },
                        leading = {
                            androidx.compose.material3.Icon(Icons.Rounded.Shield, null,
                                Modifier.size(18.dp), tint = Keel.colors.inkMute)
                        },
                        trailing = {
                            IconButton(onClick = { forgetting = kh }) {
                                // Tapping only records which host to forget; nothing is removed
                                // until the dialog is confirmed.
                                androidx.compose.material3.Icon(Icons.Rounded.Delete, "Forget this server", tint = Keel.colors.inkMute)
                            }
                        },
                    )
                }
            }
        }
    }

    // The dialog wording depends on whether the entry is a certificate; on confirm, the state is
    // cleared before onDelete runs, so the dialog closes whatever the caller does with the list.
    forgetting?.let { kh ->
        val cert = KnownHosts.isCertificate(kh)
        KeelDialog(
            title = if (cert) "Forget this certificate?" else "Forget this key?",
            onDismiss = { forgetting = null },
            confirmLabel = "Forget",
            onConfirm = {
                forgetting = null
                onDelete(kh)
            },
            destructive = true,
        ) {
            // Certificates are described by host and port, since the prompt comes back when
            // opening files on that port, while keys are described by host alone.
            Text(
                if (cert) "You'll be asked to check the certificate again the next time you open files on ${kh.host}:${kh.port}."
                else "You'll be asked to check the fingerprint again the next time you connect to ${kh.host}.",
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

/** Recorded session logs. */
@Composable
fun LogsScreen(
    logs: List<SessionLogMeta>,
    onOpen: (String) -> Unit,
    onDone: () -> Unit,
    topInsets: WindowInsets? = null,
) {
    // Shows logs in the order given, with no sorting, and passes only the tapped log's id to
    // onOpen.
    Scaffold(
        topBar = {
            KeelTopBar(
                title = "Session logs",
                onBack = onDone,
                windowInsets = topInsets ?: TopAppBarDefaults.windowInsets,
            )
        },
        containerColor = Keel.colors.hull,
        contentWindowInsets = WindowInsets(0),
    ) { pad ->
        when {
            logs.isEmpty() -> Box(Modifier.fillMaxSize().padding(pad)) {
                EmptyState(
                    icon = Icons.Rounded.ReceiptLong,
                    title = "No session logs",
                    body = "Turn on \"Record session logs\" in a host's settings to keep what the terminal printed. Logs stay on this phone.",
                )
            }
            else -> LazyColumn(
                Modifier.fillMaxSize().padding(pad),
                contentPadding = PaddingValues(bottom = 32.dp),
            ) {
                // Log ids are the LazyColumn keys, so they must be unique within the list.
                items(logs, key = { it.id }) { m ->
                    ListRow(
                        title = m.hostLabel,
                        subtitle = "${formatDate(m.startedAt)} · ${formatBytes(m.bytes)}",
                        leading = {
                            androidx.compose.material3.Icon(
                                Icons.Rounded.ReceiptLong, null,
                                Modifier.size(18.dp), tint = Keel.colors.inkMute,
                            )
                        },
                        onClick = { onOpen(m.id) },
                    )
                }
            }
        }
    }
}

/** Read a session log as plain monospace text. */
@Composable
fun LogViewerRoute(
    logs: SessionLogStore,
    id: String,
    onDone: () -> Unit,
    topInsets: WindowInsets? = null,
) {
    // The context is captured here so the save callback can reach the content resolver after the
    // picker returns.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val messenger = LocalAppContainer.current.messenger
    // Stays null until the store's read finishes, which the text view shows as a loading
    // placeholder.
    val text = remember { mutableStateOf<String?>(null) }
    val confirmDelete = remember { mutableStateOf(false) }
    // Metadata comes from the store's observed list, so it is null when no entry has this id, and
    // the title, subtitle and suggested file name then fall back to fixed text.
    val entries by logs.logs.collectAsStateWithLifecycle()
    val meta = entries.find { it.id == id }

    // Keyed on id, so the read runs again if the id changes, and Compose cancels the earlier read
    // first.
    LaunchedEffect(id) { text.value = logs.readText(id) }

    // The document picker passes a null uri when the user backs out, and then nothing is written;
    // the suggested name is the host label or "session", then the id up to its first dash, then
    // ".log", so label "web" with id "abc-123" gives "web-abc.log", while an id with no dash is
    // used whole.
    val saveLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("text/plain"),
    ) { uri ->
        if (uri != null) {
            scope.launch {
                saveLog(context, logs, id, uri)
                    .onSuccess { messenger.show("Log saved") }
                    .onFailure { messenger.show("Could not save the log: ${it.message ?: "the file couldn't be written"}") }
            }
        }
    }

    Scaffold(
        topBar = {
            KeelTopBar(
                title = meta?.hostLabel ?: "Session log",
                subtitle = meta?.let { formatDate(it.startedAt) },
                onBack = onDone,
                actions = {
                    KeelIconButton(Icons.Rounded.SaveAlt, "Save to device", onClick = {
                        saveLauncher.launch("${meta?.hostLabel ?: "session"}-${id.substringBefore('-')}.log")
                    })
                    KeelIconButton(Icons.Rounded.Delete, "Delete log", onClick = { confirmDelete.value = true })
                },
                windowInsets = topInsets ?: TopAppBarDefaults.windowInsets,
            )
        },
        containerColor = Keel.colors.hull,
        contentWindowInsets = WindowInsets(0),
    ) { pad ->
        Box(
            Modifier.fillMaxSize().padding(pad).background(Keel.colors.terminalBg).navigationBarsPadding(),
        ) {
            // Lets the user select and copy the transcript text.
            SelectionContainer {
                // Long lines scroll sideways instead of wrapping.
                Column(
                    Modifier
                        .fillMaxSize()
                        .scrolls()
                        .horizontalScroll(rememberScrollState())
                        .padding(12.dp),
                ) {
                    // The placeholder is shown until the read in LaunchedEffect stores its result.
                    MonoText(
                        text = text.value ?: "Loading…",
                        color = Keel.colors.ink,
                        style = monoSmall,
                    )
                }
            }
        }
    }

    // Confirming clears the flag, deletes the log through the store and then leaves the screen,
    // since nothing would be left to view.
    if (confirmDelete.value) {
        KeelDialog(
            title = "Delete this log?",
            onDismiss = { confirmDelete.value = false },
            confirmLabel = "Delete",
            onConfirm = {
                confirmDelete.value = false
                logs.delete(id)
                onDone()
            },
            destructive = true,
        ) {
            Text(
                "The transcript is removed from this phone.",
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

/**
 * Runs on the IO dispatcher and reads the log with Int.MAX_VALUE as the second argument, unlike
 * the viewer's call. Mode "wt" truncates an existing document so it is overwritten rather than
 * appended to. If the resolver returns no stream, the write is skipped and the result is still a
 * success. toByteArray encodes the text as UTF-8. runCatching turns exceptions from reading or
 * writing into a failed Result instead of throwing them into the caller's scope.
 */
internal suspend fun saveLog(
    context: Context, store: SessionLogStore, id: String, uri: Uri,
): Result<Unit> = withContext(Dispatchers.IO) {
    runCatching {
        val text = store.readText(id, Int.MAX_VALUE)
        context.contentResolver.openOutputStream(uri, "wt")?.use { it.write(text.toByteArray()) }
        Unit
    }
}

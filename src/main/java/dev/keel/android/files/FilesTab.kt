/*
 * The Files tab lists this phone's storage entries and the hosts, and turns taps into onOpen
 * calls. FilesTab owns the state and the system launchers, and FilesList only draws rows from a
 * PhoneAccess snapshot and reports taps through callbacks. A counter keys that snapshot. It goes
 * up on every resume, after every launcher result and after a forget, and each bump rebuilds
 * PhoneAccess by asking DeviceFiles.hasAll and PickedFolders.roots again. onOpen receives a root
 * string ("device:all", "device:picked" or a host id) and an optional start path.
 */
package dev.keel.android.files

import android.Manifest
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.CreateNewFolder
import androidx.compose.material.icons.rounded.Dns
import androidx.compose.material.icons.rounded.FolderOpen
import androidx.compose.material.icons.rounded.SettingsEthernet
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import dev.keel.android.ui.components.KeelDialog
import dev.keel.android.ui.components.KeelIconButton
import dev.keel.android.ui.components.KeelRow
import dev.keel.android.ui.components.KeelTopBar
import dev.keel.android.ui.components.SectionHeader
import dev.keel.android.ui.components.scrolls
import dev.keel.android.ui.theme.Keel

@Composable
fun FilesTab(hosts: List<FilesHost>, onOpen: (root: String, startPath: String?) -> Unit) {
    val context = LocalContext.current
    // Re-read every time the screen comes back, so coming back from the settings page
    // shows what is now allowed rather than what it was when we arrived.
    val refreshed = remember { mutableIntStateOf(0) }
    // With the constant Unit key this effect stays in place and fires on every resume. Each
    // increment changes the key read below, so the snapshot is rebuilt. Nothing needs undoing on
    // pause, hence the empty block.
    LifecycleResumeEffect(Unit) {
        refreshed.intValue++
        onPauseOrDispose { }
    }

    // Created once for this composition and shared by the snapshot, the picker callback and
    // onForget.
    val tree = remember { PickedFolders(context) }
    // Any counter change recomputes both fields. If roots() throws, the snapshot holds an empty
    // list, so the screen shows no picked folders instead of failing.
    val access = remember(refreshed.intValue) {
        PhoneAccess(
            all = DeviceFiles.hasAll(context),
            picked = runCatching { tree.roots() }.getOrDefault(emptyList()),
        )
    }
    var explaining by remember { mutableStateOf(false) }

    // Opens a folder with the system picker and keeps the permission the system hands back.
    val pickFolder = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        if (uri != null) {
            // A failure to keep the folder is swallowed. The counter still goes up, so the list
            // shows whatever roots() then reports.
            runCatching { tree.keep(uri) }
            refreshed.intValue++
        }
    }

    // This is the path for versions below Android 11. The callback gets the grant result, and on a
    // grant it opens the whole phone at once with no start path.
    val allFilesPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) {
        refreshed.intValue++
        if (it) onOpen("device:all", null)
    }
    // going there is not the same as coming back, and coming back is the only thing that can
    // have changed the answer
    val allFilesSettings = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { refreshed.intValue++ }

    // A picked folder opens under the shared "device:picked" root with its name as the start path.
    // For example, a folder named Music opens at "/Music". onForget drops the folder and then
    // bumps the counter, so its row disappears on the next composition.
    FilesList(
        access = access,
        hosts = hosts,
        onAll = { if (access.all) onOpen("device:all", null) else explaining = true },
        onPicked = { onOpen("device:picked", "/${it.name}") },
        onPick = { pickFolder.launch(null) },
        onForget = {
            tree.forget(it.tree)
            refreshed.intValue++
        },
        onHost = { onOpen(it, null) },
    )

    // This is shown only when onAll is tapped while access.all is false. Both dismissing and
    // confirming clear the flag.
    if (explaining) {
        KeelDialog(
            onDismiss = { explaining = false },
            title = "Let Keel see all of this phone\u2019s files?",
            confirmLabel = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                "Open the setting"
            } else {
                "Allow"
            },
            onConfirm = {
                explaining = false
                when {
                    // From Android 11 onward, broad file access is turned on from a settings page
                    // rather than a runtime prompt. The confirm label and this action switch on
                    // the same version check. Either way the answer is only picked up when the
                    // counter is next bumped.
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.R -> {
                        // if the setting for this app cannot be opened, try the general list
                        runCatching { allFilesSettings.launch(DeviceFiles.allFilesSettings(context)) }
                            .onFailure {
                                // This fallback runs only if launching the app-specific settings
                                // intent throws. If this launch also fails, the error is dropped
                                // and the dialog simply closes.
                                runCatching { allFilesSettings.launch(DeviceFiles.allFilesSettingsList()) }
                            }
                    }
                    else -> allFilesPermission.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                }
            },
            dismissLabel = "Not now",
        ) {
            Text(
                "Keel can then open any file on this phone, not only the folders you pick. " +
                    "You can take this back in Android\u2019s settings at any time.",
            )
        }
    }
}

/**
 * The Files tab's list: this phone's own entries first, then the hosts, whose files are
 * reached over SFTP or FTP.
 */
@Composable
fun FilesList(
    access: PhoneAccess,
    hosts: List<FilesHost>,
    onAll: () -> Unit,
    onPicked: (PickedFolders.Root) -> Unit,
    onPick: () -> Unit,
    onForget: (PickedFolders.Root) -> Unit,
    onHost: (String) -> Unit,
) {
    // This layer holds no state. Everything it shows comes from access and hosts, and every tap
    // goes straight to a callback.
    Column(Modifier.fillMaxSize().background(Keel.colors.hull)) {
        KeelTopBar(title = "Files")
        Column(Modifier.fillMaxSize().scrolls()) {
            SectionHeader("This phone")
            KeelRow(
                title = "All of this phone\u2019s files",
                subtitle = if (access.all) {
                    "Allowed. Tap to browse."
                } else {
                    "Not allowed yet. Tap to see what that means and turn it on."
                },
                subtitleMaxLines = 3,
                leading = { Icon(Icons.Rounded.SettingsEthernet, contentDescription = null) },
                onClick = onAll,
                onClickLabel = if (access.all) {
                    "Browse this phone\u2019s files"
                } else {
                    "See how to allow it"
                },
            )
            // There is one row per root, in the order roots() returned them. The close button only
            // calls onForget; the folder on disk is left in place.
            access.picked.forEach { root ->
                KeelRow(
                    title = root.name,
                    subtitle = "A folder you picked",
                    leading = { Icon(Icons.Rounded.FolderOpen, contentDescription = null) },
                    trailing = {
                        KeelIconButton(
                            Icons.Rounded.Close,
                            contentDescription = "Stop using ${root.name}. The folder itself is not deleted.",
                            onClick = { onForget(root) },
                        )
                    },
                    onClick = { onPicked(root) },
                    onClickLabel = "Browse it",
                )
            }
            KeelRow(
                title = "Pick a folder",
                subtitle = "Keel sees only the folders you pick, with Android\u2019s own " +
                    "picker. No permission is asked for.",
                subtitleMaxLines = 3,
                leading = { Icon(Icons.Rounded.CreateNewFolder, contentDescription = null) },
                onClick = onPick,
                onClickLabel = "Choose a folder",
            )

            SectionHeader("Hosts")
            // An empty host list gets explanatory text in place of rows. The loop below then draws
            // nothing.
            if (hosts.isEmpty()) {
                Text(
                    "No hosts yet. A host you add under Hosts appears here, and tapping it " +
                        "opens its files over SFTP or FTP.",
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                    color = Keel.colors.ink2,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Only host.id is passed back. FilesTab forwards it to onOpen as the root with a null
            // start path.
            hosts.forEach { host ->
                KeelRow(
                    title = host.label,
                    subtitle = host.address,
                    leading = { Icon(Icons.Rounded.Dns, contentDescription = null) },
                    monoSubtitle = true,
                    onClick = { onHost(host.id) },
                    onClickLabel = "Open its files",
                )
            }
        }
    }
}

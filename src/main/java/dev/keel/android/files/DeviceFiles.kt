/*
 * Turns the phone's storage into a RemoteFiles source and decides whether it may be read. The
 * PICKED id opens PickedFolders directly. Any other id opens LocalFiles rooted at shared storage,
 * but only after hasAll confirms the grant. The two Settings intents take the user to where that
 * grant is switched on. installId keeps a random per-install id in the "ui" preferences.
 */
package dev.keel.android.files

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import dev.keel.core.KeelException
import dev.keel.core.sftp.LocalFiles
import dev.keel.core.sftp.RemoteFiles
import java.util.UUID

/**
 * The phone's own storage as a [RemoteFiles] source, in two scopes:
 *
 *  * [ALL] - all of shared storage, once the user has granted all-files access
 *    (the storage permission before Android 11).
 *  * [PICKED] - only the folders the user picked.
 */
object DeviceFiles {

    /** Ids of the two device sources. */
    const val ALL = "device:all"
    const val PICKED = "device:picked"

    /**
     * Only these two exact strings match. Any other id, even one starting with "device:", is not a
     * device source.
     */
    fun isDevice(id: String) = id == ALL || id == PICKED

    /** Display name of a device source. */
    fun label(id: String): String =
        if (id == PICKED) "Folders you picked" else "This phone"

    /** Whether the all-files grant is currently in force; false if the check fails. */
    fun hasAll(context: Context): Boolean = runCatching {
        // From Android 11 (API 30) the grant is the external storage manager switch; before that
        // it is the write-storage permission. runCatching turns any exception from either check
        // into false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) Environment.isExternalStorageManager()
        else context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
            PackageManager.PERMISSION_GRANTED
    }.getOrDefault(false)

    /** The system screen that grants all-files access, opened at this package's entry. */
    fun allFilesSettings(context: Context): Intent =
        Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION).apply {
            // The package: uri opens this app's own entry, where allFilesSettingsList opens the
            // list of every app.
            data = Uri.parse("package:${context.packageName}")
        }

    /** The all-files access screen listing every app. */
    fun allFilesSettingsList(): Intent =
        Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION)

    /** Open a device source. Throws [KeelException] (`NO_ACCESS`) when the whole
     *  storage is asked for but all-files access has not been granted. */
    fun open(context: Context, id: String): RemoteFiles {
        // Picked folders need no all-files grant, so this returns before the check.
        if (id == PICKED) return PickedFolders(context)
        // Every id other than PICKED reaches here, unknown ones included, and is treated as ALL.
        if (!hasAll(context)) {
            throw KeelException(
                "NO_ACCESS",
                "Keel isn't allowed to see this phone's files yet. Turn on “All files access” for " +
                    "Keel, or pick folders instead.",
            )
        }
        // getExternalStorageDirectory is deprecated; the suppression only silences that warning
        // for the shared-storage root.
        @Suppress("DEPRECATION")
        return LocalFiles(Environment.getExternalStorageDirectory())
    }

    /**
     * A random id for this install, created on first use and kept in the "ui"
     * preferences.
     */
    fun installId(context: Context): String {
        val prefs = context.getSharedPreferences("ui", Context.MODE_PRIVATE)
        // The first call saves a new UUID with apply, which writes asynchronously; later calls
        // return the stored string.
        return prefs.getString("install_id", null) ?: UUID.randomUUID()
            .toString()
            .also { prefs.edit().putString("install_id", it).apply() }
    }
}

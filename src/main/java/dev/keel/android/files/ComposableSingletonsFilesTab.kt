/*
 * Holds fixed composable content for the files tab as values on one object, so each lambda is
 * built once and reused wherever the tab shows it. One lambda renders the three paragraphs that
 * explain the all-files access request, picking its first paragraph by the running SDK level. The
 * other four each render a single GlyphTile with a rounded Material icon and null as the second
 * argument.
 */
package dev.keel.android.files

import android.os.Build
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CreateNewFolder
import androidx.compose.material.icons.rounded.Dns
import androidx.compose.material.icons.rounded.Folder
import androidx.compose.material.icons.rounded.PhoneAndroid
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import dev.keel.android.ui.components.GlyphTile
import dev.keel.android.ui.theme.Keel

/** Fixed composable content shared by the files tab. */
object ComposableSingletonsFilesTab {
  /** Body of the all-files access consent; the first line depends on the Android version. */
  internal val allFilesAccessBody: @Composable () -> Unit = {
    val body =
      if (Build.VERSION.SDK_INT >= 30)
        "Android keeps this behind a switch of its own, “All files access”. Turn it on for Keel on the next screen, then come back."
      else
        "Android will ask whether Keel may read and write this phone’s storage."
    Text(
      text = body,
      color = Keel.colors.ink,
      style = MaterialTheme.typography.bodyMedium,
    )
    Text(
      text = "With it, Keel can browse, copy, rename and delete anything in the phone’s shared storage, as a file manager does. Keel sends nothing anywhere on its own: files leave this phone only when you copy them to a host. You can turn the switch off again at any time in Android’s settings.",
      color = Keel.colors.ink2,
      style = MaterialTheme.typography.bodySmall,
    )
    Text(
      text = "If that is more than you want, close this and use “Pick a folder” instead: Keel then sees only the folders you choose.",
      color = Keel.colors.ink2,
      style = MaterialTheme.typography.bodySmall,
    )
  }

  /**
   * Tile with the rounded PhoneAndroid icon.
   */
  internal val phoneTile: @Composable () -> Unit = {
    GlyphTile(Icons.Rounded.PhoneAndroid, null)
  }

  /**
   * Tile with the rounded Folder icon.
   */
  internal val folderTile: @Composable () -> Unit = {
    GlyphTile(Icons.Rounded.Folder, null)
  }

  /**
   * Tile with the rounded CreateNewFolder icon.
   */
  internal val newFolderTile: @Composable () -> Unit = {
    GlyphTile(Icons.Rounded.CreateNewFolder, null)
  }

  /**
   * Tile with the rounded Dns icon.
   */
  internal val serverTile: @Composable () -> Unit = {
    GlyphTile(Icons.Rounded.Dns, null)
  }
}

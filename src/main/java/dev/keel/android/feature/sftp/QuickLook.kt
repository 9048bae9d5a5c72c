/*
 * Shows a quick preview of one remote entry in a dialog. QuickLookDialog runs the supplied load
 * function once per path and keeps either its result or an error message in Compose state.
 * QuickLookBody picks a view from those two values: an error line, a "Reading…" line, scrollable
 * text, a decoded picture, a folder summary or a reason nothing can be shown. Pictures get their
 * own effect, which first reads the size, then decodes on a background dispatcher at the
 * power-of-two scale sampleFor gives, so a large image never decodes at full size.
 */
package dev.keel.android.feature.sftp

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import dev.keel.android.ui.components.KeelDialog
import dev.keel.android.ui.formatBytes
import dev.keel.android.ui.theme.Keel
import dev.keel.android.ui.theme.monoSmall
import dev.keel.core.sftp.Preview
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// The Quick Look dialog. Deciding what kind of file it is belongs to
// `dev.keel.core.sftp.Preview`; this only fetches the bytes and paints the answer.

// Largest side a previewed picture is decoded to.
internal const val LOOK_MAX_SIDE = 2048

// The smallest power-of-two sample that brings both sides within [max].
internal fun sampleFor(w: Int, h: Int, max: Int = LOOK_MAX_SIDE): Int {
  // The scale doubles until both integer-divided sides fit: 5000×3000 with max 2048 goes 1→2 (2500
  // still over)→4 (1250×750), so 4. Sides of zero or less return 1.
  var s = 1
  while (w / s > max || h / s > max) s = s shl 1
  return s
}

// "3 folders, 12 files" - plural-aware, and honest about nothing being in it.
internal fun folderSummary(f: Preview.Result.Folder): String {
  // Both counts zero returns the fixed text; otherwise a zero count is dropped by takeIf, so 1
  // folder and 0 files gives just "1 folder".
  if (f.folders + f.files == 0) return "Empty folder"
  return listOfNotNull(
    f.folders.takeIf { it > 0 }?.let { "$it ${if (it == 1) "folder" else "folders"}" },
    f.files.takeIf { it > 0 }?.let { "$it ${if (it == 1) "file" else "files"}" },
  ).joinToString(", ")
}

// The whole dialog. With [onOpen] null the button changes from "Open" to
// "Close" and there is no second button.
@Composable
fun QuickLookDialog(e: EntryUi, load: suspend (EntryUi) -> Preview.Result, onOpen: (() -> Unit)?, onDismiss: () -> Unit) {
  // Keyed on the path so opening a second file shows "Reading..." and never
  // the first file's picture for a frame.
  var result by remember(e.path) { mutableStateOf<Preview.Result?>(null) }
  var error by remember(e.path) { mutableStateOf<String?>(null) }
  // The effect restarts when the path changes, which cancels any load still running for the
  // previous entry.
  LaunchedEffect(e.path) {
    try {
      result = load(e)
    } catch (ce: CancellationException) {
      // Cancellation is rethrown rather than caught below, so a load stopped by leaving the dialog
      // or switching entries never shows as an error.
      throw ce
    } catch (ex: Exception) {
      error = ex.message ?: "Couldn't read it."
    }
  }

  // Confirm always dismisses first and then calls onOpen if there is one, so "Close" alone just
  // dismisses.
  KeelDialog(
    title = e.name,
    onDismiss = onDismiss,
    confirmLabel = if (onOpen != null) "Open" else "Close",
    onConfirm = { onDismiss(); onOpen?.invoke() },
    dismissLabel = if (onOpen != null) "Close" else null,
  ) {
    QuickLookBody(e = e, result = result, error = error)
  }
}

@Composable
fun QuickLookBody(e: EntryUi, result: Preview.Result?, error: String?) {
  val body = MaterialTheme.typography.bodySmall
  // The error is checked before the result, so a failed load shows its message even though result
  // stays null.
  when {
    error != null -> Text("Couldn’t read it: $error", style = body, color = Keel.colors.coral)
    result == null -> Text("Reading…", style = body, color = Keel.colors.ink2)

    result is Preview.Result.Text -> {
      // Monospace, unwrapped and scrollable sideways, and selectable so a
      // line can be copied out.
      SelectionContainer {
        Box(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())) {
          Text(result.text, style = monoSmall, color = Keel.colors.ink, softWrap = false)
        }
      }
      // The figure is computed as 256 * 1024 / 1024, which is 256, so the line always reads "first
      // 256 KB of" the entry's full size.
      if (result.truncated) {
        Text(
          "This is the first ${256 * 1024 / 1024} KB of ${formatBytes(e.size)}.",
          style = body,
          color = Keel.colors.ink2,
        )
      }
    }

    // Decoding is off the main thread and sampled down to [LOOK_MAX_SIDE].
    result is Preview.Result.Image -> {
      // Both states are keyed on the result, so a new image result starts again from no bitmap and
      // not failed.
      var bitmap by remember(result) { mutableStateOf<Bitmap?>(null) }
      var failed by remember(result) { mutableStateOf(false) }
      LaunchedEffect(result) {
        val decoded =
          withContext(Dispatchers.Default) {
            runCatching {
              // The first pass with inJustDecodeBounds only fills outWidth and outHeight; a side
              // of zero or less means the bytes aren't a readable picture.
              val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
              BitmapFactory.decodeByteArray(result.bytes, 0, result.bytes.size, bounds)
              if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return@runCatching null
              BitmapFactory.decodeByteArray(
                result.bytes,
                0,
                result.bytes.size,
                BitmapFactory.Options().apply {
                  // Sampling by the factor from sampleFor keeps both decoded sides within
                  // LOOK_MAX_SIDE.
                  inSampleSize = sampleFor(bounds.outWidth, bounds.outHeight)
                },
              )
            }
              .getOrNull()
          }
        // A null here comes from unreadable bounds, a null decode or an exception swallowed by
        // runCatching, and all three end as failed.
        if (decoded != null) bitmap = decoded else failed = true
      }
      // While the decode is still running, bitmap is null and failed is false, so "Reading…"
      // shows.
      when (val b = bitmap) {
        null -> Text(
          if (failed) "This picture couldn’t be shown. Open with… opens it in another app." else "Reading…",
          style = body,
          color = Keel.colors.ink2,
        )
        else -> {
          Image(
            bitmap = b.asImageBitmap(),
            contentDescription = "Picture: ${e.name}",
            contentScale = ContentScale.Fit,
            modifier = Modifier.fillMaxWidth(),
          )
          Text(formatBytes(e.size), style = body, color = Keel.colors.ink2)
        }
      }
    }

    result is Preview.Result.Folder -> {
      Text(folderSummary(result), style = MaterialTheme.typography.bodyMedium, color = Keel.colors.ink)
      // Names go one per line, and a trailing "And N more" line appears only when more is above
      // zero.
      if (result.names.isNotEmpty()) {
        Text(
          text = (result.names.joinToString("\n") + if (result.more > 0) "\nAnd ${result.more} more" else ""),
          style = monoSmall,
          color = Keel.colors.ink2,
        )
      }
    }

    // The inner when covers every Why value and has no else branch.
    result is Preview.Result.None ->
      Text(
        when (result.why) {
          Preview.Why.EMPTY -> "This file is empty."
          Preview.Why.SPECIAL -> "This is not an ordinary file, so there is nothing to show."
          Preview.Why.BINARY -> "Keel can’t show this kind of file here. Open with… opens it in another app."
        },
        style = body,
        color = Keel.colors.ink2,
      )
  }
}

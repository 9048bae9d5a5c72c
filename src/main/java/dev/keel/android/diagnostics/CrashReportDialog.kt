/*
 * Shows a crash report in a dialog that can only be closed through its buttons, and provides two
 * Context-based helpers that copy or share the report text. The dialog does no copying or sharing
 * itself; it only calls the callbacks it is given. Sharing builds an email-style send intent
 * wrapped in a chooser, and falls back to copying when no app can handle it. One address constant
 * is used both in the user-facing text and in the intent's recipient list.
 */
package dev.keel.android.diagnostics

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ErrorOutline
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import dev.keel.android.ui.components.KeelDialog
import dev.keel.android.ui.components.MonoText
import dev.keel.android.ui.components.QuietButton
import dev.keel.android.ui.components.scrolls
import dev.keel.android.ui.theme.Keel

/**
 * Shows a crash report with actions to copy or share it. Back press and
 * outside taps do not dismiss the dialog.
 */
@Composable
fun CrashReportDialog(
    report: String,
    onCopy: () -> Unit,
    onShare: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The dialog body is not made scrollable because the report box below scrolls on its own and
    // is capped in height.
    KeelDialog(
        title = "Keel closed unexpectedly",
        onDismiss = onDismiss,
        confirmLabel = "Share",
        onConfirm = onShare,
        dismissLabel = "Dismiss",
        icon = Icons.Rounded.ErrorOutline,
        extraAction = { QuietButton("Copy", onCopy) },
        scrollable = false,
        properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false),
    ) {
        Text(
            CRASH_REPORT_TEXT,
            style = MaterialTheme.typography.bodyMedium,
        )
        // Modifier order matters here. Background and border come before the scroll modifiers, so
        // they stay fixed while the content moves. Padding comes after them, so it scrolls with
        // the text. The box is capped at 300dp tall, and long lines can be scrolled sideways.
        Box(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .heightIn(max = 300.dp)
                    .background(Keel.colors.hull, MaterialTheme.shapes.small)
                    .border(1.dp, Keel.colors.rigging, MaterialTheme.shapes.small)
                    .semantics { contentDescription = "Error report" }
                    .scrolls()
                    .horizontalScroll(rememberScrollState())
                    .padding(10.dp),
        ) {
            MonoText(report, color = Keel.colors.ink)
        }
    }
}

/**
 * Changing this address changes both the on-screen text and the share recipient.
 */
const val CRASH_REPORT_ADDRESS = "crash-reports@mail.example"

/**
 * A const string can interpolate another const, so this text is built at compile time.
 */
const val CRASH_REPORT_TEXT =
    "Keel stopped because of an error. To help fix it, share this report with " +
        "$CRASH_REPORT_ADDRESS. It holds the error, the app and Android versions " +
        "and the device model, never passwords or keys. " +
        "Read it first: an error can name a host or a file."

/** Copies the report to the clipboard. */
fun copyCrashReport(
    context: Context,
    report: String,
) {
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    // The first argument is only the clip's label; the report itself is the clip's text.
    clipboard.setPrimaryClip(ClipData.newPlainText("Keel error report", report))
}

/**
 * Shares the report through a chooser, addressed to [CRASH_REPORT_ADDRESS]
 * via [Intent.EXTRA_EMAIL]. Devices with no handler fall back to the
 * clipboard instead of erroring.
 */
fun shareCrashReport(
    context: Context,
    report: String,
) {
    // Intent.EXTRA_EMAIL takes an array of addresses, which is why the single address is wrapped
    // in arrayOf.
    val email =
        Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_EMAIL, arrayOf(CRASH_REPORT_ADDRESS))
            .putExtra(Intent.EXTRA_SUBJECT, "Keel error report")
            .putExtra(Intent.EXTRA_TEXT, report)
    // Wrapping the intent in a chooser makes the user pick a target app every time, instead of a
    // default app being used silently.
    val chooser =
        Intent.createChooser(email, "Share error report").apply {
            // Started from a non-Activity context, the activity needs a new task.
            if (context !is Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
    try {
        context.startActivity(chooser)
    } catch (e: ActivityNotFoundException) {
        // With no app to receive the intent, the report still ends up on the clipboard instead of
        // the share being lost.
        copyCrashReport(context, report)
    }
}

/*
 * Holds shared Compose helpers for the UI: a composition local that carries the AppContainer,
 * which keelViewModel reads to build view models, plus per-protocol icons and labels and
 * formatting for byte counts and epoch-millisecond times. relativeTime sorts elapsed milliseconds
 * into coarse buckets and hands anything a week or older to localDate. formatDate delegates to
 * localDateTime. The date helpers take their locale and zone defaults from the device, so their
 * output follows system settings.
 */
package dev.keel.android.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.HelpOutline
import androidx.compose.material.icons.rounded.Cable
import androidx.compose.material.icons.rounded.DriveFolderUpload
import androidx.compose.material.icons.rounded.Lan
import androidx.compose.material.icons.rounded.Smartphone
import androidx.compose.material.icons.rounded.Terminal
import androidx.compose.material.icons.rounded.Usb
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewmodel.compose.viewModel

import dev.keel.android.di.AppContainer
import dev.keel.core.model.Protocol

import java.text.SimpleDateFormat
import java.time.Instant
import java.time.ZoneId
import java.time.chrono.IsoChronology
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeFormatterBuilder
import java.time.format.FormatStyle
import java.util.Date
import java.util.Locale

/** The app graph for the injecting view models below. */
val LocalAppContainer = staticCompositionLocalOf<AppContainer> { error("AppContainer not provided") }

/** Build a dependency-injected view model from the Compose entry point. */
@Composable
inline fun <reified VM : ViewModel> keelViewModel(
    key: String? = null,
    noinline create: (AppContainer) -> VM,
): VM {
    // The creation lambda is not composable, so the container is read here during composition and
    // captured by it.
    val container = LocalAppContainer.current
    // create runs only when the current ViewModelStoreOwner has no view model stored for this key
    // and type; otherwise the stored instance is returned and create is ignored.
    return viewModel(key = key) { create(container) }
}

/** Material symbols for each protocol. Monochrome, not emoji. */
fun Protocol.glyph(): ImageVector = when (this) {
    // The when has no else branch, so adding a Protocol constant forces a new branch here and in
    // label.
    Protocol.SSH -> Icons.Rounded.Terminal
    Protocol.MOSH -> Icons.Rounded.Cable
    Protocol.TELNET -> Icons.Rounded.Lan
    Protocol.SERIAL -> Icons.Rounded.Usb
    Protocol.LOCAL -> Icons.Rounded.Smartphone
    Protocol.FTP -> Icons.Rounded.DriveFolderUpload
}

/** Fallback glyph for a protocol without its own. */
val unknownProtocolGlyph: ImageVector get() = Icons.AutoMirrored.Rounded.HelpOutline

/** Short label for a protocol, reused across lists, dialogs and recents. */
fun Protocol.label(): String = when (this) {
    Protocol.SSH -> "SSH"
    Protocol.MOSH -> "Mosh"
    Protocol.TELNET -> "Telnet"
    Protocol.SERIAL -> "Serial"
    Protocol.LOCAL -> "Local"
    Protocol.FTP -> "FTP"
}

/** A compact relative time: "Just now", "36 min ago" (up to the hour), "5 h ago" (up to a day),
 *  "Yesterday" (from 24 to under 48 h), "6 days ago" (up to a week), then a date, without the year
 *  when it is this year. Null for "never used". */
fun relativeTime(then: Long?, now: Long = System.currentTimeMillis()): String? {
    // Null and non-positive timestamps both mean never used, so the caller gets null instead of a
    // string.
    if (then == null || then <= 0L) return null
    // A then later than now gives a negative age, which falls into the first branch and reads
    // "Just now".
    val age = now - then
    val min = 60_000L
    val hour = 3_600_000L
    val day = 86_400_000L
    return when {
        age < min -> "Just now"
        // Integer division truncates, so 119,999 ms gives "1 min ago", and 90 minutes reaches the
        // next branch as "1 h ago".
        age < hour -> "${age / min} min ago"
        age < day -> "${age / hour} h ago"
        age < 2 * day -> "Yesterday"
        // Exactly 2 days gives "2 days ago" and 6.9 days gives "6 days ago". From seven days on,
        // the years of then and now are compared in the default zone, and the year is shown only
        // when they differ.
        age < 7 * day -> "${age / day} days ago"
        else -> localDate(then, withYear = SimpleDateFormat("yyyy", Locale.getDefault()).format(Date(then))
            != SimpleDateFormat("yyyy", Locale.getDefault()).format(Date(now)))
    }
}

/** Humanise bytes with binary units, KB to TB. Below one KB the count is shown in bytes. */
fun formatBytes(n: Long): String {
    // Negative counts also take this path and print as raw bytes.
    if (n < 1024) return "$n B"
    val units = listOf("KB", "MB", "GB", "TB")
    var v = n / 1024.0; var i = 0
    // The loop stops at TB, so larger sizes stay in TB, for example "2048 TB". A value of
    // 1,572,864 gives 1536 KB, then 1.5, which prints as "1.5 MB".
    while (v >= 1024 && i < units.lastIndex) { v /= 1024; i++ }
    // A value of 150,000 bytes is 146.48 KB and prints as "146 KB", while 1536 bytes prints as
    // "1.5 KB". Both formats use the default locale, so the decimal separator may be a comma.
    return if (v >= 100) "%.0f %s".format(v, units[i]) else "%.1f %s".format(v, units[i])
}

/** Localised short date-time for a row, using the user's regional patterns through [localDateTime]. */
fun formatDate(ms: Long): String = localDateTime(ms, FormatStyle.SHORT)

/**
 * A date in the locale's medium style, optionally without the year.
 */
fun localDate(
    ms: Long,
    withYear: Boolean = true,
    locale: Locale = Locale.getDefault(),
    zone: ZoneId = ZoneId.systemDefault(),
): String {
    // With a null time style this is a date-only pattern. A pattern such as "MMM d, y" loses ", y"
    // to the regex below and becomes "MMM d".
    var pattern = DateTimeFormatterBuilder.getLocalizedDateTimePattern(FormatStyle.MEDIUM, null, IsoChronology.INSTANCE, locale)
    // Strip the year designator and the separators beside it, whichever side this locale puts them on.
    if (!withYear) pattern = pattern.replace(Regex("[\\s,.\\-/]*y+\\.?"), "").trim(' ', ',', '.', '/', '-')
    // The zone is required because an Instant has no calendar fields, and formatting one without a
    // zone throws.
    return DateTimeFormatter.ofPattern(pattern, locale)
        .withZone(zone)
        .format(Instant.ofEpochMilli(ms))
}

/**
 * The date part is always medium style and only the time style varies, so formatDate gives a
 * medium date with a short time.
 */
fun localDateTime(
    ms: Long,
    time: FormatStyle,
    locale: Locale = Locale.getDefault(),
    zone: ZoneId = ZoneId.systemDefault(),
): String =
    DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, time)
        .withLocale(locale)
        .withZone(zone)
        .format(Instant.ofEpochMilli(ms))

/*
 * Age filter presets for finding files: how many days back a file's last change may lie, or, for
 * the "older" presets, how many days back it must at least lie. A null day count means any time.
 */
package dev.keel.android.feature.sftp

internal enum class FindWhen(val label: String, val days: Int? = null, val older: Boolean = false) {
    ANY("Any time"),
    DAY("In the last day", 1),
    WEEK("In the last week", 7),
    MONTH("In the last month", 30),
    YEAR("In the last year", 365),
    OLDER_YEAR("More than a year ago", 365, older = true),
}

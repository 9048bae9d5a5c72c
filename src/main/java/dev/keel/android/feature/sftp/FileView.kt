package dev.keel.android.feature.sftp

/** How the remote folder is shown. */
enum class FileView(val label: String) {
    Details("Details"),
    List("List"),
    Grid("Grid"),
}

/*
 * Enumerates single-tap behaviours for a file, each carrying its user-facing label.
 */
package dev.keel.android.feature.sftp

/**
 * What a plain tap on a file does.
 */
enum class TapAction(val label: String) {
    Menu("Show the menu"),
    QuickLook("Quick look"),
    OpenWith("Open with…"),
    Edit("Edit in Keel"),
    Download("Download to device"),
}

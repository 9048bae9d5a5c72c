/*
 * Choices for when the grid loads pictures, each with a display label and a hint explaining the
 * choice.
 */
package dev.keel.android.feature.sftp

enum class GridPictures(val label: String, val hint: String) {
    Always(
        "Always", "Also on mobile data"
    ),
    NotOnMobileData(
        "Not on mobile data",
        "Over Wi-Fi; on mobile data the grid shows icons until you ask",
    ),
    Never(
        "Never", "The grid shows icons for files on servers"
    ),
}

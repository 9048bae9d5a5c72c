/*
 * Names each way an entry can differ from its counterpart. Each pairs a capitalised heading with
 * lowercase words used in summary sentences.
 */
package dev.keel.android.feature.sftp

/** How an entry compares with the other side: a heading label and the words used in a summary. */
enum class CompareMark(val label: String, val words: String) {
    Only("Only here", "only here"),
    Newer("Newer here", "newer here"),
    Older("Older here", "older here"),
    Size("Different size", "different size"),
    Kind("Different type", "different type"),
    Same("Same", "the same"),
}

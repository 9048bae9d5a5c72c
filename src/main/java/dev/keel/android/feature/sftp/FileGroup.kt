/*
 * Broad file categories, each pairing a plural heading in label with a singular phrase, article
 * included, in one.
 */
package dev.keel.android.feature.sftp

enum class FileGroup(val label: String, val one: String) {
    Pictures("Pictures", "a picture"),
    Text("Text and code", "a text file"),
    Documents("Documents", "a document"),
    Media("Audio and video", "an audio or video file"),
    Archives("Archives", "an archive"),
    Other("Other files", "this kind of file"),
}

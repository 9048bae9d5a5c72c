package dev.keel.android.feature.sftp

/**
 * The type of a directory entry.
 */
enum class EntryKind { Dir, File, Link, Other }

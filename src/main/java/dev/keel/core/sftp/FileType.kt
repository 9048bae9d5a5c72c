/*
 * Kinds of entry; a symlink's target kind is kept separately.
 */
package dev.keel.core.sftp

@Suppress("unused")
enum class FileType { FILE, DIR, SYMLINK, OTHER }

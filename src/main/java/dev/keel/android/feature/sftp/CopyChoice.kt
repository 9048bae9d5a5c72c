package dev.keel.android.feature.sftp

/**
 * What a paste does when a name it carries already exists at the target.
 */
enum class CopyChoice { REPLACE, KEEP_BOTH, SKIP, CANCEL }

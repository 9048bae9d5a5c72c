/*
 * Three answers a move can take: REPLACE, KEEP_BOTH or CANCEL.
 */
package dev.keel.android.feature.sftp

enum class MoveChoice { REPLACE, KEEP_BOTH, CANCEL }

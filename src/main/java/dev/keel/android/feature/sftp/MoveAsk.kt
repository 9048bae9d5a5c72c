/*
 * Pending move data: sources, their names, target dir, clashing names and the fromClip flag.
 */
package dev.keel.android.feature.sftp

data class MoveAsk(
  val paths: List<String>,
  val names: List<String>,
  val dir: String,
  val clashes: List<String>,
  val fromClip: Boolean,
)

package dev.keel.core.sync

/**
 * Member snapshot of a sync: its id, epoch, head, members and history.
 */
public data class MembersInfo(
  val syncId: String,
  val epoch: Int,
  val head: String,
  val members: List<MemberInfo>,
  val history: List<String>,
  val migrated: Boolean,
)

package dev.keel.core.sync

/** One member in [MembersInfo]. */
public data class MemberInfo(
  val id: String,
  val name: String,
  val fingerprint: List<String>,
  val addedByName: String,
  val addedAt: Long,
  val isMe: Boolean,
  val suite: Int = 1,
)

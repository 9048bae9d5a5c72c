package dev.keel.core.members

import dev.keel.core.SyncFormatException

/** A read refused because verification did not put the reader in the current set. */
class NotMemberException(
  message: String,
  /** What the chain told us. */
  val state: ChainState,
) : SyncFormatException(message, code = "NOT_A_MEMBER")

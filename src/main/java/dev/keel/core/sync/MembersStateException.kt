package dev.keel.core.sync

import dev.keel.core.KeelException

/** Members-state error; carries the [MembersAction] code, if any. */
public class MembersStateException(code: String, message: String, public val action: String?) :
  KeelException(code, message)

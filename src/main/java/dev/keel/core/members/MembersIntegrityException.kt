package dev.keel.core.members

import dev.keel.core.SyncFormatException

/**
 * The members file failed an integrity check. Maps to the `MEMBERS_INTEGRITY` code.
 */
class MembersIntegrityException(message: String) : SyncFormatException(message, "MEMBERS_INTEGRITY")

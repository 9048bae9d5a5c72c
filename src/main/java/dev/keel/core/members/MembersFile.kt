package dev.keel.core.members

/**
 * The members file: `syncId` and `epoch` identify it, `members` holds the signed membership
 * blocks, `keys` the key wraps, and `iv`/`tag`/`ct` the encrypted payload.
 */
data class MembersFile(
    val syncId: String,
    val epoch: Int,
    val members: List<MembershipBlock>,
    val keys: List<KeyWrap>,
    val iv: String,
    val tag: String,
    val ct: String,
)

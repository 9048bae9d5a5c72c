package dev.keel.core.sync

/** Preview of a sync vault shown before joining it. */
data class JoinPreview(
    val syncId: String,
    val head: String,
    val vaultName: String?,
    val members: List<MemberInfo>,
    val isMember: Boolean,
    val addedByName: String?,
    val addedByFingerprint: List<String>?,
    val addedAt: Long?,
    val migratedBy: String?,
)

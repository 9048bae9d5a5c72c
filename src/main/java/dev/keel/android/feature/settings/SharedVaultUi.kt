package dev.keel.android.feature.settings

import dev.keel.core.model.SyncStatus
import dev.keel.core.sync.MemberInfo

/** One shared vault as shown in Settings. */
data class SharedVaultUi(
    val id: String,
    val name: String,
    val target: String,
    val memberKeys: Boolean,
    val status: SyncStatus? = null,
    val members: List<MemberInfo> = emptyList(),
    val history: List<String> = emptyList(),
    val epoch: Int = 0,
)

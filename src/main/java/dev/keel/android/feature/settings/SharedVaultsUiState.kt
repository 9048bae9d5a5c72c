/*
 * Immutable state for the Settings shared-vaults block.
 */
package dev.keel.android.feature.settings

import dev.keel.core.sync.JoinPreview

/**
 * join pairs a vault id with its JoinPreview and is null when no join is under review.
 */
data class SharedVaultsUiState(
    val keelId: KeelIdUi? = null,
    val vaults: List<SharedVaultUi> = emptyList(),
    val openVault: String? = null,
    val busy: Boolean = false,
    val join: Pair<String, JoinPreview>? = null,
    /** The vault being added, null when no add form is open. */
    val adding: NewSharedVault? = null,
)

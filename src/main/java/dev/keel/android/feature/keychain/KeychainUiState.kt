package dev.keel.android.feature.keychain

/** Everything the Keychain screen renders: the active tab and both lists. */
data class KeychainUiState(
    val tab: KeychainTab = KeychainTab.Keys,
    val keys: List<KeyRowUi> = emptyList(),
    val identities: List<IdentityRowUi> = emptyList(),
)

package dev.keel.android.feature.forwards

/**
 * The port-forward tab: every tunnel rule — local (`-L`), remote (`-R`) or
 * dynamic SOCKS5 (`-D`) — with which host it tunnels through and its live state,
 * plus how many hosts the vault holds.
 */
data class ForwardsUiState(
    val rules: List<ForwardRowUi> = emptyList(),
    val hostCount: Int = 0,
)

package dev.keel.core.model

import kotlinx.serialization.Serializable

/**
 * Terminal preferences.
 */
@Serializable
data class TerminalSettings(
    val themeId: String = "auto",
    val fontSize: Int = 14,
    val cursorStyle: String = "block",
    val cursorBlink: Boolean = false,
    val scrollback: Int = 10_000,
    val bell: String = "visual",
    val confirmMultilinePaste: Boolean = true,
    val altIsMeta: Boolean = true,
    val keepScreenOn: Boolean = false,
)

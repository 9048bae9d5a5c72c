/*
 * Carries the display fields for one group row, including host and group counts.
 */
package dev.keel.android.feature.hosts

data class GroupRowUi(
    val id: String,
    val name: String,
    val color: String?,
    val hostCount: Int,
    val groupCount: Int,
)

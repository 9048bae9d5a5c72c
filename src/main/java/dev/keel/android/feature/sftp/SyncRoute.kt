package dev.keel.android.feature.sftp

/**
 * How a sync's data can travel.
 */
data class SyncRoute(
    val throughPhone: Boolean,
    val metered: Boolean,
    val onePhoneEnd: Boolean = false,
    val bothOnPhone: Boolean = false,
)

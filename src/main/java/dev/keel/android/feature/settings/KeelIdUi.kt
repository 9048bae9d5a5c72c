package dev.keel.android.feature.settings

/** A keel id's contents and fingerprint, as shown to the user. */
data class KeelIdUi(
    val recordId: String,
    val name: String,
    val text: String,
    val fingerprint: List<String>,
)

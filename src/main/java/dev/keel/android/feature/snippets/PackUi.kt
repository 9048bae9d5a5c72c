package dev.keel.android.feature.snippets

/** A snippet pack as shown in the UI. */
data class PackUi(
    val id: String,
    val title: String,
    val description: String,
    val folder: String,
    val count: Int,
    val missing: Int,
)

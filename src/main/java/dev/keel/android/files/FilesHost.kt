package dev.keel.android.files

/** A host with its id, display label and address. */
data class FilesHost(
    val id: String,
    val label: String,
    val address: String,
)

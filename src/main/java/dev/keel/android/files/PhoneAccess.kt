package dev.keel.android.files

/** What this phone offers: everything, or the picked folders. */
data class PhoneAccess(
    /** The whole phone is offered. */
    val all: Boolean,
    /** The specifically picked folders. */
    val picked: List<PickedFolders.Root>,
)

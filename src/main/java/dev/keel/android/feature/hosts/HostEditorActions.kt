/*
 * Declares the callbacks that host editor sections use to change, save or close a draft.
 */
package dev.keel.android.feature.hosts

/**
 * The editor's callbacks gathered in one object, so the section composables take it
 * instead of one parameter per callback.
 */
interface HostEditorActions {
    /**
     * Takes a function that maps the current draft to its replacement.
     */
    fun update(f: (HostDraft) -> HostDraft)

    fun save()

    fun close()

    fun detectSerial()
}

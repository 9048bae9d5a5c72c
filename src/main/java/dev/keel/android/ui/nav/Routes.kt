/*
 * Declares the app's navigation destinations as serializable types: screens without input are data
 * objects, and screens with input are data classes whose properties carry the arguments.
 */
package dev.keel.android.ui.nav

import kotlinx.serialization.Serializable

@Suppress("ClassName")
object Routes {
    @Serializable data object Main

    /**
     * The null default lets the route be built with no argument, as Terminal().
     */
    @Serializable data class Terminal(val sessionId: String? = null)

    /**
     * File browser for a saved host. [hostId] selects the host; optional [sessionId]
     * refers to an existing session. Optional [path] overrides the default start dir.
     */
    @Serializable
    data class Sftp(
        val hostId: String,
        val path: String? = null,
        val sessionId: String? = null,
    )

    /**
     * logId has no default, so a LogViewer route cannot be built without one.
     */
    @Serializable
    data class LogViewer(
        val logId: String,
    )

    /**
     * All three ids are independently optional, and nothing here stops several being set at once.
     */
    @Serializable
    data class HostEditor(
        val hostId: String? = null,
        val groupId: String? = null,
        val duplicateOf: String? = null,
    )

    @Serializable
    data class SnippetEditor(
        val snippetId: String? = null,
    )

    @Serializable
    data class IdentityEditor(
        val identityId: String? = null,
    )

    @Serializable
    data class GroupEditor(
        val groupId: String? = null,
        val parentId: String? = null,
    )

    @Serializable
    data class KeyDetail(
        val keyId: String,
    )

    @Serializable
    data class ForwardWizard(
        val forwardId: String? = null,
    )

    /**
     * These screens take no arguments, so the single data object instance is the whole route.
     */
    @Serializable data object KnownHosts

    @Serializable data object Logs

    @Serializable data object Sync

    @Serializable data object Security

    @Serializable data object SharedVaults

    @Serializable data object ImportExport

    @Serializable data object About

    // Preference sub-screens.
    @Serializable data object TerminalPrefs

    @Serializable data object FilesPrefs

    @Serializable data object ShortcutsPrefs
}

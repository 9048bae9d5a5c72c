/*
 * Adapts the hosts screen's callbacks to the screen view model, the navigator and an
 * editor-opening callback. Editors open through open, which takes a screen key, an optional id and
 * a route. A connect that returns a result opens the sessions view with it. Selection actions read
 * the selection from the current state each time they are called.
 */
package dev.keel.android.ui.nav

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import dev.keel.android.di.AppContainer
import dev.keel.android.feature.hosts.HostsActions
import dev.keel.android.feature.hosts.HostsUiState
import dev.keel.android.feature.hosts.HostsViewModel

/** The [HostsActions] binding for the live tab — every callback drives the screen VM, opens an editor or navigates. */
internal class HostsTabActions(
    private val vm: HostsViewModel,
    private val nav: MainNavigator,
    private val container: AppContainer,
    private val state: State<HostsUiState>,
    private val open: (screen: String, arg: String?, route: Any) -> Unit,
    private val currentGroup: String?,
    private val moving: MutableState<Boolean>,
    private val copying: MutableState<Boolean>,
) : HostsActions {
    /**
     * The trailing ?.let belongs to the else branch, so only a shell connect that returns non-null
     * opens sessions. A null result leaves the user on this tab.
     */
    override fun connect(hostId: String) {
        // A host that opens files goes to the file browser instead of a shell.
        if (vm.opensFiles(hostId)) nav.to(Routes.Sftp(hostId)) else vm.connect(listOf(hostId))
            ?.let(nav::openSessions)
    }

    /**
     * Connects without navigating. The label falls back to a fixed phrase when the id is not in
     * the current host list, and the message shows only when connect returns non-null.
     */
    override fun connectBehind(hostId: String) {
        val label = state.value.hosts.firstOrNull { it.id == hostId }?.label ?: "the host"
        if (vm.connect(listOf(hostId)) != null) {
            container.messenger.show("Connecting to $label in a session behind; you stayed here.")
        }
    }

    override fun edit(hostId: String) = open("host", hostId, Routes.HostEditor(hostId))

    override fun openGroup(groupId: String) = vm.openGroup(groupId)

    override fun editGroup(groupId: String) = open("group", groupId, Routes.GroupEditor(groupId))

    override fun up() {
        vm.up()
    }

    /**
     * currentGroup is fixed when this object is built, so new hosts and groups go under the group
     * that was open then.
     */
    override fun newHost() = open("newhost", currentGroup, Routes.HostEditor(groupId = currentGroup))

    override fun newGroup() = open("newgroup", currentGroup, Routes.GroupEditor(parentId = currentGroup))

    override fun setQuery(q: String) = vm.setQuery(q)

    override fun setSearching(on: Boolean) = vm.setSearching(on)

    override fun toggleTag(tag: String) = vm.toggleTag(tag)

    override fun toggleSelect(hostId: String) = vm.toggleSelect(hostId)

    override fun clearSelection() = vm.clearSelection()

    override fun selectAll() = vm.selectAll()

    override fun connectSelected() {
        vm.connect(state.value.selection)?.let(nav::openSessions)
    }

    override fun deleteSelected() {
        vm.delete(state.value.selection)
    }

    /**
     * Only raises the shared moving flag; no host is changed here.
     */
    override fun moveSelected() {
        moving.value = true
    }

    /** Only raises the shared copying flag: the group is asked for before anything is copied. */
    override fun copySelected() {
        copying.value = true
    }

    override fun setQuickConnect(s: String) = vm.setQuick(s)

    override fun quickConnect() {
        vm.quickConnect()?.let(nav::openSessions)
    }

    override fun togglePin(hostId: String) = vm.togglePin(hostId)

    /**
     * Opens the host editor seeded from this host through duplicateOf, instead of editing the host
     * itself.
     */
    override fun duplicate(hostId: String) = open("dup", hostId, Routes.HostEditor(duplicateOf = hostId))

    override fun openSftp(hostId: String) = nav.to(Routes.Sftp(hostId))
}

/*
 * Declares the callbacks the hosts screen dispatches to whoever implements it: per-host commands
 * take a saved host id, group commands take a group id, and filter, quick-connect and selection
 * calls carry the screen's own input. Only connectBehind and copySelected have a body, an empty
 * one, so an implementer must supply every other member.
 */
package dev.keel.android.feature.hosts

/** The actions the hosts UI can dispatch. */
interface HostsActions {
    /** Open the saved host `hostId` in a new session. */
    fun connect(hostId: String)

    /** Open a file browser for saved host `hostId`. */
    fun openSftp(hostId: String)

    /** Connect to saved host `hostId` in the background; does nothing unless overridden. */
    fun connectBehind(hostId: String) {}

    /** Edit saved host `hostId`. */
    fun edit(hostId: String)

    /** Copy saved host `hostId`. */
    fun duplicate(hostId: String)

    /** Pin (or unpin) saved host `hostId`. */
    fun togglePin(hostId: String)

    /** Open the form for a new host. */
    fun newHost()

    /** Create a group. */
    fun newGroup()

    /** Edit group `groupId`. */
    fun editGroup(groupId: String)

    /** Descend into group `groupId`. */
    fun openGroup(groupId: String)

    /** Ascend one level. */
    fun up()

    /** Set the free-text filter. */
    fun setQuery(q: String)

    /**
     * Takes one tag string per call.
     */
    fun toggleTag(tag: String)

    /**
     * Takes no arguments, so any target must come from state the implementer holds.
     */
    fun quickConnect()

    /**
     * Receives the quick-connect text as a raw string.
     */
    fun setQuickConnect(text: String)

    /** Show (or hide) the filter field. */
    fun setSearching(on: Boolean)

    /** Toggle host `hostId`'s row in the selection. */
    fun toggleSelect(hostId: String)

    /** Clear the selection. */
    fun clearSelection()

    /**
     * Takes no ids and works on the selection the implementer keeps, which toggleSelect and
     * clearSelection also change.
     */
    fun selectAll()

    /**
     * Acts on the current selection rather than on a host id.
     */
    fun connectSelected()

    /**
     * Acts on the current selection and takes no destination argument.
     */
    fun moveSelected()

    /**
     * Copies the current selection into a group the implementer asks for ("Copy to…", through
     * HostsViewModel.copyTo); does nothing unless overridden.
     */
    fun copySelected() {}

    /**
     * Acts on the current selection rather than on a host id.
     */
    fun deleteSelected()
}

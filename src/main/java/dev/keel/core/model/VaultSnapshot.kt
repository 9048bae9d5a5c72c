/*
 * Pairs vault metadata with one flat entity list; each typed view is derived from that list by
 * filtering on every access, never stored separately.
 */
package dev.keel.core.model

/** A read-only projection of the loaded vaults and their entities. */
data class VaultSnapshot(
    val vaults: List<VaultMeta> = emptyList(),
    val entities: List<VaultEntity> = emptyList(),
) {
    /**
     * Reified T lets filterIsInstance select entities by runtime class.
     */
    inline fun <reified T : VaultEntity> all(): List<T> = entities.filterIsInstance<T>()
    /**
     * Linear scan: returns the first entity whose id matches, or null when none does.
     */
    fun byId(id: String): VaultEntity? = entities.firstOrNull { it.id == id }
    val hosts: List<Host> get() = all()
    val groups: List<Group> get() = all()
    val identities: List<Identity> get() = all()
    val keys: List<SshKey> get() = all()
    val snippets: List<Snippet> get() = all()
    val forwards: List<PortForward> get() = all()
    val knownHosts: List<KnownHost> get() = all()
    val workspaces: List<Workspace> get() = all()
}

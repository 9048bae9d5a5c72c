/*
 * Callbacks the Settings shared-vaults block raises for user input, with each per-vault action
 * naming its target by the vault id string.
 */
package dev.keel.android.feature.settings

/**
 * Actions of the Settings shared-vaults block.
 */
interface SharedVaultsActions {
    fun startAdd()
    /**
     * edit maps the current draft to its replacement, so a caller can change one field with copy
     * instead of building a whole new NewSharedVault.
     */
    fun editAdd(edit: (NewSharedVault) -> NewSharedVault)
    fun pickFolder()
    fun saveAdd()
    fun cancelAdd()
    fun reviewJoin(vaultId: String)
    fun dismissJoin()
    fun join(vaultId: String, head: String)
    fun syncNow(vaultId: String)
    fun remove(vaultId: String, memberId: String)
    fun shareKeelId()
    fun copyKeelId()
    fun renameKeelId(name: String)
    fun invite(vaultId: String, text: String, name: String)
    fun migrate(vaultId: String)
    fun strongerKeys(vaultId: String)
    fun open(vaultId: String)
}

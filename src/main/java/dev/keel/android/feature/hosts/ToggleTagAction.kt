/*
 * Holds one tag string t and passes it to HostsActions.toggleTag on every invocation.
 */
package dev.keel.android.feature.hosts

internal class ToggleTagAction(val actions: HostsActions, val t: String) : Function0<Unit> {
    override fun invoke() = actions.toggleTag(t)
}

/*
 * Forwards each query string it receives to HostsActions.setQuery, unchanged, as a one-argument
 * callback.
 */
package dev.keel.android.feature.hosts

internal class SetQueryAction(val actions: HostsActions) : Function1<String, Unit> {
    override fun invoke(p1: String) = actions.setQuery(p1)
}

/*
 * One breadcrumb of the hosts screen's group path: a group's id and its name.
 */
package dev.keel.android.feature.hosts

/** A group on the path from the root to the open group. */
data class Crumb(
    val id: String,
    val name: String,
)

/*
 * Plain value that holds a count, a list of titles and a problem flag.
 */
package dev.keel.android.ui.nav

data class LiveSummary(val count: Int, val titles: List<String>, val anyProblem: Boolean)

/*
 * A display-ready row for one forwarding rule: its identity, type and route alongside runtime
 * state, message and connection count.
 */
package dev.keel.android.feature.forwards

import dev.keel.core.model.ForwardType

data class ForwardRowUi(
    val id: String,
    val label: String,
    val type: ForwardType,
    val route: String,
    val hostLabel: String,
    val state: RuleState,
    val message: String?,
    val connections: Int,
    val unknownType: String? = null,
)

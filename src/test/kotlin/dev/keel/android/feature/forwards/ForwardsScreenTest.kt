/*
 * The Forwarding tab's list: a row's switch starts or stops its tunnel (ForwardsActions.toggle)
 * and a tap on the row opens it in the wizard; an unknown type can't be switched on.
 */
package dev.keel.android.feature.forwards

import android.app.Application
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import dev.keel.android.KeelTestRunner
import dev.keel.android.ui.theme.KeelTheme
import dev.keel.core.model.ForwardType
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/**
 * Renders a list of three rows (running, stopped, and stopped with an unknown type) and records
 * every ForwardsActions call as a string. Clicking the first two switches and then the second
 * row's label must yield exactly two toggles and one edit, in that order, while the third switch
 * stays disabled.
 */
@RunWith(KeelTestRunner::class)
@Config(application = Application::class)
class ForwardsScreenTest {
    @get:Rule
    val rule = createComposeRule()

    /**
     * Rows differ only in id, state and unknownType; the label is "db-" plus the id, which is the
     * text the test taps.
     */
    private fun row(id: String, state: RuleState, unknownType: String? = null) = ForwardRowUi(
        id = id, label = "db-$id", type = ForwardType.LOCAL, route = "127.0.0.1:5432 → db:5432",
        hostLabel = "web", state = state, message = null, connections = 0, unknownType = unknownType,
    )

    @Test
    fun switchTogglesTheTunnelAndRowOpensTheWizard() {
        val calls = mutableListOf<String>()
        val actions = object : ForwardsActions {
            override fun edit(id: String) { calls += "edit $id" }
            override fun create() { calls += "create" }
            override fun toggle(id: String, on: Boolean) { calls += "toggle $id $on" }
        }
        rule.setContent {
            KeelTheme {
                ForwardsScreen(
                    ForwardsUiState(rules = listOf(row("a", RuleState.Running), row("b", RuleState.Stopped), row("c", RuleState.Stopped, "udp")), hostCount = 1),
                    actions,
                )
            }
        }
        val switches = rule.onAllNodes(isToggleable())
        // Switch indices follow row order, so the running row is toggled off and the stopped one
        // on.
        switches[0].performClick()
        switches[1].performClick()
        switches[2].assertIsNotEnabled()
        rule.onNodeWithText("db-b").performClick()
        rule.waitForIdle()
        // A create call would also land in calls and fail this comparison.
        assertEquals(listOf("toggle a false", "toggle b true", "edit b"), calls)
    }
}

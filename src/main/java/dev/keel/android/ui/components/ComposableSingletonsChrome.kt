/*
 * Holds one shared empty lambda for any RowScope content slot that needs nothing.
 */
package dev.keel.android.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal object ComposableSingletonsChrome {

    /** Empty row content. */
    val emptyRowContent: @Composable RowScope.() -> Unit = @Composable
    {
    }

}

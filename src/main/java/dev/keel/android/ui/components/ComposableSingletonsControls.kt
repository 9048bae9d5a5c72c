/*
 * Holds one shared drop-down arrow icon lambda, so controls can pass the same content instead of
 * building a new one.
 */
package dev.keel.android.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowDropDown
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import dev.keel.android.ui.theme.Keel

internal object ComposableSingletonsControls {

    /** Drop-down arrow icon. */
    val dropDownIcon: @Composable () -> Unit = @Composable
    {
        // Decorative: it has no content description and is tinted ink3 from the Keel colors.
        Icon(imageVector = Icons.Rounded.ArrowDropDown, contentDescription = null, tint = Keel.colors.ink3)
    }

}

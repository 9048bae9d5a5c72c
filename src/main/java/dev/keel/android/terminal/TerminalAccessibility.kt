/*
 * Reports whether accessibility is on with touch exploration or a spoken-feedback service; when
 * the manager cannot be had, it counts as off.
 */
package dev.keel.android.terminal

import android.accessibilityservice.AccessibilityServiceInfo
import android.view.View
import android.view.accessibility.AccessibilityManager

/** True when accessibility is enabled with touch exploration or a spoken-feedback service. */
fun accessibilityOn(view: View): Boolean {
    val manager = view.context.getSystemService(AccessibilityManager::class.java) ?: return false
    return manager.isEnabled &&
        (manager.isTouchExplorationEnabled ||
            manager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_SPOKEN)
                .isNotEmpty())
}

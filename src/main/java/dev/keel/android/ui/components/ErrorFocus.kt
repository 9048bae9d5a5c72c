/*
 * Carries an attempt number and an internal claimed flag, initially false.
 */
package dev.keel.android.ui.components

class ErrorFocus(val attempt: Int) {
    internal var claimed = false
}

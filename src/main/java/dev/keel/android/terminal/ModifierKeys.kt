/*
 * Tracks Ctrl and Alt as Compose snapshot state, so any UI that reads them recomposes when a tap
 * or a consume changes them. Each tap moves a modifier one step through a three-state cycle. A key
 * handler calls consumeCtrl or consumeAlt once per outgoing keystroke, which both reads the
 * modifier and spends a one-shot one.
 */
package dev.keel.android.terminal

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * The bar's *modifiers* — Ctrl and Alt — as snapshot state, and how they behave.
 *
 *   tap         once — the next consumed keystroke carries it, and then it clears.
 *   second tap  lock — held until tapped again.
 *   third tap   off.
 */
class ModifierKeys {
    /**
     * Starts Off; written by both tapCtrl and consumeCtrl.
     */
    var ctrl by mutableStateOf(Sticky.Off)

    var alt by mutableStateOf(Sticky.Off)

    fun tapCtrl() {
        ctrl = next(ctrl)
    }

    fun tapAlt() {
        alt = next(alt)
    }

    /**
     * Wraps around, so from Off, two taps give Locked and a third returns to Off.
     */
    private fun next(s: Sticky) = when (s) {
        Sticky.Off -> Sticky.Once
        Sticky.Once -> Sticky.Locked
        Sticky.Locked -> Sticky.Off
    }

    /** Whether Ctrl applies to this keystroke; a one-shot Ctrl is spent, a locked one stays. */
    fun consumeCtrl(): Boolean = consume(ctrl).also { if (ctrl == Sticky.Once) ctrl = Sticky.Off }

    /**
     * consume reads the state before the also block runs, so Once returns true and then clears,
     * and Locked returns true and stays.
     */
    fun consumeAlt(): Boolean = consume(alt).also { if (alt == Sticky.Once) alt = Sticky.Off }

    /** Whether a modifier in this state is active. */
    private fun consume(s: Sticky): Boolean = s != Sticky.Off
}

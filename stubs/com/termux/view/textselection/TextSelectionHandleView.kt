/*
 * Stand-in for the Termux terminal-view library, written for KEEL from its caller (TerminalMouse):
 * one end of a text selection.
 */
package com.termux.view.textselection

/** Marks the start or the end of the selection held by a [TextSelectionCursorController]. */
class TextSelectionHandleView internal constructor()

/*
 * Carries the user's replies to keyboard-interactive prompts and whether to save them.
 */
package dev.keel.core.ssh

data class KeyboardInteractiveAnswer(val answers: List<String>, val save: Boolean = false)

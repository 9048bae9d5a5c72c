/*
 * Describes a keyboard-interactive challenge: its title, optional instructions, prompts and
 * whether answers may be saved.
 */
package dev.keel.core.ssh

data class KeyboardInteractiveRequest(
    val title: String,
    val instructions: String?,
    val prompts: List<Prompt>,
    val allowSave: Boolean,
)

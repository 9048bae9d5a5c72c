/*
 * A plain value pairing a prompt's text with its echo flag.
 */
package dev.keel.core.ssh

data class Prompt(val text: String, val echo: Boolean)

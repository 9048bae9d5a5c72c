package dev.keel.core.snippets

/**
 * One `{{name}}` / `{{name:default}}` token discovered in a script.
 *
 * @property name The token key.
 * @property defaultValue The `:default` suffix when one is present and non-blank, else `null`.
 */
data class SnippetVar(val name: String, val defaultValue: String? = null)

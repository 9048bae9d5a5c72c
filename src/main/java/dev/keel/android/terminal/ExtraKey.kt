/*
 * The closed set of accessory-bar keys: because the interface is sealed, a `when` over ExtraKey
 * can be exhaustive. Ctrl and Alt are singletons that match by identity, while Char and Code are
 * data classes that compare by value, so two keys with the same fields are equal.
 */
package dev.keel.android.terminal

/**
 * One button on the accessory bar, or one modifier. A key can only be one of these
 * shapes: a literal character, a terminal key code, or a modifier.
 */
sealed interface ExtraKey {
    /** What the button shows. */
    val label: String

    /** What accessibility reads for it. */
    val description: String

    /** A modifier: sticky, consumed by the next real key. */
    data object Ctrl : ExtraKey {
        override val label = "Ctrl"
        override val description = "Control"
    }

    /**
     * The second sticky modifier, which ModifierKeys cycles in the same way as Ctrl.
     */
    data object Alt : ExtraKey {
        override val label = "Alt"
        override val description = "Alt"
    }

    /**
     * A literal character — `|`, `/`, `-` — given by its [codePoint].
     */
    data class Char(override val label: String, override val description: String, val codePoint: Int) : ExtraKey

    /**
     * A terminal key — a function key, an arrow, `Home`. [repeat] marks a key worth
     * holding down, so it auto-repeats like a real one.
     */
    data class Code(
        override val label: String, override val description: String,
        val keyCode: Int,
        val repeat: Boolean = false,
    ) : ExtraKey
}

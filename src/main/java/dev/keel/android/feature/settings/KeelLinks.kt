/*
 * Holds fixed label-to-link pairs, with the label first and the target second, plus one line of
 * text saying what the contact entries are for.
 */
package dev.keel.android.feature.settings

/** Public Keel links: the project site, and ways to get in touch. */
object KeelLinks {
    const val HOME = "https://project.example/keel/"

    val project =
        listOf(
            "Homepage" to HOME,
            "Download and source" to "https://project.example/keel/#download",
            "Browse the code" to "https://project.example/keel/browse/",
        )

    /**
     * The email entry's target uses the mailto: scheme, so it opens a mail app rather than a web
     * page.
     */
    val contact =
        listOf(
            "Email contact@project.example" to "mailto:contact@project.example",
            "Message the maintainers on Signal" to
                "https://signal.me/#eu/" +
                "SIGNAL_LINK_PLACEHOLDER",
        )

    const val CONTACT_TEXT = "For questions, and to report a security problem privately."
}

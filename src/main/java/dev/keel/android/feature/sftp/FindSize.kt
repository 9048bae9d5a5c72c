/*
 * Size filter presets: a null bound is open, and units are binary, so MB1 means at least 1,048,576
 * bytes.
 */
package dev.keel.android.feature.sftp

internal enum class FindSize(val label: String, val min: Long? = null, val max: Long? = null) {
    ANY("Any size"),
    SMALL("Up to 100 KB", max = 100L * 1024),
    MB1("1 MB or more", min = 1L shl 20),
    MB10("10 MB or more", min = 10 * (1L shl 20)),
    MB100("100 MB or more", min = 100 * (1L shl 20)),
    GB1("1 GB or more", min = 1L shl 30),
}

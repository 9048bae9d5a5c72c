/*
 * Publishes a byte-progress callback through the shared holder, then copies the selected clipboard
 * paths in order.
 */
package dev.keel.android.feature.sftp

import kotlin.jvm.internal.Ref

/** Copy each clipboard path picked by index in [over] into [tmp],
 *  reporting overall byte progress via [onProgress]. */
internal suspend fun stagePaste(
    onProgress: (Float) -> Unit, report: Ref.ObjectRef<((Long) -> Unit)?>,
    over: List<Int>, clip: FileClipboard.Clip, doneBytes: Ref.LongRef,
    copy: suspend (String, String) -> String, tmp: String,
): List<String> {
    // With clip.bytes 200, doneBytes 50 and n 50 this reports 0.25+0.25 = 0.5; a zero total
    // reports nothing.
    report.element = { n: Long -> if (clip.bytes > 0) onProgress(((doneBytes.element + n).toFloat() / clip.bytes).coerceIn(0f, 1f)) }
    return over.map { i -> copy(clip.paths[i], tmp) }
}

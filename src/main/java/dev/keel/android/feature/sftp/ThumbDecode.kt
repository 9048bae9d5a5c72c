package dev.keel.android.feature.sftp

import android.graphics.Bitmap

/** Decodes thumbnail bytes; any failure yields null. */
internal suspend fun decodeThumb(bytes: ByteArray): Bitmap? = runCatching { Thumbs.decode(bytes) }.getOrNull()

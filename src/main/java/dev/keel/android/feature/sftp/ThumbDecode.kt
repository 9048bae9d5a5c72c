package dev.keel.android.feature.sftp

import android.graphics.Bitmap

/** Decodes thumbnail bytes; any failure yields null. */
private suspend fun decodeThumb(bytes: ByteArray): Bitmap? = runCatching { Thumbs.decode(bytes) }.getOrNull()

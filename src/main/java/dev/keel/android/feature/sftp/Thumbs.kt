/*
 * Keeps decoded thumbnail bitmaps in a byte-bounded memory cache and remembers keys that yielded
 * nothing, so callers check get and hasNone before decoding and store either outcome with put.
 */
package dev.keel.android.feature.sftp

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache

/**
 * The browser's image previews. A [BitmapFactory.Options.inJustDecodeBounds] pass reads the real
 * dimensions first, so a large image is sampled down before it is decoded. The cache is bounded
 * by the bitmaps' byte count.
 */
object Thumbs {
    /**
     * The 32 MiB budget is counted in bytes through sizeOf, so one large bitmap can evict several
     * small ones.
     */
    private val pictures = object : LruCache<String, Bitmap>(32 * 1024 * 1024) {
        override fun sizeOf(key: String, value: Bitmap) = value.byteCount
    }
    /** The negative cache: keys that were tried and gave no picture. */
    private val none = LruCache<String, Boolean>(2_000)

    fun get(key: String): Bitmap? = pictures[key]

    /** Whether this key was already tried and came up empty (so do not decode it again). */
    fun hasNone(key: String): Boolean = none[key] == true

    fun put(key: String, b: Bitmap?) {
        // A null bitmap goes to the negative cache instead of the picture cache.
        if (b != null) pictures.put(key, b) else none.put(key, true)
    }

    /** Decode raw image bytes into a sampled-down thumbnail, or null if their size cannot be read. */
    fun decode(bytes: ByteArray): Bitmap? {
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
        // Non-positive bounds mean the bytes are not a readable image, so no full decode is
        // attempted.
        if (opts.outWidth <= 0 || opts.outHeight <= 0) return null
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size,
            BitmapFactory.Options().apply { inSampleSize = sampleFor(opts.outWidth, opts.outHeight, THUMB_SIDE) })
    }
}

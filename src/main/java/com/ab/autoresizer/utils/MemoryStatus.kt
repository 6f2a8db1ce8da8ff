package com.ab.autoresizer.utils

import android.os.Environment
import android.os.StatFs
import java.text.DecimalFormat
import kotlin.math.abs
import kotlin.math.log10
import kotlin.math.pow

object MemoryStatus {

    private const val GB = 1024.0 * 1024.0 * 1024.0

    /**
     * Size of the primary external storage in GB, read again on every access.
     */
    val extGbTotal: Double
        get() = StatFs(Environment.getExternalStorageDirectory().path).totalBytes / GB

    val extGbAvailable: Double
        get() = StatFs(Environment.getExternalStorageDirectory().path).availableBytes / GB

    /**
     * Bytes in the largest unit that keeps the number at 1 or more, up to two decimals, e.g.
     * 1536 gives "1.5 KB". A negative size keeps its sign.
     */
    fun formatSize(size: Long): String {
        if (size == 0L) return "0 B"
        val units = arrayOf("B", "KB", "MB", "GB", "TB")
        val bytes = abs(size.toDouble())
        val unit = (log10(bytes) / log10(1024.0)).toInt().coerceIn(0, units.size - 1)
        val value = DecimalFormat("#,##0.##").format(bytes / 1024.0.pow(unit))
        return "${if (size < 0) "-" else ""}$value ${units[unit]}"
    }
}

/*
 * Formats byte sizes and unix-second dates into display strings using plain arithmetic.
 */
package com.norvetro.ui

import kotlin.math.roundToLong
import kotlin.text.padStart

object UiText {
    fun formatBytes(bytes: Long): String {
        val gb = 1024.0 * 1024.0 * 1024.0
        // Sizes from 1 GiB upward get one decimal in ГБ, and smaller ones whole МБ: 1610612736 →
        // 1.5 ГБ, 5242880 → 5 МБ.
        return if (bytes >= gb) "${formatFixed(bytes / gb, 1)} ГБ" else "${formatFixed(bytes / (1024.0 * 1024.0), 0)} МБ"
    }

    /** Дата из unix-секунд → «ДД.ММ.ГГГГ» (без java.util). */
    fun formatDate(unixSeconds: Long): String {
        // floorDiv rounds negative times down, so -1 second lands on 31.12.1969.
        val days = unixSeconds.floorDiv(86_400)
        val z = days + 719_468            // shift to era day
        val era = z.floorDiv(146_097)
        val doe = z - era * 146_097               // day of era [0, 146096]
        val yoe = (doe - doe / 1460 + doe / 36_524 - doe / 146_096) / 365
        val y = yoe + era * 400
        val doy = doe - (365 * yoe + yoe / 4 - yoe / 100)
        val mp = (5 * doy + 2) / 153
        val d = doy - (153 * mp + 2) / 5 + 1
        // mp counts months from March, so January and February belong to the next calendar year,
        // hence the +1 on the next line.
        val m = if (mp < 10) mp + 3 else mp - 9
        val yr = if (m <= 2) y + 1 else y
        return "${pad2(d)}.${pad2(m)}.$yr"
    }

    private fun pad2(v: Long): String = v.toString().padStart(2, '0')

    private fun formatFixed(value: Double, decimals: Int): String {
        if (decimals == 0) return value.roundToLong().toString()
        // Any non-zero decimals value gives exactly one fractional digit.
        val mult = 10L
        val scaled = (value * mult).roundToLong()  // один знак после запятой → целое
        val whole = scaled / mult
        val frac = scaled % mult
        return "$whole.$frac"
    }
}

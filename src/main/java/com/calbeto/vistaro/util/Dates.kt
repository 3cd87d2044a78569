package com.calbeto.vistaro.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** Helpers for dates held as UTC-midnight epoch milliseconds, as the Material date picker gives them. */
object Dates {
    private const val DAY = 86_400_000L

    fun todayUtcMidnight(): Long = System.currentTimeMillis() / DAY * DAY

    /** The API's date form, yyyy-MM-dd. */
    fun toApi(millis: Long): String = format("yyyy-MM-dd", millis)

    /** A date for people, such as "5 Aug 2026". */
    fun pretty(millis: Long): String = format("d MMM yyyy", millis)

    private fun format(pattern: String, millis: Long): String =
        SimpleDateFormat(pattern, Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(millis))
}

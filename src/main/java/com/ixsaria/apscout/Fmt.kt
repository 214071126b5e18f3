/*
 * Turns raw numbers, durations and timestamps into short display strings. Signal words and status
 * levels depend on the thresholds in Prefs, and all dates use US English formats.
 */
package com.ixsaria.apscout

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.log10
import kotlin.math.pow
import kotlin.math.roundToInt

object Fmt {
    fun dbm(v: Int) = "$v dBm"

    /** Plain-language signal word. The user's thresholds decide the middle edges. */
    fun signalWord(v: Int): String = when {
        v >= -50 -> "excellent"; v >= Prefs.goodDbm -> "good"
        v >= Prefs.weakDbm -> "OK"; v >= -85 -> "weak"; else -> "very weak"
    }

    fun signalSt(v: Int): Int = if (v >= Prefs.goodDbm) St.GOOD
    else if (v >= Prefs.weakDbm) St.WARN else St.BAD

    /** Path-loss distance estimate. Labeled "about" because it is one. */
    fun distanceFt(rssi: Int, freqMhz: Int): String {
        // A non-negative RSSI or a missing frequency yields an empty string instead of an
        // estimate.
        if (rssi >= 0 || freqMhz <= 0) return ""
        // Example: -60 dBm at 2437 MHz gives an exponent near 1.47, so 10 raised to it is about
        // 29.8, times 3.281 is 97.8 ft, rounded to the nearest 5 as about 100 ft.
        val exp = (20.0 - rssi - 20 * log10(freqMhz.toDouble()) + 27.55) / 27.0
        val ft = 10.0.pow(exp) * 3.281
        return when { ft < 10 -> "under 10 ft"; ft > 300 -> "300+ ft"
            else -> "about ${(ft / 5).roundToInt() * 5} ft" }
    }

    fun duration(ms: Long): String {
        // Units are truncated, not rounded: 90,061,000 ms gives "1 day, 1 hour", and minutes are
        // dropped once days appear.
        val s = ms / 1000; val m = s / 60; val hr = m / 60; val d = hr / 24
        return when {
            d > 0 -> "$d day${if (d == 1L) "" else "s"}, ${hr % 24} hour${if (hr % 24 != 1L) "s" else ""}"
            hr > 0 -> "$hr hour${if (hr != 1L) "s" else ""}, ${m % 60} min"
            m > 0 -> "${m % 60} min"
            else -> "$s s"
        }
    }

    fun ago(ms: Long): String =
        if (ms <= 0) "never" else {
            val d = System.currentTimeMillis() - ms
            if (d < 5_000) "just now" else "${duration(d)} ago"
        }

    fun date(ms: Long): String =
        if (ms <= 0) "-" else SimpleDateFormat("MMM d, yyyy", Locale.US).format(Date(ms))
    fun dateTime(ms: Long): String = SimpleDateFormat("MMM d, yyyy h:mm a", Locale.US).format(Date(ms))
    fun time(ms: Long): String = SimpleDateFormat("h:mm:ss a", Locale.US).format(Date(ms))

    fun when_(ms: Long): String {
        // An age under six days, including a negative age from a future time, shows weekday and
        // time only.
        val today = System.currentTimeMillis() - ms < 6 * 86_400_000L
        return if (today) SimpleDateFormat("EEE h:mm a", Locale.US).format(Date(ms)) else dateTime(ms)
    }

    fun num(n: Long): String = String.format(Locale.US, "%,d", n)
    fun yn(b: Boolean) = if (b) "Yes" else "No"
    fun pct(p: Double) = String.format(Locale.US, "%.0f%%", p)
    /**
     * Negative or NaN input shows as a dash, and values under 10 keep one decimal.
     */
    fun ms(v: Double) = if (v < 0 || v.isNaN()) "-" else if (v < 10) String.format(Locale.US, "%.1f ms", v)
        else String.format(Locale.US, "%.0f ms", v)
    fun r(d: Double) = d.roundToInt()
}

/*
 * Maps a BSSID to a vendor name using prefix lines read from the gzipped oui.txt.gz asset. load
 * must run first, and until it does, vendor returns an empty name. vendor removes colons and tries
 * 9-, 7- and then 6-hex-digit prefixes. If the locally administered bit is set, it retries with
 * that bit cleared. short trims a trailing company suffix for display.
 */
package com.ixsaria.apscout

import android.content.Context
import java.util.Locale
import java.util.zip.GZIPInputStream

object Oui {
    @Volatile
    private var map: HashMap<String, String>? = null

    fun load(c: Context) {
        if (map != null) {
            return
        }
        val m = HashMap<String, String>(70000)
        // runCatching swallows a missing or unreadable asset, and whatever was read into m is
        // stored anyway.
        runCatching {
            val s = GZIPInputStream(c.assets.open("oui.txt.gz"))

            s.bufferedReader().use { reader ->
                reader.lineSequence().forEach { line ->
                    if (line.isNotEmpty() && line[0] != '#') {
                        // The key runs up to the first space or tab, and the rest of the line,
                        // trimmed, is the vendor name.
                        val sp = line.indexOfFirst { it == ' ' || it == '\t' }

                        // Keys shorter than 6 characters are skipped; for example, "AABBCC Vendor"
                        // stores key AABBCC.
                        if (sp >= 6) {
                            m[line.substring(0, sp).uppercase(Locale.US)] = line.substring(sp + 1).trim()
                        }
                    }
                }
            }
        }
        map = m
    }

    fun vendor(bssid: String): Pair<String, Boolean> {
        if (map == null) {
            return Pair("", false)
        }
        val hex = bssid.replace(":", "").uppercase(Locale.US)

        // Ten digits ensure the 9-digit prefix in lookup always fits.
        if (hex.length < 10) {
            return Pair("", false)
        }
        // A non-hex first pair reads as 0, so it is treated as not random.
        val b0 = hex.substring(0, 2).toIntOrNull(16) ?: 0
        val random = (b0 and 0x02) != 0
        var v = lookup(map!!, hex)

        if (v.isNotEmpty()) {
            return Pair(v, random)
        }

        // Locally administered address: retry with that bit cleared
        if (random) {
            // Clears bit 0x02 of the first byte, so a first byte of DA becomes D8 and the rest
            // stays unchanged.
            val unflipped = String.format(Locale.US, "%02X%s", b0 and 0x02.inv(), hex.substring(2))
            v = lookup(map!!, unflipped)

            if (v.isNotEmpty()) {
                return Pair(v, true)
            }
        }
        // With no match, the name is empty, but the random flag is still reported.
        return Pair("", random)
    }

    // Tries the longest prefix first (9, 7, then 6 hex digits)
    private fun lookup(m: HashMap<String, String>, hex: String): String {
        for (p in intArrayOf(9, 7, 6)) {
            m[hex.substring(0, p)]?.let { return it
            }
        }
        return ""
    }

    fun short(v: String): String {
        // Removes the first company suffix and everything after it, so "Acme Networks Inc."
        // becomes "Acme".
        val s = v.replace(Regex(",? (Inc|Inc\\.|LLC|Ltd|Ltd\\.|Co\\.,? Ltd\\.?|Corporation|Corp\\.?|Networks|Technologies)\\b.*$", RegexOption.IGNORE_CASE), "").trim()
        // If nothing is left after trimming, the full name is returned.
        return s.ifEmpty { v }
    }
}

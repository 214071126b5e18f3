/*
 * Turns the raw information elements of an Android Wi-Fi scan result into a summary of an access
 * point's features. elements copies each element's bytes into El records, and parse walks them
 * once, setting flags and widths by element id. From those it derives the generation, channel
 * width and a security label, reading the id 48 payload through akms and parsePmfLevel. Call
 * fromCapabilities after parse: it only fills security and pmf where parse left them empty or
 * zero.
 */
package com.ixsaria.apscout

import android.net.wifi.ScanResult
import android.os.Build
import java.util.Locale

object Beacon {
    /**
     * clients and util stay -1 when no element reports them, and gen 0 means no generation was
     * recognised.
     */
    class Info {
        var btm: Boolean = false
        var rrm: Boolean = false
        var ft: Boolean = false
        var width: Int = 20
        var gen: Int = 0
        var security: String = ""
        var pmf: Int = 0
        var hidden: Boolean = false
        var clients: Int = -1
        var util: Int = -1
        var apName: String = ""
    }

    class El(val id: Int, val ext: Int, val d: ByteArray)

    /**
     * Little-endian: bytes 0x34, 0x12 at i give 0x1234; i + 1 must be in range.
     */
    private fun u16(d: ByteArray, i: Int): Int =
        (d[i].toInt() and 0xFF) or ((d[i + 1].toInt() and 0xFF) shl 8)

    fun elements(r: ScanResult): List<El>? {
        /**
         * informationElements exists only from API 30, so older devices get null.
         */
        if (Build.VERSION.SDK_INT < 30) return null
        return runCatching {
            r.informationElements.map {
                val b = it.getBytes()
                // duplicate() reads through a separate view, leaving the source buffer's position
                // unchanged.
                val copy = ByteArray(b.remaining()); b.duplicate().get(copy)
                El(it.id, if (it.id == 255) it.idExt else -1, copy)
            }
        }.getOrNull()
    }

    fun parse(els: List<El>, band: String): Info {
        val info = Info()
        var wifi5 = false; var wifi6 = false; var wifi7 = false; var legacy = false
        var htW = 20; var vhtW = 20; var heW = 20; var ehtW = 20
        var hasRsn = false; var hasWpa = false
        var akms = emptyList<Int>()
        for (el in els) {
            val d = el.d; val n = d.size
            // An exception from a short payload is swallowed for that element only; flags it set
            // before failing stay set.
            try { when (el.id) {
                // An SSID with no bytes, or only zero bytes, marks the network hidden.
                0 -> if (n == 0 || d.all { it == 0.toByte() }) info.hidden = true
                221 -> {
                    // WPA vendor element (OUI 00:50:F2, type 1)
                    if (n >= 4 && d[0].toInt() == 0x00 && d[1].toInt() == 0x50 &&
                        (d[2].toInt() and 0xFF) == 0xF2 && d[3].toInt() == 1) hasWpa = true
                    // vendor element carrying the AP name (OUI 00:0B:86, type 1, subtype 3)
                    if (n > 5 && d[0].toInt() == 0x00 && d[1].toInt() == 0x0B && (d[2].toInt() and 0xFF) == 0x86 &&
                        d[3].toInt() == 1 && d[4].toInt() == 3) info.apName = clean(d.copyOfRange(5, n))
                }
                48 -> { hasRsn = true; akms = akms(d); info.pmf = parsePmfLevel(d) }
                54 -> info.ft = true
                70 -> if (n >= 1 && (d[0].toInt() and 0x02) != 0) info.rrm = true
                127 -> if (n >= 3 && (d[2].toInt() and 0x08) != 0) info.btm = true
                // Two little-endian count bytes, then a load byte scaled to percent: 128 gives
                // 128*100/255 = 50.
                11 -> if (n >= 3) { info.clients = u16(d, 0); info.util = (d[2].toInt() and 0xFF) * 100 / 255 }
                45 -> legacy = true
                61 -> { legacy = true; if (n >= 2 && (d[1].toInt() and 0x04) != 0 && (d[1].toInt() and 0x03) != 0) htW = 40 }
                191 -> wifi5 = true
                192 -> { wifi5 = true; if (n >= 3) {
                    val cw = d[0].toInt() and 0xFF; val c1 = d[1].toInt() and 0xFF; val c2 = d[2].toInt() and 0xFF
                    // With code 1, a second centre of 0 means 80; otherwise a centre gap of
                    // exactly 8 or above 16 means 160, e.g. 42 and 50 give 160.
                    if (cw == 1) { vhtW = if (c2 == 0) 80 else { val s = kotlin.math.abs(c2 - c1); if (s == 8 || s > 16) 160 else 80 } }
                    else if (cw == 2 || cw == 3) vhtW = 160
                } }
                133 -> if (n >= 26) info.apName = clean(d.copyOfRange(10, 26))
                255 -> when (el.ext) {
                    36 -> { wifi6 = true; if (n >= 6) {
                        val params = (d[0].toInt() and 0xFF) or ((d[1].toInt() and 0xFF) shl 8) or ((d[2].toInt() and 0xFF) shl 16)
                        // skip the optional VHT operation info and co-hosted BSS fields
                        var idx = 9; if ((params and (1 shl 14)) == 0) idx = 6
                        if ((params and (1 shl 15)) != 0) idx++
                        if ((params and (1 shl 17)) != 0 && n >= idx + 5) {
                            idx++
                            heW = when (d[idx].toInt() and 0x03) { 0 -> 20; 1 -> 40; 2 -> 80; else -> 160 }
                        }
                    } }
                    35 -> wifi6 = true
                    106 -> { wifi7 = true; if (n >= 6) { val pre = d[0].toInt() and 0x01
                        // Codes 5 to 7 fall back to 20.
                        if (pre != 0) ehtW = when (d[5].toInt() and 0x07) { 0 -> 20; 1 -> 40; 2 -> 80; 3 -> 160; 4 -> 320; else -> 20 }
                    } }
                    108 -> wifi7 = true
                }
            } } catch (e: Throwable) {}
        }
        info.gen = when {
            wifi7 -> 7; wifi6 -> 6
            // On band "2.4", these elements don't give generation 5, so the result drops to 4 when
            // legacy elements were seen.
            wifi5 && band != "2.4" -> 5
            legacy -> 4
            else -> 0
        }
        if (akms.any { it in setOf(3, 4, 9, 13, 19) }) info.ft = true
        info.width = maxOf(20, htW, vhtW, heW, ehtW)
        info.security = securityName(hasRsn, hasWpa, akms)
        return info
    }

    private fun akms(d: ByteArray): List<Int> {
        if (d.size < 8) return emptyList()
        // Skips version and group suite, then the pairwise list counted at bytes 6–7; with one
        // pairwise suite the AKM count sits at 12 and suites start at 14.
        var o = 8 + u16(d, 6) * 4
        if (o + 2 > d.size) return emptyList()
        val out = mutableListOf<Int>()
        val cnt = u16(d, o); o += 2
        repeat(cnt) {
            if (o + 4 > d.size) return@repeat
            // Only 00-0F-AC suites are kept, as their fourth byte; nothing is added once a suite
            // would overrun the payload.
            if (d[o].toInt() == 0x00 && d[o + 1].toInt() == 0x0F && (d[o + 2].toInt() and 0xFF) == 0xAC) out.add(d[o + 3].toInt() and 0xFF)
            o += 4
        }
        return out
    }

    private fun parsePmfLevel(d: ByteArray): Int {
        if (d.size < 8) return 0
        var p = 8 + u16(d, 6) * 4
        if (p + 2 > d.size) return 0
        // Skips the AKM list the same way to reach the capability bytes; bit 0x80 gives 2,
        // otherwise bit 0x40 gives 1.
        p += 2 + u16(d, p) * 4
        if (p + 2 > d.size) return 0
        val rc = u16(d, p)
        return when {
            (rc and 0x0080) != 0 -> 2
            (rc and 0x0040) != 0 -> 1
            else -> 0
        }
    }

    private fun securityName(rsn: Boolean, wpa: Boolean, akms: List<Int>): String {
        if (rsn) {
            val s = akms.toSet()
            val sae = 8 in s || 9 in s || 24 in s || 25 in s
            val psk = 2 in s || 4 in s || 6 in s
            val eap = 1 in s || 3 in s || 5 in s
            // Order matters: 18 wins over all, and SAE plus PSK is tested before SAE alone.
            return when {
                18 in s -> "OWE"
                12 in s || 13 in s -> "WPA3-Enterprise"
                sae && psk -> "WPA2/WPA3"
                sae -> "WPA3-Personal"
                psk -> if (wpa) "WPA/WPA2" else "WPA2-Personal"
                eap -> "WPA2-Enterprise"
                else -> "WPA2"
            }
        }
        // An empty result lets fromCapabilities supply the label.
        return if (wpa) "WPA" else ""
    }

    private fun clean(b: ByteArray): String {
        // Cuts at the first zero byte, decodes ASCII, drops non-printable characters and trims.
        val i = b.indexOf(0); val n = if (i < 0) b.size else i
        return String(b, 0, n, Charsets.US_ASCII).filter { it.code in 32..126 }.trim()
    }

    fun fromCapabilities(caps: String, info: Info) {
        // Substring matching, so specific tokens come first: EAP-SUITE-B before EAP, WPA2 or RSN
        // before WPA.
        val c = caps.uppercase(Locale.US)
        if (info.security.isEmpty()) info.security = when {
            c.contains("OWE") -> "OWE"
            c.contains("EAP-SUITE-B") -> "WPA3-Enterprise"
            c.contains("SAE") && c.contains("PSK") -> "WPA2/WPA3"
            c.contains("SAE") -> "WPA3-Personal"
            c.contains("EAP") -> "WPA2-Enterprise"
            c.contains("WPA2") || c.contains("RSN") -> "WPA2-Personal"
            c.contains("WPA") -> "WPA"
            c.contains("WEP") -> "WEP"
            else -> "Open"
        }
        if (c.contains("FT/")) info.ft = true
        // MFPR is checked before MFPC, so 2 takes priority.
        if (info.pmf == 0) info.pmf = when { c.contains("MFPR") -> 2; c.contains("MFPC") -> 1; else -> 0 }
    }
}

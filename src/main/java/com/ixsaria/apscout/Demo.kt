/*
 * Builds a fixed, synthetic dealership network and serves it in place of live data: a site, a
 * connection history, a controller snapshot, scan results, the current connection, ping samples
 * and a floor walk. Everything comes from the four entries in dap, and bssid turns each AP's MAC
 * plus an offset into the same addresses everywhere, so events, ctl.names, Scanner.aps, conn and
 * readings all refer to the same radios. rssiAt, scan, conn and ping draw from one seeded Random,
 * so each value depends on how many draws came before it. events and ctl are lazy, so their
 * timestamps are fixed at first access.
 */
package com.ixsaria.apscout

import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin
import kotlin.random.Random

// Synthetic data for demo mode. One small dealership: four fake APs, the
// Dealer-Staff and Dealer-Guest SSIDs, two floors, a day of connection events
// and a UniFi controller snapshot.
object Demo {

    // Demo mode switch.
    @Volatile var on: Boolean = false

    /**
     * Seed 7 makes the sequence of draws repeat on every run, but it is shared across methods, so
     * calling ping before scan changes the signal levels scan produces.
     */
    private val rnd = Random(7)

    /**
     * Only f1 gets a scale and a reference width. readings returns data for that id only.
     */
    val site: Site = Site(id = "demo", name = "Riverside Motors").apply {
        ssids.addAll(listOf("Dealer-Staff", "Dealer-Guest"))
        floors.add(Floor(id = "f1", name = "Showroom floor", ftPerPx = 0.18, refW = 1200))
        // Second floor is left without readings.
        floors.add(Floor(id = "f2", name = "2nd floor"))
        notes = "Network closet behind the parts counter. ISP: fiber, 500/500."
    }

    private class DemoAp(
        val name: String, val mac: String,
        val x: Float, val y: Float,   // normalized map position
        val ch24: Int, val ch5: Int,
        val model: String,
    )

    private val dap = listOf(
        DemoAp("Showroom AP", "78:45:58:a1:22:10", 0.25f, 0.35f, 6, 44, "U6-LR"),
        DemoAp("Service Drive AP", "78:45:58:a1:3c:50", 0.78f, 0.30f, 11, 36, "U6-Pro"),
        DemoAp("F&I Offices AP", "78:45:58:a1:41:90", 0.30f, 0.80f, 1, 149, "UAP-AC-Lite"),
        DemoAp("Parts AP", "f4:e2:c6:1b:0f:33", 0.80f, 0.78f, 6, 157, "U6-Lite"),
    )

    /**
     * Example: for "78:45:58:a1:22:10" and n = 1, the last octet becomes 0x11 and the first
     * becomes "7a", giving "7a:45:58:a1:22:11". With n = 0 the MAC comes back unchanged.
     */
    private fun bssid(a: DemoAp, n: Int): String {
        // Derived BSSID: last octet offset by n.
        val p = a.mac.split(":").toMutableList()
        /**
         * Masking with 0xff wraps the sum, so an octet of ff plus 1 formats as "00" instead of a
         * three-digit value.
         */
        val last = (p[5].toInt(16) + n) and 0xff
        p[5] = "%02x".format(last)
        if (n > 0) p[0] = "7a" // locally administered
        return p.joinToString(":")
    }

    /**
     * Signal falls off linearly with distance in normalized map units, at 38 × 2.1 = 79.8 dB per
     * unit, from -32 at distance zero.
     */
    private fun rssiAt(a: DemoAp, x: Float, y: Float, band: String): Int {
        val d = hypot((a.x - x).toDouble(), (a.y - y).toDouble())
        // Subtracting -4 makes 2.4 GHz 4 dB stronger than 5 GHz at the same spot.
        val bandOff = if (band == "2.4") -4 else 0
        // Worked example for the Showroom AP seen from me (0.42, 0.55): d ≈ 0.2625, so 5 GHz is
        // -32 - 20.95 = -52.95. With zero noise toInt truncates this to -52, and 2.4 GHz gives
        // -48. The noise is -2..2 and the result is clamped to -92..-30.
        return (-32 - d * 38 * 2.1 - bandOff + rnd.nextInt(-2, 3)).toInt().coerceIn(-92, -30)
    }

    private val me = 0.42f to 0.55f // this device's map position

    /**
     * Times are fixed relative to the first access. Each drop is followed by a connect exactly
     * offlineMs later.
     */
    val events: List<Ev> by lazy {
        // All times are offsets from one captured now, and the list is in chronological order,
        // from 26 hours ago to 20 minutes ago.
        val now = System.currentTimeMillis()
        val hour = 3_600_000L
        val drop1 = now - 8 * hour
        val drop2 = now - 5 * hour
        listOf(
            Ev(now - 26 * hour, "connect", "Dealer-Staff", bssid(dap[0], 1), -55, site = "demo"),
            Ev(now - 9 * hour, "roam", "Dealer-Staff", bssid(dap[2], 1), -61, bssid(dap[0], 1), site = "demo"),
            Ev(drop1, "drop", "Dealer-Staff", bssid(dap[2], 1), -77, offlineMs = 41_000L, site = "demo", note = "weak signal"),
            Ev(drop1 + 41_000, "connect", "Dealer-Staff", bssid(dap[2], 1), -74, site = "demo"),
            Ev(drop2, "drop", "Dealer-Staff", bssid(dap[2], 1), -79, offlineMs = 63_000L, site = "demo", note = "weak signal"),
            Ev(drop2 + 63_000, "connect", "Dealer-Staff", bssid(dap[0], 1), -62, site = "demo"),
            Ev(now - 2 * hour, "roam", "Dealer-Staff", bssid(dap[1], 1), -60, bssid(dap[0], 1), site = "demo"),
            Ev(now - hour, "drop", "Dealer-Staff", bssid(dap[1], 1), -64, offlineMs = 8_000L, site = "demo"),
            Ev(now - hour + 8_000, "connect", "Dealer-Staff", bssid(dap[0], 1), -57, site = "demo"),
            Ev(now - 1_200_000, "roam", "Dealer-Staff", bssid(dap[0], 1), -58, bssid(dap[1], 1), site = "demo"),
        )
    }

    val ctl: CStatus by lazy {
        val s = CStatus()
        s.kind = "unifi"
        s.ok = true
        s.synced = System.currentTimeMillis()
        s.siteLabel = "default"
        // The map is filled as a side effect inside mapIndexed. It maps every derived BSSID
        // (offsets 0..6) back to its AP name, which covers every address scan and readings
        // produce.
        val names = HashMap<String, String>()
        s.aps = dap.mapIndexed { i, a ->
            val bssids = (0..6).map { bssid(a, it) }
            for (b in bssids) names[b] = a.name
            CAp(
                a.name, a.mac, a.model, "10.20.28.${i + 20}",
                if (i == 2) "6.6.55" else "6.6.65", i == 2, true,
                i * 3 + 8, if (i == 2) 64 else 92 - i * 4, "F4E2C61A9B1$i", "",
                listOf(
                    CRadio("2.4", a.ch24, if (i == 0) 22 else 14, if (a.ch24 == 6) 47 else 22, 3,
                        if (i == 1) 40 else 20, if (i == 0) "high" else "auto"),
                    CRadio("5", a.ch5, 23, if (a.ch5 == 44) 81 else 25, 9, 80, "auto"),
                ),
                bssids,
                when (i) {
                    1 -> "USW-Lite-8-PoE (Service)"
                    3 -> "Service Drive AP"
                    else -> "USW-Pro-24-PoE"
                },
                if (i == 3) 0 else i * 2 + 7,
                if (i == 2) 100 else 1000,
                i == 3,
                (i + 12) * 86400L,
            )
        }
        // Assigned only after mapIndexed has run, so the map is complete here.
        s.names = names
        s.networks = listOf(
            CNet("Default", 0, "10.20.0.1/24", "corporate", "10.20.0.100 \u2013 10.20.0.250"),
            CNet("Staff", 30, "10.20.28.1/22", "corporate", "10.20.29.1 \u2013 10.20.31.250", "riverside.local"),
            CNet("Guest", 50, "192.168.50.1/24", "guest", "192.168.50.10 \u2013 192.168.50.250"),
        )
        // The trailing 30 and 50 match the Staff and Guest VLAN numbers in networks.
        s.wlans = listOf(
            CWlan("Dealer-Staff", true, "WPA2-Personal", "2.4 + 5 GHz", false, true, "disabled", false, false, 0, false, 30),
            CWlan("Dealer-Guest", true, "Open", "2.4 + 5 GHz", false, true, "disabled", true, false, 0, false, 50),
        )
        s.infra = listOf(
            CDev("gateway", "UDM-Pro", "UDMPRO", "10.20.28.1", "78:45:58:00:11:01", "784558001101", "4.1.13", true),
            CDev("switch", "USW-Pro-24-PoE", "USW-Pro-24-PoE", "10.20.28.2", "78:45:58:00:11:02",
                "784558001102", "7.1.26", true, 26),
            CDev("switch", "USW-Lite-8-PoE (Service)", "USW-Lite-8-PoE", "10.20.28.3", "78:45:58:00:11:03",
                "784558001103", "7.1.26", true, 8),
        )
        s.meVlan = 30
        s.meNetwork = "Staff"
        s
    }

    /**
     * Replaces the whole contents of Scanner.aps on each call, and every entry gets the same
     * lastSeen.
     */
    fun scan() {
        val now = System.currentTimeMillis()
        Scanner.aps.clear()
        for (a in dap) {
            val ssids = listOf("Dealer-Staff", "Dealer-Guest")
            // BSSID offsets follow the SSID index: Dealer-Staff uses 0 (2.4) and 1 (5), and
            // Dealer-Guest uses 2 and 3. So the Staff 2.4 GHz address is the AP's own MAC.
            ssids.forEachIndexed { si, ssid ->
                // 2.4 radio; guest SSID is open
                val b24 = bssid(a, si * 2)
                val b5 = bssid(a, si * 2 + 1)
                // Only the guest SSID is Open, and the two booleans that follow are false for it
                // for the same reason.
                val cipher = if (ssid == "Dealer-Guest") "Open" else "WPA2-Personal"
                Scanner.aps[b24] = Ap(
                    b24, ssid, rssiAt(a, me.first, me.second, "2.4"),
                    2407 + a.ch24 * 5, a.ch24, "2.4", if (a.name == "Service Drive AP") 40 else 20,
                    6, cipher, false, ssid != "Dealer-Guest", false, 0,
                    3 + rnd.nextInt(8), if (a.ch24 == 6) 47 else 22, "",
                    "Ubiquiti Inc", si > 0, now,
                )
                // 5 GHz radio
                Scanner.aps[b5] = Ap(
                    b5, ssid, rssiAt(a, me.first, me.second, "5"),
                    5000 + a.ch5 * 5, a.ch5, "5", 80,
                    if (a.model == "UAP-AC-Lite") 5 else 6,
                    cipher, false, ssid != "Dealer-Guest", ssid != "Dealer-Guest", 0,
                    5 + rnd.nextInt(10), if (a.ch5 == 44) 81 else 18 + rnd.nextInt(10), "",
                    "Ubiquiti Inc", si > 0, now,
                )
            }
            // Extra 5 GHz BSSID with an empty SSID on each AP.
            val wgb = bssid(a, 6)
            // Offset 6 stays clear of the four per-SSID offsets and is 3 dB weaker than the AP's 5
            // GHz reading.
            Scanner.aps[wgb] = Ap(
                wgb, "", rssiAt(a, me.first, me.second, "5") - 3,
                5000 + a.ch5 * 5, a.ch5, "5", 80, 6, "WPA2-Personal",
                vendor = "Ubiquiti Inc", virtual = true, lastSeen = now,
            )
        }
        // Neighbouring networks
        Scanner.aps["50:c7:bf:11:22:33"] = Ap(
            "50:c7:bf:11:22:33", "Dealer-Staff", -68, 2437, 6, "2.4", 40, 4, "Open",
            vendor = "TP-LINK TECHNOLOGIES CO.,LTD.", lastSeen = now,
        )
        // Fixed RSSI values, so these neighbours do not consume draws from rnd.
        Scanner.aps["a0:04:60:9a:01:02"] = Ap(
            "a0:04:60:9a:01:02", "Burger Barn Guest", -81, 2412, 1, "2.4", 20, 4, "Open",
            vendor = "NETGEAR", lastSeen = now,
        )
        Scanner.aps["a0:04:60:9a:01:03"] = Ap(
            "a0:04:60:9a:01:03", "Burger Barn Guest", -84, 5745, 149, "5", 80, 5, "Open",
            vendor = "NETGEAR", lastSeen = now,
        )
        Scanner.aps["c4:41:1e:55:66:77"] = Ap(
            "c4:41:1e:55:66:77", "DIRECT-4F-HP OfficeJet", -63, 2462, 11, "2.4", 20, 4, "WPA2-Personal",
            vendor = "HP Inc.", lastSeen = now,
        )
        // Phone hotspot
        Scanner.aps["58:19:f8:aa:bb:cc"] = Ap(
            "58:19:f8:aa:bb:cc", "Mike's Galaxy S26", -71, 5180, 36, "5", 80, 6, "WPA3-Personal",
            vendor = "Samsung Electronics", virtual = true, lastSeen = now,
        )
    }

    /**
     * Builds a new object on each call, and only rssi varies. Frequency 5220 is 5000 + 44 × 5, the
     * same formula scan uses for channel 44.
     */
    fun conn(): Conn {
        val c = Conn()
        c.connected = true
        c.ssid = "Dealer-Staff"
        c.bssid = bssid(dap[0], 1) // roamed to Showroom AP 5 GHz
        c.rssi = -58 + rnd.nextInt(-2, 3)
        c.freq = 5220
        c.channel = 44; c.band = "5"; c.width = 80; c.gen = 6
        c.txMbps = 864; c.rxMbps = 720
        c.ip = "10.20.30.147"; c.prefix = 22; c.gateway = "10.20.28.1"
        c.dns = listOf("10.20.28.1", "1.1.1.1")
        c.dhcpServer = "10.20.28.1"; c.leaseSec = 86400; c.domain = "riverside.local"
        c.validated = true
        return c
    }

    /**
     * The draw order is fixed. The first value is -1.0 with a 1-in-60 chance, otherwise 3..9 plus
     * a 25 spike with a 1-in-12 chance. The second is -1.0 with a 1-in-80 chance, otherwise
     * 14..24.
     */
    fun ping(): PingSample {
        return PingSample(
            System.currentTimeMillis(),
            if (rnd.nextInt(60) == 0) -1.0 else 3.0 + rnd.nextDouble() * 6 + (if (rnd.nextInt(12) == 0) 25 else 0),
            if (rnd.nextInt(80) == 0) -1.0 else 14.0 + rnd.nextDouble() * 10,
        )
    }

    // Synthetic walk over the showroom floor, one reading every 1.5 s.
    fun readings(floorId: String): List<Reading> {
        // Any id other than f1, including f2, yields an empty list.
        if (floorId != "f1") return emptyList()
        val out = mutableListOf<Reading>()
        // The walk's own jitter uses a separate Random(3), but rssiAt still draws from the shared
        // rnd.
        val r = Random(3)
        // 9 rows × 14 points = 126 readings, starting an hour ago and spanning 187.5 s.
        var t = System.currentTimeMillis() - 3_600_000
        for (row in 0..8) {
            // Rows run from y 0.08 to 0.92.
            val py = 0.08f + row * 0.105f
            for (i in 0..13) {
                // The path snakes: even rows go 0.05 → 0.921 and odd rows go 0.95 → 0.079.
                val px = if (row % 2 == 0) 0.05f + i * 0.067f else 0.95f - i * 0.067f
                // Per-bssid levels at this spot; the strongest one is the reading's own.
                val means = HashMap<String, Int>()
                for (a in dap) {
                    // Top-right corner (x > 0.9, y < 0.25) is 9 dB weaker.
                    val corner = if (px > 0.9f && py < 0.25f) 9 else 0
                    // Only the Staff BSSIDs (offsets 0 and 1) are recorded. The -95 floor applies
                    // after the corner penalty and noise, which can push a level below rssiAt's
                    // -92.
                    means[bssid(a, 1)] = (rssiAt(a, px, py, "5") - corner + r.nextInt(-2, 3)).coerceAtLeast(-95)
                    means[bssid(a, 0)] = (rssiAt(a, px, py, "2.4") - corner + r.nextInt(-2, 3)).coerceAtLeast(-95)
                }
                // means always holds eight entries here, so the !! cannot fail. Ties resolve in
                // HashMap iteration order.
                val best = means.maxByOrNull { it.value }!!
                // The weak zone is x > 0.55 and y < 0.30, and each point there has a 1-in-3
                // chance.
                val weak = px > 0.55f && py < 0.30f && r.nextInt(3) == 0
                out.add(
                    Reading(
                        x = px + (sin(i.toDouble()) * 0.004).toFloat(),
                        y = py + (cos(i.toDouble()) * 0.004).toFloat(),
                        t = t, rssi = best.value, bssid = best.key,
                        aps = means,
                        // Lossy in the weak spots, clean elsewhere.
                        ping = if (weak) 60.0 + r.nextInt(40) else 3.0 + r.nextInt(7),
                        loss = if (weak) 3.0 else 0.0,
                        walk = i % 4 != 0,
                    )
                )
                // Every fourth point (i % 4 == 0) is marked walk = false.
                t += 1500
            }
        }
        return out
    }
}

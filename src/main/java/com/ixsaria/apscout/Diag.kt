/*
 * Turns live connection state from Monitor, scan results from Scanner and site data from Sites and
 * Controller into plain-language diagnostics. checklist builds a five-row table from one read of
 * the connection, ping stats over a 20000 window and the DNS result. findings applies a series of
 * independent rules over a 30000 window and the last day of drops. It stops early when Wi-Fi is
 * off or not connected, and otherwise returns every finding whose rule matched, sorted by
 * severity. verdict condenses such a list into a headline and one severity, and label turns a
 * BSSID into the display name used inside finding text.
 */
package com.ixsaria.apscout

import java.util.Locale

/** The troubleshooting engine: a ranked list of findings with the evidence behind each one. */
object Diag {

    /** The checklist: Wi-Fi -> IP -> gateway -> internet -> DNS, each with a short layperson sentence. */
    fun checklist(): List<Step> {
        // Monitor.conn is read once and reused, so every row works from the same connection value.
        val c = Monitor.conn
        // Both stats calls pass 20000, so the gateway and internet rows cover matching windows;
        // findings asks for 30000 instead.
        val g = Monitor.stats("gw", 20000)
        val i = Monitor.stats("inet", 20000)
        val out = mutableListOf<Step>()
        out += Step("Wi-Fi", when {
            !c.connected -> St.BAD
            // With a weakDbm of -75, for instance, -80 dBm gives WARN and -70 dBm gives GOOD; a
            // disconnected phone is BAD whatever the last RSSI was.
            c.rssi < Prefs.weakDbm -> St.WARN
            else -> St.GOOD
        }, if (c.connected) "${c.rssi} dBm (${Fmt.signalWord(c.rssi)})"
        else (if (!c.wifiOn) "Wi-Fi is off" else "not connected"),
            "Is the phone connected to Wi-Fi, with a usable signal? Below ${Prefs.weakDbm} dBm things get unreliable.")
        out += Step("IP", when {
            !c.connected -> St.NONE
            // APIPA counts as BAD alongside an empty address, because a self-assigned address
            // cannot reach anything.
            c.ip.isEmpty() || c.apipa -> St.BAD
            else -> St.GOOD
        }, if (c.connected) (when {
            c.ip.isEmpty() -> "no address"
            c.apipa -> "${c.ip} (DHCP failed)"
            else -> c.ip
        }) else "-",
            "Did the network's DHCP server give the phone an address? 169.254.x.x means it asked and nobody answered.")
        out += Step("Gateway", when {
            // n == 0 means no samples yet, shown as NONE rather than a failure; a negative avg is
            // treated throughout as "no reply at all".
            !c.connected || g.n == 0 -> St.NONE
            g.avg < 0 -> St.BAD
            // Either condition alone warns: loss 4 with avg 60 still gives WARN through the
            // latency test.
            g.loss >= 5 || g.avg > 50 -> St.WARN
            else -> St.GOOD
        }, if (g.n == 0) "-" else (if (g.avg < 0) "no reply" else
            Fmt.ms(g.avg) + (if (g.loss > 0) ", ${Fmt.pct(g.loss)} lost" else "")),
            "Does the router / firewall (${c.gateway.ifEmpty { "the gateway" }}) answer? It's the first stop on the way to the internet. Slow or lost replies here mean the Wi-Fi or the local network is the problem.")
        // Unlike the gateway row, this row does not check c.connected, only whether samples exist,
        // and it allows up to 150 before warning instead of 50.
        out += Step("Internet", when {
            i.n == 0 -> St.NONE
            i.avg < 0 -> St.BAD
            i.loss >= 5 || i.avg > 150 -> St.WARN
            else -> St.GOOD
        }, if (i.n == 0) "-" else (if (i.avg < 0) "no reply" else
            Fmt.ms(i.avg) + (if (i.loss > 0) ", ${Fmt.pct(i.loss)} lost" else "")),
            "Does a server on the internet (${Prefs.internetHost}) answer? If the gateway is fine but this isn't, the problem is the internet connection or the firewall, not the Wi-Fi.")
        // dnsOk is three-valued: null means no lookup result yet, false means the lookup failed,
        // and true is further split by time, 300 or more giving WARN.
        out += Step("DNS", when (Monitor.dnsOk) {
            null -> St.NONE
            true -> if (Monitor.dnsMs > 300) St.WARN else St.GOOD
            false -> St.BAD
        }, when (Monitor.dnsOk) {
            null -> "-"
            true -> Fmt.ms(Monitor.dnsMs)
            false -> "not answering"
        },
            "Do names like ${Prefs.dnsName} turn into addresses? When DNS fails, the internet seems down even though it's working.")
        return out
    }

    /**
     * Rules run in a fixed order and each appends on its own, so several findings can describe one
     * root cause; only the two early returns suppress later rules.
     */
    fun findings(): List<Finding> {
        val c = Monitor.conn
        val out = mutableListOf<Finding>()
        val aps = Scanner.current()

        // ---- Wi-Fi state ----
        if (!c.wifiOn) {
            out += Finding(St.BAD, "Wi-Fi is turned off",
                "Turn Wi-Fi on to see the access points and test the connection.")
            return out
        }
        // This is reported only while connected; a disconnected phone returns at the next check,
        // so it never sees this warning.
        if (c.locationBlocked && c.connected) {
            out += Finding(St.WARN, "Android is hiding the network name and AP address",
                "AP Scout needs location permission (and the phone's Location switch on) to " +
                    "see which network and AP the phone is on. Android treats Wi-Fi names as " +
                    "location information.",
                listOf("Open Settings > Apps > AP Scout > Permissions > Location and pick " +
                    "\"Allow only while using the app\" with Precise location on.",
                    "Pull down the quick settings and make sure Location is on."),
                "Wi-Fi network names and AP addresses can reveal where you are (they're in " +
                "public maps), so Android only shows them to apps allowed to see location. " +
                "AP Scout doesn't use or store your location.")
        }
        // Everything below needs an active link, so a disconnected phone gets only this finding
        // plus, at most, nothing else.
        if (!c.connected) {
            out += Finding(St.BAD, "Not connected to Wi-Fi",
                "The phone isn't on a Wi-Fi network right now. The Access points tab still shows everything around you.",
                listOf("Connect to the site's staff network.", "If it won't connect, check the password, and look at the Log tab for failed attempts."))
            return out
        }

        // ---- Signal ----
        if (c.rssi < Prefs.weakDbm) {
            // weakDbm gives BAD and goodDbm gives WARN through the else-if, so the two bands are
            // meant to be ordered weakDbm below goodDbm.
            out += Finding(St.BAD, "Weak signal: ${c.rssi} dBm",
                "The AP you're on is far away or blocked by walls, glass or metal. Expect slow speeds, choppy calls and drops.",
                listOf(
                    "Move closer to the AP and see whether things improve (Find helps you walk to it).",
                    "If a whole area is weak, it needs an AP closer to it: do a walk test on the Survey tab to show where.",
                    "Check for new obstructions: shelving, a moved AP, a ceiling tile someone dropped over it."),
                "Signal is in dBm: closer to 0 is stronger. -67 dBm or better is the standard for calls; every 3 dB is double or half the power.")
        } else if (c.rssi < Prefs.goodDbm) {
            out += Finding(St.WARN, "Signal is only OK: ${c.rssi} dBm",
                "Fine for browsing and email, but Wi-Fi calls and video may stutter here. The voice-grade standard is ${Prefs.goodDbm} dBm or better.",
                listOf("If people take calls in this spot, it needs better coverage."))
        }

        // ---- Better AP available (sticky client) ----
        val better = aps.filter { it.ssid == c.ssid && it.bssid != c.bssid }
            .maxByOrNull { it.rssi }
        // A roam is suggested only for a gap of at least 12 dB while the current signal is below
        // goodDbm; for example, on -72 with a sibling at -58 the gap is 14 and the finding fires.
        if (better != null && better.rssi - c.rssi >= 12 && c.rssi < Prefs.goodDbm) {
            out += Finding(St.WARN, "A much closer AP is available",
                "The phone is holding on to ${label(c.bssid)} at ${c.rssi} dBm while ${label(better.bssid)} is ${better.rssi} dBm. This is a \"sticky client\": devices decide when to roam, and some wait too long.",
                listOf("Turn Wi-Fi off and on, or tap Reconnect: the phone should pick the stronger AP.",
                    "If it keeps happening, turn on 802.11k/v on the network (see Best practices), which lets APs suggest a better neighbor.",
                    "Minimum data rates (12 Mbps) also nudge devices to move on."),
                "APs don't move devices; the device decides. 802.11k gives it a list of good neighbors and 802.11v lets the AP suggest a move.")
        }

        // ---- On 2.4 GHz while 5 GHz is available ----
        if (c.band == "2.4") {
            // Any band string other than "2.4" counts here, and the strongest such radio on the
            // same SSID is kept.
            val five = aps.filter { it.ssid == c.ssid && it.band != "2.4" }
                .maxByOrNull { it.rssi }
            // The other band must reach at least weakDbm, so a faint 5 GHz radio does not trigger
            // the advice.
            if (five != null && five.rssi >= Prefs.weakDbm) {
                out += Finding(St.WARN, "On 2.4 GHz while 5 GHz is available",
                    "The phone is on the slow, crowded 2.4 GHz band even though this network's ${five.band} GHz radio is ${five.rssi} dBm here.",
                    listOf("Reconnect to Wi-Fi; most phones prefer 5 GHz when it's strong enough.",
                        "On the APs, set 2.4 GHz transmit power lower than 5 GHz (see Best practices > 2.4 GHz power) and turn on band steering."),
                    "2.4 GHz reaches farther but has only three usable channels and a lot of interference (microwaves, Bluetooth). 5 GHz is several times faster.")
            }
        }

        // ---- Channel load ----
        val our = Scanner.aps[c.bssid]
        // our comes from the scan map keyed by the connected BSSID; utilization from busyPct up to
        // 74 warns, and 75 or more is BAD. A negative client count prints as "?".
        if (our != null && our.util >= Prefs.busyPct) {
            out += Finding(if (our.util >= 75) St.BAD else St.WARN, "Your AP's channel is ${our.util}% busy",
                "Channel ${our.channel} is in use ${our.util}% of the time (the AP announces this). Everyone on it takes turns, so above about 50% things slow down and calls stutter.",
                listOf("Look at the Channels tab for a quieter channel and move this AP to it.",
                    "Reduce the number of network names (SSIDs): each one adds constant overhead.",
                    "Use 40 MHz instead of 80 MHz on 5 GHz where there are several APs.",
                    "If the AP has many clients (${if (our.clients >= 0) our.clients else "?"} now), another AP may be needed."),
                "Channel utilization counts everything on the channel: your network, neighbors, and interference. It's the best single number for 'is the air too busy'.")
        }
        // Only radios at -80 dBm or stronger count, and the phone's own radio is excluded by
        // radioKey; if our is null the comparison is against null instead.
        val crowd = aps.count { it.channel == c.channel && it.radioKey != our?.radioKey && it.rssi >= -80 }
        if (crowd >= 4) {
            out += Finding(St.WARN, "Crowded channel: $crowd other radios on channel ${c.channel}",
                "$crowd other access point radios share channel ${c.channel} loudly enough to slow each other down.",
                listOf("Open the Channels tab to see a quieter channel.",
                    "On UniFi/Meraki, run channel optimization (Auto RF) or set channels by hand."))
        }

        // ---- DHCP / addressing ----
        if (c.apipa) {
            // The else-if keeps the two addressing findings exclusive, with APIPA taking priority
            // over an empty address.
            out += Finding(St.BAD, "DHCP failed: 169.254 address",
                "The phone asked for an IP address and nobody answered, so it made one up. It can't reach anything.",
                listOf("Check the DHCP server (usually the router/firewall) is running and not out of addresses.",
                    "Check the SSID is on the right VLAN and that VLAN reaches the DHCP server.",
                    "Forget the network on the phone and join again."),
                "169.254.x.x is an 'APIPA' self-assigned address: it only ever appears when DHCP didn't work.")
        } else if (c.ip.isEmpty()) {
            out += Finding(St.BAD, "No IP address yet", "Connected to the Wi-Fi but no address has been assigned.",
                listOf("Wait a few seconds; if it stays, see the DHCP checks above."))
        }

        // ---- Captive portal ----
        if (c.captive) {
            // The captive flag is taken as-is from the connection.
            out += Finding(St.WARN, "A sign-in page is in the way",
                "This network wants you to accept terms or sign in (a captive portal) before the internet works.",
                listOf("Open a browser and complete the sign-in page."))
        }

        // ---- Gateway problems ----
        val g = Monitor.stats("gw", 30000)
        // Both checks below need at least 5 samples in this window before they judge anything.
        val inet = Monitor.stats("inet", 30000)
        // A silent gateway is only a WARN, since an unanswered ping alone does not show the link
        // is down; it also needs a known gateway address.
        if (g.n >= 5 && g.avg < 0 && c.gateway.isNotEmpty()) {
            out += Finding(St.WARN, "The gateway doesn't answer pings",
                "${c.gateway} isn't replying. Either it's set to ignore pings (common on firewalls), or the phone can't reach it.",
                listOf("If the internet works, the gateway just blocks pings: nothing to fix.",
                    "If nothing works, check the AP's uplink and VLAN."))
        } else if (g.n >= 5 && (g.loss >= 3 || g.avg > 30)) {
            // Loss of 3 or more, or an average over 30, flags the local hop; loss of 10 or more
            // raises it to BAD.
            out += Finding(if (g.loss >= 10) St.BAD else St.WARN, "Slow or lossy to the gateway",
                "Pings to the gateway average ${Fmt.ms(g.avg)} with ${Fmt.pct(g.loss)} lost. On a healthy Wi-Fi it's under 10 ms with no loss. The problem is between this phone and the router: the Wi-Fi or the local network.",
                listOf("Check the signal and the channel load above.",
                    "Watch the Ping tab while moving around: if it's only bad in some spots it's coverage; everywhere means the AP or its uplink."))
        }

        // ---- Internet vs local ----
        if (inet.n >= 5 && g.avg >= 0 && g.loss < 3 && (inet.avg < 0 || inet.loss >= 5)) {
            // This fires only when the gateway answers with under 3 loss while the internet host
            // is silent or loses 5 or more, which places the fault beyond the router.
            out += Finding(St.BAD, "Internet problem (the Wi-Fi is fine)",
                "The gateway answers quickly but the internet (${Prefs.internetHost}) ${if (inet.avg < 0) "doesn't answer" else "loses ${Fmt.pct(inet.loss)} of replies"}. The problem is past the router: the internet line, the modem or the firewall.",
                listOf("Check the firewall's WAN status and the ISP's modem.",
                    "Try another internet address in Settings > Internet test address (some networks block 1.1.1.1)."))
        }

        // ---- DNS ----
        if (Monitor.dnsOk == false && inet.avg >= 0) {
            // Requiring inet.avg >= 0 keeps a DNS failure from being reported when the internet
            // host itself is not answering; dnsOk == false excludes the untested null case.
            out += Finding(St.BAD, "DNS isn't answering",
                "The internet answers pings, but looking up ${Prefs.dnsName} fails. Web pages won't open even though the connection works.",
                listOf("Check the DNS servers handed out by DHCP: ${c.dns.joinToString().ifEmpty { "none" }}.",
                    "If they're internal servers, check they're running; try 1.1.1.1 or 8.8.8.8 as a test."),
                "DNS turns names into addresses. When it fails, everything 'looks down' to users.")
        }

        // ---- Drops ----
        val drops = Monitor.drops().filter { it.t > System.currentTimeMillis() - 24 * 3600000 }
        // The filter keeps drops with t inside the last 24 * 3600000 ms, that is 24 hours,
        // measured against System.currentTimeMillis; the BSSID with the most drops is chosen, ties
        // going to the first group.
        val worst = drops.groupBy { it.bssid }.maxByOrNull { it.value.size }
        // A single drop is not reported; at least two from the same BSSID are needed.
        if (worst != null && worst.value.size >= 2) {
            // The at-least-half test is done in integers: with 3 drops and 2 weak, 4 >= 3, so the
            // edge-of-coverage text is used.
            val weakAtDrop = worst.value.count { it.rssi < Prefs.weakDbm }
            out += Finding(St.BAD, "${label(worst.key)} dropped this phone ${worst.value.size} times today",
                if (weakAtDrop * 2 >= worst.value.size) "Most drops happened at a weak signal (${worst.value.map { it.rssi }.average().toInt()} dBm on average): the phone was at the edge of that AP's coverage."
                else "The signal was fine when it dropped, which points at the AP (rebooting, overloaded) or interference rather than distance.",
                listOf("See Drops on this tab for the times.", "Check the AP's uptime and logs in the controller.",
                    "If drops happen at the edge of coverage, the area needs better coverage."))
        }

        // ---- Evil twin: our SSID broadcast by an unknown radio ----
        if (Sites.active.known.isNotEmpty() || Controller.current().ok) {
            // The check runs only when the site has known entries or a controller answered; a twin
            // is a radio broadcasting a site SSID that Sites does not count as ours.
            val twins = aps.filter { Sites.isSiteSsid(it) && !Sites.isOurs(it) }
            if (twins.isNotEmpty()) {
                // The headline counts all twins, but the detail lists at most the first three.
                out += Finding(St.BAD, "${twins.size} unknown device(s) use your network name",
                    twins.take(3).joinToString("\n") {
                        "${it.ssid} from ${it.bssid.uppercase(Locale.US)}" +
                        (if (it.vendor.isNotEmpty()) " (${Oui.short(it.vendor)})" else "") + ", ${it.rssi} dBm"
                    },
                    listOf("Tap it in Access points and use Find to walk to it.",
                        "It's usually an old router someone plugged in; if it's the customer's, tap Trust."),
                    "A device using your network name that isn't one of your APs can pull devices off the real network, or catch passwords (an 'evil twin').")
            }
        }

        // ---- Legacy APs ----
        if (our != null && our.gen in 1..4) {
            // Generations 1 to 4 all get this INFO note, which never changes the verdict.
            out += Finding(St.INFO, "Older Wi-Fi 4 access point",
                "${label(c.bssid)} only supports Wi-Fi 4 (802.11n). Newer APs are much faster and handle many devices better.")
        }

        // ---- Scan throttling ----
        if (!Demo.on && Scanner.throttled(App.ctx) == true) {
            // Demo mode skips the check, and a null answer from throttled is treated as not
            // throttled.
            out += Finding(St.INFO, "Android limits scans to 4 every 2 minutes",
                "The AP list and walk tests refresh slowly while Wi-Fi scan throttling is on.",
                listOf("Settings > About phone > Software information: tap Build number 7 times to unlock Developer options.",
                    "Settings > Developer options > turn OFF \"Wi-Fi scan throttling\"."),
                "Android throttles scans to save battery. Turning it off only affects apps that ask for scans, like AP Scout.")
        }

        // sortedBy is stable, so within one severity the rule order above is kept; any severity
        // other than BAD, WARN and INFO sorts last.
        return out.sortedBy { order(it.sev) }
    }

    /**
     * INFO findings are ignored, so a list with only INFO entries gives "All good".
     */
    fun verdict(fs: List<Finding>): Pair<String, Int> {
        val bad = fs.count { it.sev == St.BAD }
        val warn = fs.count { it.sev == St.WARN }
        return when {
            // Any BAD outranks warnings: 2 BAD and 5 WARN read "2 problems found", and the count
            // sets singular or plural.
            bad > 0 -> "$bad problem${if (bad > 1) "s" else ""} found" to St.BAD
            warn > 0 -> "$warn thing${if (warn > 1) "s" else ""} to check" to St.WARN
            else -> "All good" to St.GOOD
        }
    }

    // Sort rank: problems first, then warnings, then info
    private fun order(s: Int) = when (s) { St.BAD -> 0; St.WARN -> 1; St.INFO -> 2; else -> 3 }
    /**
     * The scanned AP name, possibly empty, is passed to Sites.apName; if that result is empty the
     * uppercase BSSID is used, so the label is never blank for a non-empty BSSID.
     */
    fun label(bssid: String) = Scanner.aps[bssid]?.apName.orEmpty()
        .let { Sites.apName(bssid, it) }.ifEmpty { bssid.uppercase(Locale.US) }
}

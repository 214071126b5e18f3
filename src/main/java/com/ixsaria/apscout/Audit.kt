/*
 * Runs a Wi-Fi best-practice audit and can render its findings as a plain-text report. `run` first
 * grades the networks the phone can hear for the active site, then grades what the connected
 * controller reports. Each check appends one `AuditItem` through a local helper, and the finished
 * list is sorted before it is returned. `text` takes that list and writes out every finding that
 * is not GOOD, with the guide's vendor fix steps, followed by a single line naming the checks that
 * passed. The over-the-air checks read scanner results, the active site and the connection. The
 * controller checks use only the controller snapshot.
 */
package com.ixsaria.apscout

import java.util.Locale

/**
 * Best-practice audit: over-the-air checks from what the phone can hear,
 * plus checks read from the connected controller.
 */
object Audit {

    /**
     * Builds the findings in a fixed order: a block of air checks, then a block of controller
     * checks. Either block can be replaced by a single INFO item when it has nothing to check,
     * when no site networks are heard or no usable controller is connected. Some checks add an
     * item only when there is data to judge or a problem to report, so the number of items varies
     * from run to run.
     */
    fun run(): List<AuditItem> {
        val items = ArrayList<AuditItem>()
        // Appends one finding. `short` is the label used in the report's Passed line, and it
        // defaults to empty, in which case `text` falls back to the title.
        fun add(id: String, group: String, sev: Int, title: String,
                short: String = "", detail: String = "", why: String) {
            items += AuditItem(id, group, sev, title, short, detail, why)
        }
        // Distinct names, at most six, with an ellipsis when there are more.
        fun list(c: Collection<String>): String {
            // Removes duplicates first, so repeated names don't use up the six slots. For example,
            // eight distinct names yield the first six joined by ", " and then an ellipsis.
            val d = c.distinct()
            return d.take(6).joinToString(", ") + (if (d.size > 6) "\u2026" else "")
        }

        // Everything the checks need is captured once here, so all checks see the same connection,
        // controller and site. A controller snapshot is kept only if its `ok` flag is set;
        // otherwise it is null and the controller block falls back to its INFO item.
        val connected = Monitor.conn
        val ctrl = Controller.current().takeIf { it.ok }
        val now = System.currentTimeMillis()
        val site = Sites.active

        // ===== 1. Over-the-air checks =====
        val seen = Scanner.current(300_000)
        // Blank SSIDs are dropped. If the site lists its SSIDs, those decide which networks belong
        // to the site; otherwise only networks with the currently connected SSID count.
        val nets = seen.filter {
            if (it.ssid.isEmpty()) false
            else if (site.ssids.isNotEmpty()) it.ssid in site.ssids
            else it.ssid == connected.ssid
        }
        // Without known APs or a controller, every AP broadcasting our name counts as ours.
        val ours = if (site.known.isEmpty() && ctrl == null) nets
            else nets.filter { Sites.isOurs(it) }
        // Keys are distinct `radioKey` values, so several BSSIDs from one radio count as a single
        // AP. The roaming checks need at least two keys, and the SSIDs-per-radio check only looks
        // at radios in this map.
        val byAp = ours.groupBy { it.radioKey }

        // When none of the site's own APs are heard, this single INFO item replaces every air
        // check, including the rogue check below.
        if (ours.isEmpty()) {
            add("noair", "air", St.INFO,
                "Connect to this site's Wi-Fi to audit it", short = "",
                detail = "AP Scout grades the networks it can hear for this site. " +
                    "Connect to the staff network, or add the site's network names (Sites).",
                why = "The air checks need to see the site's own access points.")
        } else {

        // The 2.4 GHz checks run only if at least one of our 2.4 GHz radios was heard, so a 5
        // GHz-only site gets no 2.4 GHz items.
        ours.filter { it.band == "2.4" }.let { a ->
            if (a.isNotEmpty()) {
                // Any channel outside 1, 6 and 11 is flagged. For example, an AP on channel 3
                // produces WARN, and the title lists "3".
                val oc = a.filter { it.channel !in setOf(1, 6, 11) }
                add("chan24", "air", if (oc.isNotEmpty()) St.WARN else St.GOOD,
                    if (oc.isNotEmpty()) "2.4 GHz uses channel(s) ${list(oc.map { it.channel.toString() })} instead of 1, 6 or 11"
                    else "2.4 GHz uses only channels 1, 6 and 11",
                    short = "2.4 GHz on 1/6/11",
                    detail = if (oc.isNotEmpty())
                        "${list(oc.map { nm(it) })} ${if (oc.size > 1) "are" else "is"} off the standard channels."
                    else "${a.size} radio(s) checked.",
                    why = "In 2.4 GHz only channels 1, 6 and 11 don't overlap each other. " +
                        "An AP on channel 3 or 9 overlaps two of them and interferes with both.")
                // Any width above 20 MHz makes this BAD, whatever the actual width is.
                val w20 = a.filter { it.width > 20 }
                add("width24", "air", if (w20.isNotEmpty()) St.BAD else St.GOOD,
                    if (w20.isNotEmpty()) "2.4 GHz is set to 40 MHz wide on ${w20.size} radio(s)"
                    else "2.4 GHz uses 20 MHz channels",
                    short = "2.4 GHz at 20 MHz",
                    detail = if (w20.isNotEmpty()) list(w20.map { nm(it) })
                    else "Correct.",
                    why = "2.4 GHz only has room for three 20 MHz channels. " +
                        "A 40 MHz channel takes two-thirds of the band, clashes with every neighbor " +
                        "and ends up slower.")
            }
        }

        // The 5 GHz checks also run only if at least one of our 5 GHz radios was heard.
        ours.filter { it.band == "5" }.let { a ->
            if (a.isNotEmpty()) {
                val w160 = a.filter { it.width >= 160 }
                val w80 = a.filter { it.width == 80 }
                // Counts distinct radios on 5 GHz, not scan entries, so four BSSIDs from two
                // radios give 2.
                val nAp = a.map { it.radioKey }.toSet().size
                // A radio at 160 MHz is always flagged. A radio at 80 MHz is flagged only when
                // four or more distinct 5 GHz radios are heard. For example, 80 MHz with three
                // radios is GOOD, and with four it is INFO.
                val wideShouldBeNarrow = w160.isNotEmpty() || (w80.isNotEmpty() && nAp >= 4)
                // Severity ranks 160 MHz above the 80 MHz case: 160 gives WARN, a crowded 80 gives
                // INFO, and anything else is GOOD.
                add("width5", "air", if (w160.isNotEmpty()) St.WARN else if (wideShouldBeNarrow) St.INFO else St.GOOD,
                    when {
                        w160.isNotEmpty() -> "5 GHz is 160 MHz wide on ${w160.map { it.radioKey }.toSet().size} AP(s)"
                        w80.isNotEmpty() && nAp >= 4 -> "5 GHz is 80 MHz wide with $nAp APs in earshot"
                        else -> "5 GHz channel width fits the number of APs"
                    },
                    short = "5 GHz width",
                    detail = if (w160.isNotEmpty()) list(w160.map { nm(it) })
                             else if (w80.isNotEmpty() && nAp >= 4)
                                 "With this many APs, 40 MHz gives each one its own channel."
                             else "${a.size} radio(s) checked.",
                    why = "Wider channels are faster for one device in an empty building, but there are " +
                        "only about six 80 MHz channels. With several APs they share, and sharing means " +
                        "taking turns. With 4+ APs, 40 MHz usually gives everyone more real speed.")

                // --- Co-channel on 5 GHz ---
                val strong = a.filter { it.rssi >= -75 }
                // Only radios heard at -75 dBm or stronger are grouped by channel. A channel is
                // kept only if it holds more than one distinct `radioKey`. For example, channel 36
                // heard from radio A twice and radio B once counts as 2 APs, while two BSSIDs from
                // radio A alone do not count.
                val cochan = strong.groupBy { it.channel }
                    .filter { (_, list) -> list.map { it.radioKey }.toSet().size > 1 }
                // One finding covers every shared channel, and each is described in the title, for
                // instance "2 APs on channel 36, 2 APs on channel 149".
                add("cochan", "air", if (cochan.isNotEmpty()) St.WARN else St.GOOD,
                    if (cochan.isNotEmpty()) cochan.entries.joinToString(", ") { e ->
                        "${e.value.map { it.radioKey }.toSet().size} APs on channel ${e.key}"
                    } + " can hear each other (5 GHz)" else "No two nearby APs share a 5 GHz channel",
                    short = "No 5 GHz co-channel",
                    detail = if (cochan.isNotEmpty()) "Heard here at -75 dBm or louder."
                             else "Checked from where you're standing; walk the site and recheck.",
                    why = "APs on the same channel that can hear each other take turns, so each gets " +
                        "roughly half the airtime. 5 GHz has plenty of channels: neighbors should never need to share.")
            }
        }

        // --- SSIDs per radio ---
        val perRadio = Scanner.current().filter { it.radioKey in byAp.keys }
            .groupBy { it.radioKey + "|" + it.band }
            .mapValues { (_, v) -> v.map { it.ssid.ifEmpty { "(hidden)" + it.bssid } }.toSet().size }
        // `perRadio` is built from a second scanner call and counts distinct names per radio and
        // band. Each hidden network is keyed by its BSSID, so every hidden BSSID counts
        // separately. If no radio matches, the maximum is 0 and the check is GOOD.
        val maxSsid = perRadio.values.maxOrNull() ?: 0
        // More than four SSIDs gives WARN, exactly four gives INFO, and three or fewer gives GOOD.
        // The detail text switches at more than three, so four SSIDs shows the hidden-network
        // note.
        add("ssids", "air", if (maxSsid > 4) St.WARN else if (maxSsid == 4) St.INFO else St.GOOD,
            "Each AP radio broadcasts up to $maxSsid network${if (maxSsid == 1) "" else "s"}",
            short = "≤ 3 SSIDs per radio",
            detail = if (maxSsid > 3) "Hidden networks count too (UniFi uses some for wireless uplinks)." else "Within the recommended 3 or fewer.",
            why = "Every network name sends its own beacon about 10 times a second at the slowest rate. " +
                "Each extra SSID eats roughly 5–10% of 2.4 GHz airtime before anyone sends real data. " +
                "Best practice is 3 or fewer.")

        // --- Roaming (only with two or more APs) ---
        if (byAp.size >= 2) {
            // A network counts as secured unless its security text contains "Open", in any case.
            // Open networks are left out of both roaming checks.
            val secured = ours.filter { !it.security.contains("Open", true) }
            val ftOn = secured.filter { it.ft }
            val kvOn = secured.filter { it.rrm && it.btm }
            // INFO only when some secured entries lack FT. When no networks are secured the result
            // is GOOD and the title reads as if FT were on.
            add("ft", "air",
                if (secured.isNotEmpty() && ftOn.size != secured.size) St.INFO else St.GOOD,
                when {
                    secured.isEmpty() -> "Fast roaming (802.11r) is on"
                    ftOn.size == secured.size -> "Fast roaming (802.11r) is on"
                    ftOn.isEmpty() -> "Fast roaming (802.11r) is off on ${list(secured.map { it.ssid })}"
                    else -> "Fast roaming (802.11r) is on for some networks only"
                },
                short = "Fast roaming (802.11r)",
                detail = if (ftOn.size == secured.size) "Phones hop between APs in about 50 ms."
                         else "Phones and tablets do a full login each time they move to another AP (often 300–1000 ms).",
                why = "With several APs, people walk between them all day. Without 802.11r every hand-off " +
                    "repeats the security handshake, long enough to cut audio on a Wi-Fi call or stall a " +
                    "scanner. Turn it on for the staff network if the site has Wi-Fi phones or handhelds.")
            // Each entry needs both 802.11k and 802.11v to pass. If nothing is secured, 0 equals 0
            // and the result is GOOD.
            add("kv", "air",
                if (kvOn.size == secured.size) St.GOOD else St.INFO,
                if (kvOn.size == secured.size) "Roaming assistance (802.11k/v) is on"
                else "Roaming assistance (802.11k/v) is missing on some networks",
                short = "802.11k/v",
                detail = if (kvOn.size == secured.size) "APs tell devices which neighbor to roam to."
                         else "${list(secured.filter { !(it.rrm && it.btm) }.map { it.ssid })}: " +
                              listOfNotNull(
                                  if (secured.any { !it.rrm }) "no 802.11k neighbor reports" else null,
                                  if (secured.any { !it.btm }) "no 802.11v BSS transition" else null
                              ).joinToString(", ") + ".",
                why = "802.11k lets the AP hand devices a short list of good neighbors so they don't scan " +
                    "every channel before roaming. 802.11v lets the AP nudge a 'sticky' device that's " +
                    "hanging on to a far-away AP.")
        }

        // --- Network security - open networks ---
        val open = ours.filter { it.security == "Open" || it.security == "WEP" || it.security == "WPA" }
            .map { it.ssid }.distinct()
        // The security text must be exactly "Open", "WEP" or "WPA" to count as open. Of those, any
        // SSID whose name matches a guest-like word is excused; for example, "Visitor" stays in
        // `open` but is left out of `openBusiness`.
        val openBusiness = open.filter { !Regex("guest|visitor|customer|public|lounge", RegexOption.IGNORE_CASE).containsMatchIn(it) }
        // An open staff-style network gives BAD. If every open network is guest-like the result is
        // INFO, and with none open it is GOOD.
        add("sec", "air", if (openBusiness.isNotEmpty()) St.BAD else if (open.isNotEmpty()) St.INFO else St.GOOD,
            if (openBusiness.isNotEmpty()) "${list(openBusiness)} ${if (openBusiness.size > 1) "have" else "has"} no real security"
            else if (open.isEmpty()) "Every network is encrypted (WPA2 or better)"
            else "Guest network ${list(open)} is open",
            short = "Encryption",
            detail = if (openBusiness.isNotEmpty())
                        "Open or WEP/old WPA. Anyone in the parking lot can join and read traffic."
                     else if (open.isNotEmpty()) "Fine for a guest network, as long as it's isolated from the business LAN."
                     else list(ours.map { "${it.ssid}: ${it.security}" }),
            why = "WEP and original WPA (TKIP) can be cracked in minutes. " +
                "Staff networks carrying the DMS, card terminals and email must be WPA2 (AES) or WPA3. " +
                "Open is acceptable only for guest Wi-Fi that can't reach business devices.")

        // Only non-open networks reporting `pmf` equal to 0 are listed, once per SSID.
        ours.filter { !it.security.contains("Open", true) && it.pmf == 0 }.map { it.ssid }.distinct().let { noPmf ->
            add("pmf", "air", if (noPmf.isEmpty()) St.GOOD else St.INFO,
                if (noPmf.isEmpty()) "Protected management frames (802.11w) are on"
                else "Protected management frames are off on ${list(noPmf)}",
                short = "PMF (802.11w)",
                detail = if (noPmf.isEmpty()) "Devices can't be kicked off by forged disconnect messages."
                         else "Set PMF to Optional so modern devices use it and older ones still connect.",
                why = "Without PMF anyone with a cheap tool can send fake 'disconnect' messages and knock " +
                    "devices off the Wi-Fi (a deauth attack). Optional PMF protects every device that supports it.")
        }

        // --- Rogue AP - visibility check only ---
        if (site.known.isNotEmpty() || ctrl != null) {
            // This runs only when known APs or a controller exist. Without them `ours` equals
            // `nets` (see above), so nothing could ever be counted as unknown. The detail shows at
            // most five of the unknown entries.
            val rogue = nets.filter { !Sites.isOurs(it) }
            add("rogue", "air", if (rogue.isNotEmpty()) St.BAD else St.GOOD,
                if (rogue.isNotEmpty()) "${rogue.size} unknown device(s) broadcast your network name"
                else "Only your own APs use your network names",
                short = "No look-alike networks",
                detail = if (rogue.isNotEmpty()) rogue.take(5).joinToString("\n") { "${it.ssid} from ${it.bssid.uppercase(Locale.US)}" + (if (it.vendor.isNotEmpty()) " (${Oui.short(it.vendor)})" else "") + ", ${it.security}, ${it.rssi} dBm" }
                         else "${site.known.size} known AP radios.",
                why = "A device using your network name that isn't one of your APs is either a mistake " +
                    "(an old router someone plugged in) or an 'evil twin' set up to catch passwords.")
        }
        } // end of over-the-air block

        // ===== 2. Controller-read checks =====
        if (ctrl == null) {
            // Stands in for the whole controller block when no usable controller is present.
            add("noctrl", "ctrl", St.INFO,
                "Connect the UniFi or Meraki controller for the full audit", short = "",
                detail = "Menu > Connect UniFi or Meraki. Read-only access is enough.",
                why = "Power levels, minimum data rates, guest isolation, firmware and offline APs " +
                      "can only be read from the controller.")
        } else {
            // All controller checks below read these APs and their WLANs.
            val aps = ctrl.aps

            // Any offline AP makes the result BAD, and the title names each one.
            aps.filter { !it.online }.let { off ->
                add("offline", "ctrl", if (off.isEmpty()) St.GOOD else St.BAD,
                    if (off.isEmpty()) "All ${aps.size} APs are online"
                    else "${off.size} AP${if (off.size > 1) "s are" else " is"} offline: ${list(off.map { it.name })}",
                    short = "All APs online",
                    detail = if (off.isNotEmpty()) "That area is covered only by neighboring APs (if at all)." else "",
                    why = "An offline AP leaves a hole in coverage and pushes its users onto neighbors, which then get overloaded.")
            }

            // Firmware (UniFi only)
            if (ctrl.kind == "unifi") {
                // An AP waiting for an upgrade gives WARN. Mixed versions within the same model,
                // with no upgrades pending, give INFO.
                val upg = aps.filter { it.upgradable }
                // Keeps each model whose APs report more than one distinct version. For example,
                // two APs of one model on different versions make that model appear in the title.
                val versions = aps.groupBy { it.model }.filter { (_, v) -> v.map { it.version }.toSet().size > 1 }
                add("fw", "ctrl", if (upg.isNotEmpty()) St.WARN else if (versions.isNotEmpty()) St.INFO else St.GOOD,
                    if (upg.isNotEmpty()) "${upg.size} AP${if (upg.size > 1) "s have" else " has"} a firmware update waiting"
                    else if (versions.isEmpty()) "AP firmware is current and consistent"
                    else "Mixed firmware versions on ${list(versions.keys)}",
                    short = "Firmware current",
                    detail = if (upg.isNotEmpty()) list(upg.map { "${it.name} (${it.version})" }) else "",
                    why = "AP firmware fixes roaming bugs, driver problems and security holes. " +
                        "APs on different versions can roam between each other badly.")
            }

            // --- Channel width - controller ---
            val allRadios = aps.flatMap { a -> a.radios.map { a.name to it } }
            // Pairs each radio with its AP name, so findings can name the AP.
            val w24 = allRadios.filter { it.second.band == "2.4" && it.second.width > 20 }
            // The check is added only when some radio reports a width above zero. The title quotes
            // the width of the first offending radio.
            if (allRadios.any { it.second.width > 0 }) {
                add("cwidth24", "ctrl", if (w24.isNotEmpty()) St.BAD else St.GOOD,
                    if (w24.isNotEmpty()) "Controller has 2.4 GHz set to ${w24[0].second.width} MHz on ${list(w24.map { it.first })}"
                    else "Controller: 2.4 GHz set to 20 MHz",
                    short = "2.4 GHz 20 MHz (controller)",
                    why = "40 MHz in 2.4 GHz always does more harm than good.")
            }

            // --- Power - controller ---
            // 2.4 GHz within 3 dB of 5 GHz (or louder), or set to a "high" power level.
            val pwr24loud = aps.filter {
                // An AP needs both a 2.4 GHz and a 5 GHz radio, each with a positive `txPower`,
                // before it can be flagged.
                val r24 = it.radios.find { r -> r.band == "2.4" }
                val r5 = it.radios.find { r -> r.band == "5" }
                // Flags 2.4 GHz louder than 5 GHz minus 3 dB. For example, with 5 GHz at 20 dBm, a
                // 2.4 GHz radio at 17 passes and one at 18 is flagged.
                r24 != null && r5 != null && r24.txPower > 0 && r5.txPower > 0 &&
                    r24.txPower > r5.txPower - 3
            }
            // Also flags any 2.4 GHz radio whose `power` setting contains "high", whatever its
            // `txPower` value.
            val pr24 = allRadios.filter { it.second.band == "2.4" && it.second.power.contains("high", true) }
            // Skipped for a single-AP site, and also when the controller reports no radios.
            if (aps.size >= 2 && allRadios.isNotEmpty()) {
                add("power24", "ctrl", if (pwr24loud.isNotEmpty() || pr24.isNotEmpty()) St.WARN else St.GOOD,
                    if (pwr24loud.isNotEmpty() || pr24.isNotEmpty())
                        "2.4 GHz is as loud as (or louder than) 5 GHz on ${list(pwr24loud.map { it.name } + pr24.map { it.first })}"
                    else "2.4 GHz power is set lower than 5 GHz",
                    short = "2.4 GHz power lower than 5 GHz",
                    detail = pwr24loud.joinToString("\n") {
                        // `first` finds a match here because `pwr24loud` holds only APs that have
                        // both bands. Radios flagged only by the "high" setting appear in the
                        // title but not in this detail.
                        val r24 = it.radios.first { r -> r.band == "2.4" }; val r5 = it.radios.first { r -> r.band == "5" }
                        "${it.name}: 2.4 GHz ${r24.txPower} dBm vs 5 GHz ${r5.txPower} dBm"
                    },
                    why = "2.4 GHz travels farther and through more walls. At equal power, devices see " +
                        "2.4 GHz as stronger and stick to the slow band. Rule of thumb: 2.4 GHz about " +
                        "6 dB lower than 5 GHz.")
            }

            // --- Channel utilization ---
            val busy = allRadios.filter { it.second.util >= Prefs.busyPct }
            // Added only when some radio reports a utilization of zero or more, so negative values
            // count as no data. Each radio at or above `Prefs.busyPct` is listed.
            if (allRadios.any { it.second.util >= 0 }) {
                add("util", "ctrl", if (busy.isNotEmpty()) St.WARN else St.GOOD,
                    if (busy.isNotEmpty()) "${busy.size} radio(s) are more than ${Prefs.busyPct}% busy"
                    else "No radio is more than ${Prefs.busyPct}% busy",
                    short = "Channels not overloaded",
                    detail = busy.joinToString("\n") { "${it.first} ${it.second.band} GHz ch ${it.second.channel}: ${it.second.util}%" },
                    why = "Above about 50% channel utilization everything slows down and calls stutter. " +
                        "Usually caused by 2.4 GHz, too-wide channels, too many SSIDs, or neighbors on the same channel.")
            }

            // --- Minimum RSSI ---
            val minrssiRadios = allRadios.filter { it.second.minRssi != 0 && it.second.minRssi > -72 }
            // Radios reporting 0 are skipped. Anything above -72 dBm is flagged; for example, -70
            // is flagged and -75 is not. The title quotes the first flagged radio's value.
            if (minrssiRadios.isNotEmpty()) {
                // This item is added only when there is a problem, so there is never a GOOD
                // minimum-RSSI entry.
                add("minrssi", "ctrl", St.WARN,
                    "Minimum RSSI is aggressive (${minrssiRadios[0].second.minRssi} dBm) on ${list(minrssiRadios.map { it.first })}",
                    short = "Minimum RSSI",
                    why = "Minimum RSSI kicks devices off when their signal drops below the setting. " +
                        "Set too high, it disconnects devices that were working fine, causing the very " +
                        "drops you're chasing. If used at all, -75 to -80 dBm.")
            }

            // --- Client satisfaction (UniFi) ---
            val sat = aps.filter { it.satisfaction in 0..69 }
            // Runs for UniFi only, and only when some AP reports a score of zero or more. Scores
            // from 0 to 69 are flagged, so a negative score is ignored.
            if (ctrl.kind == "unifi" && aps.any { it.satisfaction >= 0 }) {
                add("sat", "ctrl", if (sat.isNotEmpty()) St.WARN else St.GOOD,
                    if (sat.isNotEmpty()) "Poor client experience on ${list(sat.map { "${it.name} (${it.satisfaction}%)" })}"
                    else "Client experience is good on every AP",
                    short = "Client experience ≥ 70%",
                    why = "UniFi's experience score mixes signal, retries and speed for the devices on " +
                        "each AP. Below 70% users notice.")
            }

            // ===== WLANs (Meraki SSIDs / UniFi WLANs) =====
            val wlans = ctrl.wlans.filter { it.enabled }
            // Every WLAN check uses only enabled WLANs, and none of them run when the controller
            // reports none.
            if (wlans.isNotEmpty()) {
                // Uses the same thresholds as the air SSID count: more than four gives WARN, four
                // gives INFO, three or fewer gives GOOD.
                add("cssids", "ctrl", if (wlans.size > 4) St.WARN else if (wlans.size == 4) St.INFO else St.GOOD,
                    "${wlans.size} network name${if (wlans.size > 1) "s" else ""} enabled: ${list(wlans.map { it.name })}",
                    short = "≤ 3 SSIDs",
                    why = "Each SSID costs airtime even with nobody on it (beacons). " +
                        "Three or fewer is the target.")

                // A WLAN counts as guest if it is flagged as guest or its name matches one of the
                // guest-like words.
                val guest = wlans.filter { it.guest || Regex("guest|visitor|customer|lounge", RegexOption.IGNORE_CASE).containsMatchIn(it.name) }
                // Isolation off counts as bad; when it isn't reported, only a guest-flagged WLAN passes.
                val bad = guest.filter { it.isolation != true && it.isolation != null || (it.isolation == null && !it.guest) }
                if (guest.isNotEmpty()) {
                    // For example, a WLAN named "Lounge" with no guest flag and no isolation data
                    // is reported as not isolated. A passing result lists each guest WLAN with its
                    // VLAN when the VLAN is positive.
                    add("guestiso", "ctrl", if (bad.isNotEmpty()) St.BAD else St.GOOD,
                        if (bad.isNotEmpty()) "Guest network ${list(bad.map { it.name })} isn't isolated"
                        else "Guest Wi-Fi is isolated from the business network",
                        short = "Guest isolated",
                        detail = if (bad.isNotEmpty()) "Guests' phones can see each other and may reach business devices."
                                 else list(guest.map { it.name + (if (it.vlan > 0) " (VLAN ${it.vlan})" else "") }),
                        why = "Customers' phones are unknown devices. If guest Wi-Fi can reach the " +
                            "business LAN, one infected phone can scan the DMS server, printers and card " +
                            "terminals. Guest belongs on its own VLAN with client isolation on " +
                            "(PCI rules require this where card data is present).")
                }

                // Staff means every enabled WLAN not classed as guest. Only an explicit `ft ==
                // false` is flagged; null is ignored.
                val staff = wlans.filter { it !in guest }
                val noFt = staff.filter { it.ft == false }
                // Needs two or more APs and at least one staff WLAN that reports its FT setting.
                if (aps.size >= 2 && staff.any { it.ft != null }) {
                    add("cft", "ctrl", if (noFt.isEmpty()) St.GOOD else St.INFO,
                        if (noFt.isNotEmpty()) "Fast roaming is off in the controller for ${list(noFt.map { it.name })}"
                        else "Fast roaming is on for the staff networks",
                        short = "Fast roaming (controller)",
                        why = "See the fast roaming check above.")
                }

                // BSS Transition
                val noBtm = wlans.filter { it.btm == false }
                // Only an explicit `btm == false` is listed, and the item appears only when such a
                // WLAN exists.
                if (noBtm.isNotEmpty()) {
                    add("cbtm", "ctrl", St.INFO,
                        "BSS Transition (802.11v) is off for ${list(noBtm.map { it.name })}",
                        short = "BSS transition", why = "Lets the AP steer sticky clients to a better AP.")
                }

                // PMF
                val noPmf = wlans.filter { it.pmf.contains("disabled", true) && !it.security.contains("Open", true) }
                // Added only if some WLAN reports a PMF value. WLANs whose PMF text contains
                // "disabled" are flagged, unless their security text contains "Open".
                if (wlans.any { it.pmf.isNotEmpty() }) {
                    add("cpmf", "ctrl", if (noPmf.isEmpty()) St.GOOD else St.INFO,
                        if (noPmf.isNotEmpty()) "PMF is disabled in the controller for ${list(noPmf.map { it.name })}"
                        else "PMF is enabled (optional or required)",
                        short = "PMF (controller)", why = "See the PMF check above.")
                }

                // Minimum data rate on WLANs that use 2.4 GHz (minRate is in kbps)
                val wlans24 = wlans.filter { !it.bands.startsWith("5") && !it.bands.startsWith("6") }
                // Rates are in kbps. 0 or anything from 1 to 5999 counts as no real minimum; for
                // example, 5500 is flagged and 12000 passes. A WLAN whose bands don't start with
                // "5" or "6", including an empty value, is treated as using 2.4 GHz.
                val slowAllowed = wlans24.filter { it.minRate in 1..5999 || it.minRate == 0 }
                // Added whenever WLANs exist, even if none use 2.4 GHz. The passing detail shows
                // whole Mbps by integer division, so 5500 would read as 5.
                add("minrate", "ctrl", if (slowAllowed.isNotEmpty()) St.INFO else St.GOOD,
                    if (slowAllowed.isNotEmpty()) "No minimum data rate on ${list(slowAllowed.map { it.name })}"
                    else "Minimum data rates are set",
                    short = "Minimum data rate",
                    detail = if (slowAllowed.isNotEmpty()) "Slow 1–2 Mbps (802.11b) rates are still allowed."
                             else list(wlans24.map { "${it.name}: ${it.minRate / 1000} Mbps" }),
                    why = "The slowest rates exist for 1999-era devices. Allowing them lets far-away devices " +
                        "hang on at a crawl and makes every beacon take 10× longer. A 12 Mbps minimum on " +
                        "2.4 GHz frees airtime and nudges devices to roam to a closer AP.")

                // Hidden SSIDs
                val hidden = wlans.filter { it.hidden }
                // Added only when at least one enabled WLAN is hidden, and always at INFO.
                if (hidden.isNotEmpty()) {
                    add("hidden", "ctrl", St.INFO,
                        "${list(hidden.map { it.name })} ${if (hidden.size > 1) "are" else "is"} hidden",
                        short = "Hidden SSID",
                        why = "Hiding a network name isn't security: it shows up in every device's " +
                            "connection request anyway, and some devices roam badly on hidden networks.")
                }
            }
        }

        // --- Sort: over-the-air checks first, then severity ---
        fun sevRank(s: Int) = when (s) { St.BAD -> 0; St.WARN -> 1; St.INFO -> 2; St.GOOD -> 3; else -> 4 }
        // Puts air items before controller items, then orders by BAD, WARN, INFO, GOOD.
        // `sortedWith` is stable, so items that tie keep the order in which they were added.
        return items.sortedWith(compareBy({ if (it.group == "air") 0 else 1 }, { sevRank(it.sev) }))
    }

    /**
     * Labels an AP in detail text by passing its BSSID to `Diag.label`.
     */
    private fun nm(ap: Ap): String = Diag.label(ap.bssid)

    /**
     * Maps a severity to its report tag. GOOD and any unknown value both map to "OK".
     */
    fun sevName(s: Int) = when (s) { St.BAD -> "FIX"; St.WARN -> "SHOULD FIX"; St.INFO -> "SUGGESTION"; else -> "OK" }

    /** Findings plus the guide's vendor-specific fix steps, as plain text. */
    fun text(items: List<AuditItem>, kind: String): String {
        // The header line names the active site and the current time as formatted by
        // `Fmt.dateTime`.
        val sb = StringBuilder("Wi-Fi best-practice audit: ${Sites.active.name} " +
            "(${Fmt.dateTime(System.currentTimeMillis())})\n")
        for (item in items) {
            // GOOD items get no section of their own; they appear only in the Passed line at the
            // end.
            if (item.sev == St.GOOD) continue
            sb.append("\n[${sevName(item.sev)}] ${item.title}\n")
            // Continuation lines of a multi-line detail are indented to line up under the first
            // line.
            if (item.detail.isNotBlank()) sb.append("   ${item.detail.replace("\n", "\n   ")}\n")
            sb.append("   Why: ${item.why}\n")
            // Fix steps are looked up by the item's id. A `kind` of "meraki" selects the Meraki
            // steps, and any other value selects the UniFi steps.
            Guides.forAudit(item.id)?.let { g ->
                val steps = if (kind == "meraki") g.meraki else g.unifi
                if (steps.isNotEmpty()) {
                    sb.append("   Fix (${g.title}):\n")
                    // Steps are numbered from 1, and `Html.strip` is applied to each step before
                    // it is written.
                    sb.append(steps.mapIndexed { i, s -> "     ${i + 1}. ${Html.strip(s)}" }.joinToString("\n")).append('\n')
                }
            }
        }
        // Each passed check is named by its `short` label, or by its title when `short` is empty.
        // When nothing passed, the line reads "none".
        val ok = items.filter { it.sev == St.GOOD }.joinToString(", ") { it.short.ifEmpty { it.title } }
        sb.append("\nPassed: ").append(ok.ifEmpty { "none" })
        return sb.toString()
    }
}

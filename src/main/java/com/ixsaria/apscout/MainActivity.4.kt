package com.ixsaria.apscout

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.pm.PackageManager
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import java.util.Locale

class MainActivity : Activity() {

    // ── Access points ───────────────────────────────────────────────────

    private fun pageAps() {
        val conn = Monitor.conn
        val chips = arrayListOf<View>()
        listOf("all" to "All bands", "2.4" to "2.4 GHz", "5" to "5 GHz", "6" to "6 GHz").forEach { (k, lab) ->
            chips += Ui.chip(this, lab, Prefs.band == k,
                "Show access points on $lab.") {
                Prefs.band = k
            }
        }
        chips += Ui.chip(this, "This site only", Prefs.onlyMine,
            "Show only this site's networks (Sites > network names), hiding the neighbors.") { Prefs.onlyMine = !Prefs.onlyMine }
        chips += Ui.chip(this, "Group by AP", Prefs.groupByAp,
            "One card per physical access point, with all of its radios / networks under it. Off: one line per radio (BSSID).") { Prefs.groupByAp = !Prefs.groupByAp }
        chips += Ui.chip(this, "Hide hidden", Prefs.hideHidden,
            "Hide networks that don't broadcast a name.") { Prefs.hideHidden = !Prefs.hideHidden }
        add(Ui.flow(this, chips))

        // A radio is dropped if it fails any active filter; "all" turns off the band test.
        val list = Scanner.current()
            .filterNot {
                (Prefs.band != "all" && it.band != Prefs.band) ||
                (Prefs.onlyMine && !Sites.isSiteSsid(it)) ||
                (Prefs.hideHidden && it.hidden)
            }
        // A lastResults of 0 means no scan has returned yet.
        val freshness = if (Scanner.lastResults > 0)
            "last scan ${Fmt.ago(Scanner.lastResults)}" else "waiting for the first scan"
        add(Ui.text(this, "${list.size} radio(s) heard · $freshness${
            if (!Scanner.lastRequestOk) " · Android is limiting scans" else ""}",
            13f, Ui.muted).apply {
            tooltipText = "AP Scout asks Android for a scan every ${Prefs.scanSec} seconds " +
                "(Settings > Scan every). Android may limit apps to 4 scans per 2 minutes " +
                "- Developer options > Wi-Fi scan throttling turns that off."
        })

        // With nothing to list, the page ends here. The permission prompt is shown only when
        // Location is not granted and demo mode is off.
        if (list.isEmpty()) {
            val g = Group("Nothing heard yet", "")
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED && !Demo.on) {
                g.addAction("Location is off for AP Scout",
                    "Allow it", "Android only shows Wi-Fi scans to apps with Location permission.",
                    "Allow", 3) { askPermissions() }
            } else {
                g.add("Scanning", "Results appear in a few seconds.",
                    "If nothing shows, check that Wi-Fi and Location (the phone's main switch) are on.")
            }
            add(Ui.group(this, g)); return
        }
        // Sorted strongest first before grouping, so each group's radios and the map's insertion
        // order follow signal strength.
        val ordered = list.sortedByDescending { it.rssi }
        if (Prefs.groupByAp) {
            // One physical AP per radioKey.
            val firstOnly = java.util.LinkedHashMap<String, MutableList<Ap>>()
            ordered.forEach { ap ->
                firstOnly.getOrPut(ap.radioKey) { mutableListOf() }.add(ap)
            }
            // Cards are ordered by their strongest radio, so the AP heard best comes first.
            firstOnly.entries.sortedByDescending { (_, v) ->
                v.maxOf { r -> r.rssi }
            }.forEach { (_, radios) ->
                val best = radios.maxByOrNull { it.rssi }!!
                // The card is marked as connected if any of its radios is the BSSID the phone is
                // on.
                val mine = radios.any { it.bssid == conn.bssid }
                val name = Diag.label(best.bssid)
                val c = Ui.card(this, (if (mine) "● " else "") + name,
                    "One physical access point (its radios share most of their MAC address). " +
                    (if (Sites.isOurs(best)) "Known to be one of this site's APs." else "") +
                    " Tap a radio for details, Find and Label.",
                    mine)
                val who = listOfNotNull(
                    Oui.short_(best.vendor).ifEmpty { null },
                    if (Sites.isOurs(best)) "this site"
                    else if (Sites.isSiteSsid(best)) "site network, not confirmed ours" else null
                ).joinToString(" · ")
                if (who.isNotEmpty()) c.addView(Ui.text(this, who, 12f, Ui.muted))
                radios.sortedWith(compareBy<Ap>({ it.band }, { it.ssid }))
                    .forEach { c.addView(apRow(it)) }
                add(c, 8)
            }
        } else {
        val c = Ui.card(this, null)
        ordered.forEachIndexed { i, a ->
            if (i > 0) c.addView(View(this).apply { setBackgroundColor(Ui.line) },
                LinearLayout.LayoutParams(-1, 1))
            c.addView(apRow(a, true))
        }
        add(c)
        }
    }

    /** One network (BSSID) line: signal + band + who it is. withName adds the
     *  physical-AP label, for flat lists where the name is not heading a card. */
    private fun apRow(a: Ap, withName: Boolean = false): View {
        val mine = a.bssid == Monitor.conn.bssid
        val r = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(0, Ui.dp(this@MainActivity, 7), 0, Ui.dp(this@MainActivity, 7))
            background = Ui.ripple(null)
            isClickable = true
        }
        val mid = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        mid.addView(Ui.text(this, (if (withName) "${Diag.label(a.bssid)} · " else "") +
                (a.ssid.ifEmpty { "(hidden)" }), 15f, Ui.fore, mine).apply {
                maxLines = 1; ellipsize = TextUtils.TruncateAt.END })
        // For example: "5 GHz ch 36/80 · Wi-Fi 6 · WPA3 · 802.11r/v · 12 clients · 40% busy".
        val tags = buildList {
            add("${a.band} GHz ch ${a.channel}/${a.width}")
            if (a.gen > 0) add("Wi-Fi ${a.gen}")
            add(if (a.security.isEmpty()) "?" else a.security)
            // Only the roaming features the AP supports are listed. With r and v only, this gives
            // "802.11r/v".
            val roam = listOfNotNull(if (a.ft) "r" else null, if (a.rrm) "k" else null,
                if (a.btm) "v" else null)
            if (roam.isNotEmpty()) add("802.11" + roam.joinToString("/"))
            // A negative count or load is left out, as the AP did not announce it.
            if (a.clients >= 0) add("${a.clients} clients")
            if (a.util >= 0) add("${a.util}% busy")
        }
        mid.addView(Ui.text(this, tags.joinToString(" · "), 12f,
            if (a.util >= Prefs.busyPct) Ui.warn else Ui.muted).apply { maxLines = 2 })
        // Zero width with weight 1 lets the text column take the spare space, so the signal number
        // stays at the right edge.
        r.addView(mid, LinearLayout.LayoutParams(0, -2, 1f))
        r.addView(Ui.text(this, "${a.rssi}", 18f,
            Ui.stColor(Fmt.signalSt(a.rssi)), true).apply {
            gravity = Gravity.END; setPadding(Ui.dp(this@MainActivity, 8), 0, 0, 0)
        })
        r.tooltipText = "${a.ssid.ifEmpty { "(hidden)" }} on ${Diag.label(a.bssid)}\n" +
            "${a.bssid.uppercase(Locale.US)}\nSignal ${a.rssi} dBm " +
            "(${Fmt.signalWord(a.rssi)}). Tap for details, Find and Label."
        r.setOnClickListener { apDialog(a) }
        return r
    }

    private fun apDialog(a: Ap) {
        val g = Group(a.ssid.ifEmpty { "(hidden network)" })
        g.add("Access point", Diag.label(a.bssid),
            "Your label, the controller's name, or the name the AP broadcasts.")
        g.add("MAC (BSSID)", a.bssid.uppercase(Locale.US),
            "The radio's MAC address. Each network on each band of an AP has its own.")
        g.add("Maker", Oui.short_(a.vendor).ifEmpty { "unknown" } +
                (if (a.virtual) " (virtual MAC)" else ""),
            "From the first half of the MAC address. 'Virtual' means the AP made up extra " +
            "MACs for its extra networks.")
        g.add("Signal", "${a.rssi} dBm · " + Fmt.signalWord(a.rssi) +
                (if (Prefs.showDistance) " · ${Fmt.distanceFt(a.rssi, a.freq)}" else ""),
            "-67 or better is voice-grade; -75 and below is weak.", Fmt.signalSt(a.rssi))
        g.add("Channel", "${a.band} GHz · ${a.channel} · ${a.width} MHz (${a.freq} MHz)",
            "Where it transmits. See the Channels page for who else is there.")
        g.add("Wi-Fi generation", if (a.gen > 0) "Wi-Fi ${a.gen}" else "Wi-Fi 4 or older",
            "Wi-Fi 6/6E/7 handle many devices much better.")
        g.add("Security", a.security.ifEmpty { "unknown" } + " · PMF " +
                when (a.pmf) { 2 -> "required"; 1 -> "optional"; else -> "off" },
            "WPA3 or WPA2 with PMF (protected management frames) is best practice.")
        g.add("Fast roaming",
            "802.11r ${Fmt.yn(a.ft)} · 802.11k ${Fmt.yn(a.rrm)} · 802.11v ${Fmt.yn(a.btm)}",
            "r: hand-off without re-authenticating. k: AP tells devices about neighbors. " +
            "v: AP can nudge devices to a better AP. All three help phones and handhelds " +
            "roam without dropping calls.")
        // The Load row appears only if the AP announced a device count or a channel load.
        if (a.clients >= 0 || a.util >= 0) {
            g.add("Load",
                (if (a.clients >= 0) "${a.clients} devices" else "") +
                (if (a.util >= 0) " · channel ${a.util}% busy" else ""),
                "What the AP announces about itself. Over ${Prefs.busyPct}% busy (Settings) the channel is congested.",
                if (a.util >= Prefs.busyPct) 2 else 0)
        }
        g.add("Last heard", Fmt.ago(a.lastSeen), "When a scan last heard this radio.")
        val v = ScrollView(this).apply {
            addView(Ui.group(this@MainActivity, g))
            setPadding(Ui.dp(this@MainActivity, 12), Ui.dp(this@MainActivity, 8),
                Ui.dp(this@MainActivity, 12), 0)
        }
        val actions = Ui.flow(this, listOf(
            Ui.button(this, "Find", "Walk toward this AP with a big warmer / colder meter.", true) {
                findDialog(a.bssid) },
            Ui.button(this, "Label", "Give this AP a name (all of its radios get it). Labels show everywhere: drops, survey, reports.") {
                labelDialog(a.bssid) },
            Ui.button(this, if (a.bssid in Sites.active.known) "Not ours" else "Ours",
                "Mark this AP as one of this site's own (or not). Rogue / look-alike checks use this.") {
                // Only the active site is changed, and the button text is picked from that site's
                // list when the dialog opens.
                val site = Sites.active
                // Applies to every radio of this physical AP heard in the current scan, so the
                // whole AP changes together; radios missing from this scan keep their old state.
                Scanner.current().filter { it.radioKey == a.radioKey }.forEach { r ->
                    if (a.bssid in site.known) site.known.remove(r.bssid) else site.known.add(r.bssid)
                }
                Sites.save(); rebuild()
            },
            Ui.button(this, "Copy", "Copy these details.") {
                // Copies one "label: value" line per row, in display order.
                Ui.copy(this, g.rows.joinToString("\n") { "${it.label}: ${it.value}" },
                    "the details") }))
        (v.getChildAt(0) as LinearLayout).addView(actions)
        AlertDialog.Builder(this).setView(v)
            .setPositiveButton("Close", null).show()
    }

    private fun labelDialog(bssid: String) {
        val f = edit(Sites.apName(bssid), "e.g. Showroom front, Service drive")
        AlertDialog.Builder(this).setTitle("Label this access point")
            .setMessage(bssid.uppercase(Locale.US)).setView(pad(f))
            .setPositiveButton("Save") { _, _ ->
                Sites.setLabel(bssid, f.text.toString()); rebuild()
            }
            .setNeutralButton("Remove label") { _, _ ->
                Sites.setLabel(bssid, ""); rebuild()
            }
            .setNegativeButton("Cancel", null).show()
    }

}

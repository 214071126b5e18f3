package com.ixsaria.apscout

import android.app.Activity
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import java.util.Locale

class MainActivity : Activity() {

    private val handler = Handler(Looper.getMainLooper())

    private lateinit var scroll: ScrollView
    private lateinit var content: LinearLayout
    private var page = "now"
    private var sigGraph: SignalGraph? = null
    private var walkOn = false
    private var scaling = false

    // ---------- share ----------------------------------------------------

    private fun shareReport() {
        val findings = Diag.findings()
        // Only the verdict text goes into the report; its status value is not used.
        val (verdict, _) = Diag.verdict(findings)
        val sb = StringBuilder()
        // The timestamp is taken when the report is shared, not when the data was collected.
        sb.append("Wi-Fi report: ${Sites.active.name} (${Fmt.dateTime(System.currentTimeMillis())})\n\n")
        sb.append("$verdict\n")
        for (s in Diag.checklist()) sb.append("  ${s.name}: ${s.detail}\n")
        if (findings.isNotEmpty()) {
            sb.append("\nFINDINGS\n")
            for (f in findings) {
                // Continuation lines of a multi-line detail are indented to line up under the
                // first line.
                sb.append("- ${f.title}\n  ${f.detail.replace("\n", "\n  ")}\n")
                f.tryThis.forEachIndexed { i, t -> sb.append("    ${i + 1}. $t\n") }
            }
        }
        val audit = Audit.run()
        sb.append("\n").append(Audit.text(audit, Controller.current().kind))
        val drops = Monitor.drops()
        if (drops.isNotEmpty()) {
            sb.append("\n\nDROPS BY ACCESS POINT\n")
            // groupBy keeps the order in which each AP first appears, and the sort is stable, so
            // APs with equal drop counts stay in that order.
            for ((bssid, list) in drops.groupBy { it.bssid }.entries
                .sortedByDescending { it.value.size }) {
                // Each group has at least one drop, so the average is defined; toInt truncates
                // toward zero, e.g. -67.5 becomes -67.
                val avg = list.map { it.rssi }.average().toInt()
                sb.append("  ${Diag.label(bssid)}: ${list.size}, avg $avg dBm\n")
            }
        }
        sb.append("\n-- AP Scout for Android ${Updater.currentVersion(this)} · vendor.example/ap-scout")
        Docs.shareText(this, "Wi-Fi report - ${Sites.active.name}", sb.toString())
    }

    // ---------- UI plumbing ----------------------------------------------

    fun showPage(key: String) {
        // Leaving the Survey page ends a walk in progress.
        if (page == "survey" && key != "survey" && walkOn) finishWalk(null)
        page = key
        highlightTabs()
        // Scrolling to the top first means the rebuild below saves and restores 0, so a new page
        // always opens at its top.
        scroll.scrollTo(0, 0)
        // Leaving the Survey page turns scaling off.
        if (key != "survey") scaling = false
        rebuild()
    }

    private fun rebuild() {
        // Rebuild requests can arrive before the layout exists; they are dropped until then.
        if (!::content.isInitialized) return
        // Rebuild may be requested from background threads; view changes must run on the main
        // looper, so the call is reposted there.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post { rebuild() }
            return
        }
        // Saved before the views are cleared, so that rebuilding the same page keeps the user's
        // place.
        val savedScroll = scroll.scrollY
        content.removeAllViews()
        try {
            when (page) {
                "survey" -> pageSurvey()
                "now" -> pageNow()
                "ping" -> pagePing()
                "audit" -> pageAudit()
                "channels" -> pageChannels()
                "aps" -> pageAps()
                "log" -> pageLog()
            }
        } catch (t: Throwable) {
            // Show the error on the page instead of crashing.
            content.addView(Ui.text(this, "Something went wrong building this page: " +
                "${t.javaClass.simpleName}: ${t.message}", 14f, Ui.bad))
        }
        // Posted rather than called directly: the new views are not laid out yet, so scrolling now
        // would clamp to the old, empty content height and end up at the top.
        scroll.post { scroll.scrollTo(0, savedScroll) }
    }

    private fun add(v: View, bottom: Int = 10) =
        content.addView(v, Ui.lp(sp = bottom, ctx = this))

    private fun detach(v: View) { (v.parent as? ViewGroup)?.removeView(v) }

    private fun pageNow() {
        val c = Monitor.conn
        val findings = Diag.findings()
        val (verdict, vst) = Diag.verdict(findings)

        // Hero
        val hero = SnakeCard(this).apply {
            background = Ui.cardBg(context)
            setPadding(Ui.dp(context, 16), Ui.dp(context, 14),
                Ui.dp(context, 16), Ui.dp(context, 12))
            // A verdict status of 0 is not passed to the border as is.
            setHealth(if (vst == 0) 4 else vst)
            tooltipText = "Your connection. The moving border is its health: green fine, amber worth a look, red a problem."
        }
        hero.addView(Ui.text(this, verdict, 15f, Ui.stColor(vst), bold = true)
            .apply { setPadding(0, 0, 0, Ui.dp(context, 6)) })
        if (!c.wifiOn) {
            hero.addView(Ui.text(this, "Wi-Fi is off", 24f, Ui.fore, bold = true))
        } else if (!c.connected) {
            hero.addView(Ui.text(this, "Not connected to Wi-Fi", 24f, Ui.fore, bold = true))
        } else {
            hero.addView(Ui.text(this,
                c.ssid.ifEmpty { if (c.locationBlocked) "(network name hidden - allow Location)" else "(hidden network)" },
                24f, Ui.fore, bold = true))
            hero.addView(Ui.text(this,
                "${Fmt.dbm(c.rssi)} · ${Fmt.signalWord(c.rssi)} · ${Diag.label(c.bssid)}",
                15f, Ui.stColor(Fmt.signalSt(c.rssi)), bold = true))
            val g = Group("")
            g.add("Access point", "${Diag.label(c.bssid)}\n${c.bssid.uppercase(Locale.US)}",
                "The access point (and its radio's MAC address, the BSSID) this phone is talking to. Name it with Label on the Access points page so drops and reports use your names.")
            g.add("Band / channel",
                "${c.band} GHz · channel ${c.channel}${if (c.width>0) " · ${c.width} MHz" else ""}${if (c.gen>0) " · Wi-Fi ${c.gen}" else ""}",
                "Which radio band and channel. 5 GHz (and 6 GHz) is faster and less crowded than 2.4 GHz; wider channels are faster but more likely to overlap with neighbors.")
            g.add("Link speed", "${c.txMbps} Mbps up / ${c.rxMbps} Mbps down",
                "The speed the phone and AP agreed on right now. It drops as the signal weakens. Real throughput is roughly half of this.")
            if (Prefs.showDistance) g.add("Distance (rough)", Fmt.distanceFt(c.rssi, c.freq),
                "A rough estimate from the signal strength. Walls, glass and people change it a lot - use Find to actually walk to the AP.")
            // A start time of 0 means unknown and shows "-" instead of a duration.
            g.add("Connected for", if (c.since > 0) Fmt.duration(System.currentTimeMillis()-c.since) else "-",
                "How long the phone has stayed on this AP. Very short times with drops mean it is bouncing between APs or losing the signal.")
            g.add("IP address", if (c.ip.isEmpty()) "none" else "${c.ip}/${c.prefix}",
                "The address the network (DHCP) gave this phone. 169.254.x.x or none means DHCP didn't answer.",
                if (c.ip.isEmpty() || c.apipa) 3 else 0)
            g.add("Gateway", c.gateway.ifEmpty { "-" },
                "The router / firewall this network uses to reach the internet. AP Scout pings it constantly - see the Ping page.")
            g.add("DNS servers", c.dns.joinToString(", ").ifEmpty { "-" },
                "The servers that turn names (google.com) into addresses. If DNS fails, the internet seems down even though it isn't.")
            if (c.dhcpServer.isNotEmpty())
                g.add("DHCP server", c.dhcpServer, "The device that hands out IP addresses on this network.")
            // Where the controller says this phone landed.
            Controller.current().meVlan?.let { v ->
                val meNetwork = Controller.current().meNetwork
                g.add("VLAN (controller)", "$v${if (meNetwork.isNotEmpty()) " · $meNetwork" else ""}",
                    "The network / VLAN the controller says this phone landed on.")
            }
            g.rows.forEach { hero.addView(Ui.row(this, it)) }
        }
        add(hero)

        // Signal history graph
        val graph = sigGraph ?: SignalGraph(this).also { sigGraph = it }
        // The graph instance is reused across rebuilds but may still belong to the previous card;
        // a view with a parent cannot be added again, so it is detached first.
        detach(graph); graph.invalidate()
        add(Ui.card(this, "Signal history",
            "This phone's signal over the last ${Prefs.historyMin} minutes (Settings > Signal history length). The dashed line is the voice-grade level (${Prefs.goodDbm} dBm). Red bars mark moments the Wi-Fi was down.").apply {
            addView(graph)
        })

        // Step-by-step checklist
        add(Ui.card(this, "Check, step by step",
            "Wi-Fi > IP address > gateway > internet > DNS. The first red step is where the problem is; everything after it fails because of it.").apply {
            val wrap = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
            for (s in Diag.checklist()) {
                val cell = LinearLayout(context).apply {
                    orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
                    background = Ui.ripple(null); isClickable = true
                    tooltipText = "${s.name}: ${s.detail}\n\n${s.tip}"
                    setOnClickListener {
                        Ui.explain(this@MainActivity, s.name, "${s.detail}\n\n${s.tip}")
                    }
                }
                val dot = View(context).apply {
                    background = GradientDrawable().apply {
                        shape = GradientDrawable.OVAL
                        // Status 0 is drawn in the neutral track color rather than a status color.
                        setColor(if (s.status == 0) Ui.track else Ui.stColor(s.status))
                    }
                }
                cell.addView(dot, LinearLayout.LayoutParams(Ui.dp(context, 16), Ui.dp(context, 16)))
                cell.addView(Ui.text(context, s.name, 12f, Ui.fore, bold = true).apply { gravity = Gravity.CENTER })
                cell.addView(Ui.text(context, s.detail, 11f, Ui.muted).apply { gravity = Gravity.CENTER; maxLines = 2 })
                // Width 0 with weight 1 gives every step an equal share of the row; -2 is
                // WRAP_CONTENT for the height.
                wrap.addView(cell, LinearLayout.LayoutParams(0, -2, 1f))
            }
            addView(wrap)
        })

        // Findings
        for (f in findings) {
            add(Ui.card(this, f.title, f.learn, f.sev).apply {
                addView(Ui.text(context, f.detail, 14f, Ui.fore))
                if (f.tryThis.isNotEmpty()) {
                    addView(Ui.text(context, "Try this:", 13f, Ui.muted, bold = true)
                        .apply { setPadding(0, Ui.dp(context, 6), 0, 0) })
                    f.tryThis.forEachIndexed { i, t ->
                        addView(Ui.text(context, "${i + 1}. $t", 14f, Ui.fore))
                    }
                }
                if (f.learn.isNotEmpty()) addView(Ui.text(context, "Why: ${f.learn}", 13f, Ui.muted)
                    .apply { setPadding(0, Ui.dp(context, 6), 0, 0) })
            })
        }

        // Drops by access point since the list was last cleared.
        val drops = Monitor.drops()
        Group("Drops by access point",
            "Every time the Wi-Fi dropped at this site since you last cleared the list, grouped by the AP the phone was on. One AP with many drops (especially at good signal) is the one to look at. Settings > Keep history for decides how long.").also { g ->
            if (drops.isEmpty()) {
                g.add("No drops", if (Prefs.dropVibrate) "AP Scout buzzes when the Wi-Fi drops." else "Recorded while AP Scout is open.",
                    "Leave AP Scout open (screen on) where people complain; each drop is logged with the AP and signal.")
            } else {
                // Same grouping and ordering as the shared report: most drops first.
                for ((bssid, events) in drops.groupBy { it.bssid }.entries
                    .sortedByDescending { it.value.size }) {
                    val avg = events.map { it.rssi }.average().toInt()
                    val aps = bssid
                    g.addAction(Diag.label(aps),
                        "${events.size} drop(s) · avg $avg dBm · last ${Fmt.ago(events.maxOf { it.t })}",
                        "Drops while on this AP. Average signal at the drop: $avg dBm. " +
                            if (avg >= Prefs.goodDbm) "The signal was good, so suspect the AP itself (firmware, overheating, PoE, interference) rather than coverage."
                            else "The signal was weak - this is a coverage / roaming issue.",
                        "Find it", if (events.size >= 3) 2 else 0) { findDialog(aps) }
                }
            }
            // Offered only when there is something to clear; rebuild afterwards so the page shows
            // the emptied list.
            if (drops.isNotEmpty()) g.addAction("Clear the list", "Start counting again",
                "Clears this site's drop list (the Log keeps the history).", "Clear", primary = true) {
                Monitor.clearDrops(); rebuild()
            }
            add(Ui.group(this, g))
        }
    }

}

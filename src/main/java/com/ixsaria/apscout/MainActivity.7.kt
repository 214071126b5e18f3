package com.ixsaria.apscout

import android.app.Activity
import android.app.AlertDialog
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.util.Locale

class MainActivity : Activity() {

    // Cached between page rebuilds.
    private var auditCache: List<AuditItem>? = null
    private var pingGraph: PingGraph? = null

    // ---- Pages ----
    /** Audit summary by severity, then the checks grouped by area. */
    private fun pageAudit() {
        val items = auditCache ?: Audit.run().also { auditCache = it }
        val kind = Controller.current().kind
        val fail = items.count { it.sev == 3 }
        val warn = items.count { it.sev == 2 }
        add(
            Ui.flow(
                this,
                listOf(
                    Ui.button(this, "Re-check","Run every check again with the latest scan and controller data.", true) { auditCache = null
                        // Rebuilds at once with cached controller data. When a live controller is
                        // set up, the sync clears the cache again and rebuilds a second time with
                        // the fresh data.
                        if (!Demo.on && Sites.active.ctl.kind.isNotEmpty())
                            Controller.sync { auditCache = null; rebuild() }
                        rebuild() },
                    Ui.button(this, "Copy all","Copy the whole audit with fix steps (for a ticket or email).") { Ui.copy(this, Audit.text(items, kind), "the audit") },
                    Ui.button(this, "Fix guides","Step-by-step guides for UniFi and Meraki: channels, widths, fast roaming, minimum data rates, guest isolation and more.") { guidesDialog() },
                    Ui.button(this, "Controller","Connect the UniFi or Meraki controller so the audit checks its settings too (read-only).") { controllerDialog() },
                )
            )
        )
        add(
            Ui.text(
                this,
                "${fail} to fix · ${warn} should fix · ${items.count { it.sev == 1 }} pass" +
                    (if (Controller.current().ok) " · ${if (kind == "meraki") "Meraki" else "UniFi"} read ${Fmt.ago(Controller.current().synced)}"
                    else " · connect the controller for the full audit"),
                13f, Ui.muted
            )
        )
        val labels = mapOf("air" to "Over the air (what the phone hears)", "ctrl" to "Controller settings")
        for ((grp, gi) in items.groupBy { it.group }) {
            val title = labels[grp] ?: grp.replaceFirstChar { it.uppercase() }
            val sub = if (grp == "air")
                "Checked from what this phone hears: channels, widths, roaming and security of this site's networks."
            else
                "Checked from the controller's own settings (read-only; AP Scout never changes anything)."
            val g = Group(title, sub)
            // Seeded with 0 (no data), so the group takes the worst severity among its items.
            // groupBy never yields an empty list here.
            g.status = gi.map { it.sev }.fold(0) { worst, sev -> St.worst(worst, sev) }
            // "How to fix" is shown only on issue rows (warn/fail), not on passing checks.
            for (it in gi.sortedBy { it.sev }) {
                val g0 = Guides.forAudit(it.id)
                if (g0 != null && it.sev != 1)
                    g.addAction(it.title, "${Audit.sevName(it.sev)}${if (it.detail.isBlank()) "" else " · ${it.detail}"}",
                        "Why: ${it.why}", "How to fix", it.sev) { guideDialog(g0) }
                else
                    g.add(it.title, "${Audit.sevName(it.sev)}${if (it.detail.isBlank()) "" else " · ${it.detail}"}",
                        "Why: ${it.why}", it.sev)
            }
            add(Ui.group(this, g))
        }
    }

    // ---- Fix guides (menu + per-finding) ----
    private fun guidesDialog() {
        val pad = Ui.dp(this, 16)
        // Inside apply, this is the layout, so the activity is named explicitly for the dp
        // conversion.
        val v = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(pad, Ui.dp(this@MainActivity, 8), pad, 0) }
        val groups = Guides.all.groupBy { it.cat }
        for ((cat, items) in groups) {
            v.addView(Ui.text(this, cat, 13f, Ui.muted, true).apply { setPadding(0, Ui.dp(context, 10), 0, Ui.dp(context, 2)) })
            for (gd in items) v.addView(Ui.text(this, gd.title, 15f, Ui.accent).apply {
                setPadding(0, Ui.dp(context, 7), 0, Ui.dp(context, 7)); background = Ui.ripple(null)
                isClickable = true; tooltipText = Html.strip(gd.why)
                setOnClickListener { guideDialog(gd) }
            })
        }
        if (Guides.all.isEmpty())
            v.addView(Ui.text(this, "The guides couldn't be loaded.", 14f, Ui.bad))
        AlertDialog.Builder(this).setTitle("Wi-Fi fix guides")
            .setView(ScrollView(this).apply { addView(v) })
            .setPositiveButton("Close", null).show()
    }

    private fun guideDialog(gd: Guide) {
        // Default to the connected controller's vendor.
        var brand = Controller.current().kind.ifEmpty { "unifi" }
        val msg = Ui.text(this, buildGuideText(gd, brand), 14f, Ui.fore).apply { setPadding(Ui.dp(context, 20), Ui.dp(context, 8), Ui.dp(context, 20), 0) }
        msg.setTextIsSelectable(true)
        val dlg = AlertDialog.Builder(this).setTitle(gd.title)
            .setView(ScrollView(this).apply { addView(msg) })
            .setPositiveButton("Close", null)
            .setNeutralButton(if (brand == "meraki") "Show UniFi" else "Show Meraki", null)
            .setNegativeButton("Copy", null)
            .create()
        // Button listeners are attached after the dialog is shown because getButton returns null
        // before that. Replacing the click listener here also stops the Show and Copy buttons from
        // closing the dialog.
        dlg.setOnShowListener {
            dlg.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener {
                // brand is captured and toggled in place. The button label always names the vendor
                // not currently shown.
                brand = if (brand == "meraki") "unifi" else "meraki"
                msg.text = buildGuideText(gd, brand)
                (it as TextView).text = if (brand == "meraki") "Show UniFi" else "Show Meraki"
            }
            // String interpolation flattens the styled text, so the copy carries the wording
            // without bold or italics.
            dlg.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener { Ui.copy(this@MainActivity, "${gd.title}\n\n${msg.text}", "the guide") }
        }
        dlg.show()
    }

    /**
     * Guide strings go into the HTML unescaped, so any markup in them is rendered.
     */
    private fun buildGuideText(gd: Guide, brand: String): CharSequence {
        val steps = if (brand == "meraki") gd.meraki else gd.unifi
        val sb = StringBuilder()
        sb.append("<b>Why:</b> ").append(gd.why).append("<br><br>")
        sb.append("<b>").append(if (brand == "meraki") "Meraki dashboard" else "UniFi Network").append(":</b><br>")
        steps.forEachIndexed { i, s -> sb.append("${i + 1}. $s<br>") }
        val note = if (brand == "meraki") Guides.noteMeraki else Guides.noteUnifi
        if (note.isNotBlank()) sb.append("<br><i>").append(note).append("</i><br>")
        if (gd.verify.isNotEmpty()) {
            sb.append("<br><b>Check it worked:</b><br>")
            gd.verify.forEach { sb.append("• ").append(it).append("<br>") }
        }
        if (gd.test.isNotBlank())
            sb.append("<br><b>Test with AP Scout:</b> ").append(gd.test)
        return Html.spanned(sb.toString())
    }

    // ---- Ping graph ----
    private fun pagePing() {
        val g = pingGraph ?: PingGraph(this).also { pingGraph = it }
        // The cached graph may still be attached to the card from the last rebuild. It must be
        // detached before addView, or Android rejects a view that already has a parent.
        detach(g); g.invalidate()
        add(Ui.card(this, "Ping", "Teal: the gateway (your router - tests the Wi-Fi and the local network). " +
            "Blue: ${Prefs.internetHost} (Settings) - tests the internet. Red ticks: no reply. " +
            "Every ${Prefs.pingMs} ms (Settings > Ping every).").apply {
            // -1 is MATCH_PARENT, so the graph fills the card's width at a fixed 160 dp height.
            addView(g, LinearLayout.LayoutParams(-1, Ui.dp(context, 160)))
        })
        val gw = Monitor.conn.gateway.ifEmpty { "-" }
        for ((key, name, host) in listOf(Triple("gw", "Gateway", gw), Triple("inet", "Internet", Prefs.internetHost))) {
            // The stats window is 60,000 ms, matching the "last minute" labels below.
            val st = Monitor.stats(key, 60_000L)
            val m = Monitor.mos(st)
            add(Ui.group(this, Group("$name ($host)",
                if (key == "gw") "Ping to the router across the Wi-Fi. Should be under 10 ms with no loss; anything worse is the Wi-Fi or the local network."
                else "Ping to the internet. If the gateway is fine but this isn't, the problem is the internet connection or the firewall, not the Wi-Fi.").apply {
                    // 0 = no data, 1 = ok, 2 = warn, 3 = fail
                    status = when {
                        st.n == 0 -> 0
                        // A negative average means no reply at all. Example: 10% loss fails, 5%
                        // loss only warns.
                        st.avg < 0 || st.loss >= 10 -> 3
                        // The gateway is held to a tighter delay than the internet host: warn
                        // above 30 ms versus 120 ms.
                        st.loss >= 2 || st.avg > (if (key == "gw") 30.0 else 120.0) -> 2
                        else -> 1
                    }
                    add("Average (last minute)", Fmt.ms(st.avg), "How long a reply takes.")
                    add("Packet loss", if (st.n == 0) "-" else Fmt.pct(st.loss),
                        "Replies that never came back. Calls stutter above 1-2%.",
                        if (st.loss >= 2) 2 else 0)
                    add("Jitter", Fmt.ms(st.jitter), "How much the delay varies. Voice needs under 30 ms.",
                        if (st.jitter > 30) 2 else 0)
                    // MOS is blank when there are no samples or no replies, so a meaningless score
                    // is never shown.
                    add("Call quality (MOS)", if (st.n == 0 || st.avg < 0) "-" else
                            "%.1f of 4.4 · %s".format(Locale.US, m, when { m >= 4.0 -> "excellent"; m >= 3.6 -> "good"; m >= 3.1 -> "fair"; else -> "poor" }),
                        "Mean Opinion Score estimated from delay, jitter and loss (E-model). 4.0+ is a clear phone call; under 3.6 people notice.",
                        if (st.n > 0 && m < 3.6) 2 else 0)
                    add("Samples", "${st.n}", "Pings in the last minute.")
                }))
        }
        add(Ui.group(this, Group("DNS (${Prefs.dnsName})",
            "AP Scout looks up ${Prefs.dnsName} (Settings) every 10 seconds. If DNS fails, websites don't load even though ping works.").apply {
            // Status is 0 while the first lookup is pending. A working lookup slower than 300 ms
            // is a warning.
            add("Result", when (Monitor.dnsOk) { null -> "checking..."; true -> "works · ${Fmt.ms(Monitor.dnsMs)}"; false -> "FAILING" },
                "Checked ${if (Monitor.dnsAt > 0) Fmt.ago(Monitor.dnsAt) else "-"}.",
                when (Monitor.dnsOk) { false -> 3; true -> if (Monitor.dnsMs > 300) 2 else 1; null -> 0 })
        }))
    }

}

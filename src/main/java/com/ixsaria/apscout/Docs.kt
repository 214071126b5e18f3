/*
 * Builds the site-documentation and Wi-Fi health-report documents, either as HTML strings or as
 * plain text, and passes them to printing or sharing. aps() and ssids() reduce a usable controller
 * snapshot, or otherwise the recent over-the-air scan, to the shared row models. docSections,
 * siteDocHtml, siteDocText and reportHtml combine those rows with diagnostics, audit, survey and
 * drop data. mapImage renders survey floors off-screen into data URIs for the report, briefly
 * changing the shared survey layer preference and the selected floor. print holds a WebView in
 * keep until its page finishes loading, then starts the print job.
 */
package com.ixsaria.apscout

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Build
import android.print.PrintAttributes
import android.print.PrintManager
import android.util.Base64
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import java.io.ByteArrayOutputStream
import java.util.Locale

// Documentation & reports. Builds the printable and shareable documents (Wi-Fi health report,
// site documentation) either as HTML (rendered by a WebView and handed to the print framework)
// or as plain text for sharing.
//
// The data comes from the controller snapshot, the last scan, the diagnostics and the
// connection info.
object Docs {

    // ---- Row models (lowest common denominator across Meraki / UniFi / scan-only) ----
    class ApRow(val name: String, val model: String, val ip: String, val mac: String, val serial: String,
                val fw: String, val uplink: String, val floor: String, val radios: String, val online: Boolean)
    /**
     * Nullable fields mean "unknown". A null iso, ft or minRate prints as an empty cell, which is
     * different from false or 0.
     */
    class SsidRow(val name: String, val on: Boolean, val sec: String, val bands: String, val vlan: String,
                  val guest: Boolean, val iso: Boolean?, val ft: Boolean?, val pmf: String, val minRate: Int?)

    /**
     * Uses the controller AP list only when the snapshot is ok and non-empty. Otherwise it takes
     * scan results from the last 300,000 ms, keeps site SSIDs, and groups them by radioKey. Each
     * scan row gets a label and vendor derived from the first BSSID, leaves IP, serial, firmware,
     * uplink and floor blank, and is always marked online.
     */
    fun aps(): List<ApRow> {
        val snap = Controller.current()
        if (snap.ok && snap.aps.isNotEmpty()) {
            return snap.aps.map { a ->
                ApRow(a.name, a.model, a.ip, a.mac.uppercase(Locale.US), a.serial, a.version,
                    uplink = when {
                        // Mesh takes precedence over any wired uplink: a mesh AP with uplinkName
                        // "Lobby" gives "Wireless (mesh) via Lobby".
                        a.mesh -> "Wireless (mesh)" + if (a.uplinkName.isNotEmpty()) " via ${a.uplinkName}" else ""
                        // Example: uplinkName "SW1", port 7 and speed 2500 give "SW1, port 7 · 2
                        // Gbps", because integer division truncates 2500/1000 to 2. A speed of 100
                        // gives "100 Mbps", and a speed of 0 or a port of 0 drops that part.
                        a.uplinkName.isNotEmpty() -> a.uplinkName +
                            (if (a.uplinkPort > 0) ", port ${a.uplinkPort}" else "") +
                            (if (a.uplinkSpeed > 0) " · " + (if (a.uplinkSpeed >= 1000) "${a.uplinkSpeed / 1000} Gbps" else "${a.uplinkSpeed} Mbps") else "")
                        else -> ""
                    },
                    floor = a.floor,
                    radios = a.radios.joinToString("; ") { "${it.band} GHz ch ${it.channel}" +
                        (if (it.width > 0) "/${it.width}" else "") + (if (it.txPower > 0) " · ${it.txPower} dBm" else "") },
                    online = a.online)
            }
        }
        // Scan-only: one row per detected site radio.
        return Scanner.current(300_000).filter { Sites.isSiteSsid(it) }.groupBy { it.radioKey }.values.map { rs ->
            ApRow(Diag.label(rs[0].bssid), Oui.short(rs[0].vendor), "", rs[0].bssid.uppercase(Locale.US),
                "", "", "", "", rs.map { "${it.band} GHz ch ${it.channel}/${it.width}" }.distinct().joinToString("; "), true)
        }
    }

    /**
     * Uses the same controller-first fallback as aps(). Hidden SSIDs get a " (hidden)" suffix, and
     * a VLAN of 0 or less becomes a blank cell.
     */
    fun ssids(): List<SsidRow> {
        val snap = Controller.current()
        if (snap.ok && snap.wlans.isNotEmpty()) {
            return snap.wlans.map { w ->
                SsidRow(w.name + if (w.hidden) " (hidden)" else "", w.enabled, w.security, w.bands,
                    if (w.vlan > 0) w.vlan.toString() else "", w.guest, w.isolation, w.ft, w.pmf, w.minRate)
            }
        }
        // Scan-only: group recently seen site networks by SSID.
        val conn = Monitor.conn
        // In the scan fallback, all BSSIDs of one SSID merge into a single row. Security values
        // are de-duplicated and joined. Isolation and minimum rate stay null because a scan cannot
        // see them. Fast roaming is true if any BSSID advertises it. For PMF, any value 2 gives
        // "required", else any value 1 gives "optional", else "off".
        return Scanner.current(300_000).filter { Sites.isSiteSsid(it) }.groupBy { it.ssid }.map { (ssid, rs) ->
            val sec = rs.map { it.security }.distinct().joinToString(", ")
            // Bands are per radio — a site SSID commonly runs 2.4+5 GHz, so all distinct bands are joined.
            val bands = rs.map { "${it.band} GHz" }.distinct().sorted().joinToString(" + ")
            // A VLAN is shown only for the SSID the phone is connected to, and only when the
            // snapshot carries meVlan; every other scanned SSID gets a blank VLAN.
            val vlan = if (ssid == conn.ssid && snap.meVlan != null) snap.meVlan.toString() else ""
            // The guest flag here comes only from the name: "Cafe-GUEST" matches because the regex
            // ignores case, while "Staff" does not.
            SsidRow(ssid, true, sec, bands, vlan, ssid.contains(Regex("guest|visitor|customer|lounge", RegexOption.IGNORE_CASE)),
                null, rs.any { it.ft }, if (rs.any { it.pmf == 2 }) "required" else if (rs.any { it.pmf == 1 }) "optional" else "off", null)
        }
    }

    // ---- HTML document builders ----
    // Stylesheet shared by the printed and exported HTML documents; @page sets the print margins.
    private const val CSS = """
        @page{size:Letter;margin:12mm}
        body{font:10pt/1.45 -apple-system,Roboto,"Segoe UI",Arial,sans-serif;color:#0f172a;margin:0}
        h1{font-size:20pt;margin:0}h2{font-size:12.5pt;margin:18px 0 6px;padding-bottom:3px;border-bottom:2px solid #0e9fb8;page-break-after:avoid}
        .muted{color:#64748b}.mono{font-family:monospace;font-size:8.5pt}
        table{width:100%;border-collapse:collapse;font-size:8.8pt}th{text-align:left;background:#f1f5f9;padding:5px 6px;font-size:8pt;text-transform:uppercase;letter-spacing:.4px;color:#475569}
        td{padding:4px 6px;border-bottom:1px solid #e2e8f0;vertical-align:top}tr{page-break-inside:avoid}
        .kv{display:grid;grid-template-columns:130px 1fr;gap:3px 10px}
        .f{border-left:4px solid #94a3b8;padding:6px 10px;margin:6px 0;background:#f8fafc;page-break-inside:avoid}
        .f .s{font-size:8pt;font-weight:700;letter-spacing:.5px}.f .t{font-weight:700}
        img.plan{width:100%;border:1px solid #e2e8f0;border-radius:6px}
        .foot{margin-top:22px;font-size:8pt;color:#94a3b8;border-top:1px solid #e2e8f0;padding-top:6px}
        .sw{display:inline-block;width:10px;height:10px;border-radius:2px;margin-right:5px;vertical-align:-1px}
    """

    // HTML-escapes text before it is embedded in a document.
    private fun esc(s: String): String = Html.esc(s)

    /**
     * Maps St severities to colors, and sevName below maps them to labels. Any value other than
     * BAD, WARN or INFO falls through to the last color and to "OK".
     */
    private fun sevCol(s: Int) = when (s) { St.BAD -> "#dc2626"; St.WARN -> "#d97706"; St.INFO -> "#2563eb"; else -> "#16a34a" }
    private fun sevName(s: Int) = when (s) { St.BAD -> "PROBLEM"; St.WARN -> "CHECK"; St.INFO -> "INFO"; else -> "OK" }

    /** Site documentation sections, shared by the site document and the health report. */
    private fun docSections(withNotes: Boolean): String {
        // Reads the current snapshot, connection and active site once. aps() and ssids() are also
        // computed once, so the counts in the summary match the tables below.
        val snap = Controller.current(); val conn = Monitor.conn; val s = Sites.active
        val sb = StringBuilder()
        val aps = aps(); val ssids = ssids()

        sb.append("<h2>Site summary</h2>")
        sb.append("<div class='kv'><span class='muted'>Site</span><span><b>${esc(s.name)}</b></span>")
        sb.append("<span class='muted'>Managed by</span><span>")
        // Picks one of two controller labels from the snap.kind string, so any kind other than the
        // literal checked gets the second label. Without an ok snapshot, the line says the data
        // comes from the scan.
        sb.append(if (snap.ok) "${if (snap.kind == "meraki") "Cisco Meraki dashboard" else "UniFi Network"}" +
            (if (snap.siteLabel.isNotEmpty()) " · ${esc(snap.siteLabel)}" else "") + " · read ${esc(Fmt.dateTime(snap.synced))}"
            else "No controller connected (details below are from AP Scout's over-the-air scan)")
        // In scan-only mode this counts radioKey groups from aps(), not controller-listed devices.
        sb.append("</span><span class='muted'>Counts</span><span>${aps.size} access point(s)")
        if (snap.infra.isNotEmpty()) {
            val sw = snap.infra.count { it.kind == "switch" }; val gw = snap.infra.count { it.kind == "gateway" }
            sb.append(" · $sw switch(es) · $gw gateway(s)")
        }
        // Only enabled SSIDs are counted. Scan-derived rows are always enabled.
        sb.append(" · ${ssids.count { it.on }} Wi-Fi network(s)</span>")
        // The "Tested from" row appears only while connected, and lists the device model, SSID,
        // IP/prefix, gateway and DNS servers.
        if (conn.connected) {
            sb.append("<span class='muted'>Tested from</span><span>${esc(Build.MODEL)} on ${esc(conn.ssid)}: ")
                .append("${esc(conn.ip)}/${conn.prefix} · gateway ${esc(conn.gateway)} · DNS ${esc(conn.dns.joinToString())}</span>")
        }
        // Closes the kv grid opened for the summary; every row above must be a label span followed
        // by a value span to keep the two-column layout aligned.
        sb.append("</div>")

        // Networks — the IP plan (from the controller, else the current connection).
        val nets = if (snap.ok && snap.networks.isNotEmpty()) snap.networks
            else if (conn.connected) listOf(CNet("Network on ${conn.ssid}", snap.meVlan ?: 0, "${conn.gateway}/${conn.prefix}", "",
                if (conn.dhcpServer.isNotEmpty()) "DHCP server ${conn.dhcpServer}" else "", conn.domain)) else emptyList()
        if (nets.isNotEmpty()) {
            sb.append("<h2>Networks &amp; IP plan</h2><table><tr><th>Network</th><th>VLAN</th><th>Gateway / subnet</th><th>DHCP</th><th>Purpose</th></tr>")
            // A VLAN of 0 or less prints as "untagged". A non-empty domain is appended to the
            // purpose after a separator.
            nets.forEach { sb.append("<tr><td>${esc(it.name)}</td><td>${if (it.vlan > 0) "${it.vlan}" else "untagged"}</td><td class='mono'>${esc(it.subnet)}</td><td class='mono'>${esc(it.dhcp)}</td><td>${esc(it.purpose)}${if (it.domain.isNotEmpty()) " · ${esc(it.domain)}" else ""}</td></tr>") }
            sb.append("</table>")
        }
        if (ssids.isNotEmpty()) {
            sb.append("<h2>Wi-Fi networks (SSIDs)</h2><table><tr><th>SSID</th><th>On</th><th>Security</th><th>Bands</th><th>VLAN</th><th>Guest / isolated</th><th>Fast roaming</th><th>PMF</th><th>Min rate</th></tr>")
            // For guest SSIDs, iso true adds "isolated", false adds a highlighted "not isolated",
            // and null adds nothing; non-guest SSIDs print "Business". minRate is divided by 1000
            // with integer division: 12000 gives "12 Mbps", 5500 gives "5 Mbps", 0 gives "not
            // set", and null leaves the cell blank.
            ssids.forEach { s -> sb.append("<tr><td><b>${esc(s.name)}</b></td><td>${Fmt.yn(s.on)}</td><td>${esc(s.sec)}</td><td>${esc(s.bands)}</td><td>${esc(s.vlan)}</td><td>${if (s.guest) "Guest" + (when (s.iso) { true -> " · isolated"; false -> " · <b style='color:#dc2626'>not isolated</b>"; else -> "" }) else "Business"}</td><td>${s.ft?.let { Fmt.yn(it) } ?: ""}</td><td>${esc(s.pmf)}</td><td>${s.minRate?.let { if (it == 0) "not set" else "${it / 1000} Mbps" } ?: ""}</td></tr>") }
            sb.append("</table><div class='muted' style='font-size:8.5pt;margin-top:4px'>Passwords are not included. Keep them in your password manager.</div>")
        }
        if (aps.isNotEmpty()) {
            sb.append("<h2>Access points</h2><table><tr><th>Name</th><th>Model</th><th>IP</th><th>MAC</th><th>Serial</th><th>Firmware</th><th>Uplink (switch / port)</th><th>Floor</th><th>Radios</th><th>Status</th></tr>")
            // Every text field goes through esc before insertion. An offline AP is highlighted
            // with inline bold and color.
            aps.forEach { a -> sb.append("<tr><td><b>${esc(a.name)}</b></td><td>${esc(a.model)}</td><td class='mono'>${esc(a.ip)}</td><td class='mono'>${esc(a.mac)}</td><td class='mono'>${esc(a.serial)}</td><td>${esc(a.fw)}</td><td>${esc(a.uplink)}</td><td>${esc(a.floor)}</td><td style='font-size:8pt'>${esc(a.radios)}</td><td>${if (a.online) "Online" else "<b style='color:#dc2626'>Offline</b>"}</td></tr>") }
            sb.append("</table>")
        }
        // This table requires an ok snapshot as well as devices. Any kind other than "gateway" is
        // labelled Switch, and a port count of 0 or less leaves the cell blank.
        if (snap.ok && snap.infra.isNotEmpty()) {
            sb.append("<h2>Gateways &amp; switches</h2><table><tr><th>Type</th><th>Name</th><th>Model</th><th>IP</th><th>MAC</th><th>Serial</th><th>Firmware</th><th>Ports</th><th>Status</th></tr>")
            snap.infra.forEach { d -> sb.append("<tr><td>${if (d.kind == "gateway") "Gateway" else "Switch"}</td><td><b>${esc(d.name)}</b></td><td>${esc(d.model)}</td><td class='mono'>${esc(d.ip)}</td><td class='mono'>${esc(d.mac.uppercase(Locale.US))}</td><td class='mono'>${esc(d.serial)}</td><td>${esc(d.version)}</td><td>${if (d.ports > 0) "${d.ports}" else ""}</td><td>${if (d.online) "Online" else "<b style='color:#dc2626'>Offline</b>"}</td></tr>") }
            sb.append("</table>")
        }
        // Notes appear only when requested and non-blank. pre-wrap keeps the line breaks of the
        // escaped text.
        if (withNotes && s.notes.isNotBlank()) sb.append("<h2>Notes</h2><div style='white-space:pre-wrap'>${esc(s.notes)}</div>")
        return sb.toString()
    }

    /** Standalone exportable site-documentation HTML (all sections, no survey plans). */
    fun siteDocHtml(withNotes: Boolean): String =
        "<!DOCTYPE html><html><head><meta charset='utf-8'><title>Site documentation - ${esc(Sites.active.name)}</title>" +
        "<style>$CSS @page{size:Letter landscape}</style></head><body>" +
        "<h1>Site documentation</h1><div style='font-size:13pt;font-weight:600'>${esc(Sites.active.name)}</div>" +
        "<div class='muted'>${Fmt.date(System.currentTimeMillis())}${if (Prefs.preparedBy.isNotBlank()) " · Prepared by " + esc(Prefs.preparedBy) else ""}</div>" +
        docSections(withNotes) +
        "<div class='foot'>Generated by AP Scout for Android ${esc(Updater.currentVersion(App.ctx))} · vendor.example/ap-scout · Verify before relying on it for changes.</div></body></html>"

    /** Plain-text as-built documentation for clipboard/share. */
    fun siteDocText(withNotes: Boolean): String {
        // Mirrors docSections as pipe-separated text, without HTML escaping and without the
        // connection row. Networks come only from the snapshot, with no fallback to the current
        // connection.
        val snap = Controller.current(); val s = Sites.active
        val sb = StringBuilder()
        sb.appendLine("SITE DOCUMENTATION: ${s.name} (${Fmt.dateTime(System.currentTimeMillis())})")
        // Uses the same kind check as the HTML summary, but labels only the controller type, with
        // no site label or sync time.
        sb.appendLine("Managed by: ${if (snap.ok) (if (snap.kind == "meraki") "Cisco Meraki" else "UniFi Network") else "no controller (over-the-air scan)"}")
        if (snap.networks.isNotEmpty()) {
            sb.appendLine("\nNETWORKS & IP PLAN\nNetwork | VLAN | Gateway/subnet | DHCP | Purpose")
            // A VLAN of 0 or less prints as "untagged", matching the HTML table.
            snap.networks.forEach { n -> sb.appendLine("${n.name} | ${if (n.vlan > 0) n.vlan else "untagged"} | ${n.subnet} | ${n.dhcp} | ${n.purpose}") }
        }
        val ssids = ssids()
        if (ssids.isNotEmpty()) {
            sb.appendLine("\nWI-FI NETWORKS\nSSID | On | Security | Bands | VLAN | Guest | Isolated | Fast roaming | PMF")
            // The Isolated column is filled only for guest SSIDs whose isolation is known;
            // otherwise it stays empty. Unknown fast roaming also prints empty.
            ssids.forEach { w -> sb.appendLine("${w.name} | ${Fmt.yn(w.on)} | ${w.sec} | ${w.bands} | ${w.vlan} | ${Fmt.yn(w.guest)} | ${if (w.guest && w.iso != null) Fmt.yn(w.iso) else ""} | ${w.ft?.let { Fmt.yn(it) } ?: ""} | ${w.pmf}") }
        }
        val aps = aps()
        if (aps.isNotEmpty()) {
            sb.appendLine("\nACCESS POINTS\nName | Model | IP | MAC | Serial | Firmware | Uplink | Floor | Radios | Status")
            aps.forEach { a -> sb.appendLine("${a.name} | ${a.model} | ${a.ip} | ${a.mac} | ${a.serial} | ${a.fw} | ${a.uplink} | ${a.floor} | ${a.radios} | ${if (a.online) "online" else "OFFLINE"}") }
        }
        // Unlike the HTML version, this checks only that infra is non-empty and prints the raw
        // kind string.
        if (snap.infra.isNotEmpty()) {
            sb.appendLine("\nGATEWAYS & SWITCHES")
            snap.infra.forEach { d -> sb.appendLine("${d.kind} | ${d.name} | ${d.model} | ${d.ip} | ${d.mac.uppercase(Locale.US)} | ${d.serial} | ${d.version} | ${if (d.online) "online" else "OFFLINE"}") }
        }
        // appendLine already ends the preceding section, so the leading newline produces one blank
        // line before NOTES.
        if (withNotes && s.notes.isNotBlank()) sb.appendLine("\nNOTES\n${s.notes}")
        return sb.toString()
    }

    /** Which sections go into the Wi-Fi health report. Embedding site plans renders each floor
     *  to a bitmap, so the user may turn that off. */
    class ReportOpts(
        var survey: Boolean = true,   // include the site-survey grading + floor maps
        var maps: Boolean = true,     // embed the floor plan images
        var audit: Boolean = true,    // best-practice checks
        var doc: Boolean = false,     // embed the as-built documentation sections
        var drops: Boolean = true,    // disconnect history
        var learn: Boolean = true,    // the plain-language "why it matters" notes
        var notes: Boolean = false)   // site notes (off by default)

    /**
     * Emits sections in a fixed order, each gated by its ReportOpts flag: header, verdict and
     * checklist, findings, survey grading, coverage maps, audit, as-built sections, drops, notes,
     * then footer. The footer version comes from the passed Context.
     */
    fun reportHtml(c: Context, o: ReportOpts): String {
        val site = Sites.active
        /**
         * Findings are computed once and passed to verdict, so the summary line matches the
         * findings listed below it.
         */
        val findings = Diag.findings(); val (vs, vsev) = Diag.verdict(findings)
        val sb = StringBuilder()
        sb.append("<!DOCTYPE html><html><head><meta charset='utf-8'><title>Wi-Fi report - ${esc(site.name)}</title>")
            .append("<style>$CSS</style></head><body>")
        // Header
        sb.append("<h1>Wi-Fi health report</h1><div style='font-size:13pt;font-weight:600'>${esc(site.name)}</div>")
        /**
         * The "Prepared by" part is added only when the preference is not blank.
         */
        sb.append("<div class='muted'>${Fmt.dateTime(System.currentTimeMillis())}${if (Prefs.preparedBy.isNotBlank()) " · Prepared by ${esc(Prefs.preparedBy)}" else ""}</div>")
        // Verdict + checklist
        sb.append("<h2>Summary</h2><div style='font-size:13pt;font-weight:700;color:${sevCol(vsev)}'>${esc(vs)}</div>")
        /**
         * The checklist is one table row with one centered cell per step.
         */
        sb.append("<table style='margin-top:6px'><tr>")
        /**
         * A step whose status is St.NONE is colored as St.INFO, so it does not fall through to
         * sevCol's default color.
         */
        Diag.checklist().forEach { step ->
            val col = sevCol(if (step.status == St.NONE) St.INFO else step.status)
            sb.append("<td style='text-align:center'><div style='font-weight:700;color:$col'>${esc(step.name)}</div><div class='muted'>${esc(step.detail)}</div></td>")
        }
        sb.append("</tr></table>")
        // Findings
        if (findings.isNotEmpty()) {
            sb.append("<h2>Findings &amp; recommendations</h2>")
            findings.forEach { f ->
                sb.append("<div class='f' style='border-left-color:${sevCol(f.sev)}'>")
                sb.append("<div class='s' style='color:${sevCol(f.sev)}'>${sevName(f.sev)}</div>")
                // Escaping runs before the newline replacement, so the inserted <br> tags are not
                // escaped.
                sb.append("<div class='t'>${esc(f.title)}</div><div>${esc(f.detail).replace("\n", "<br>")}</div>")
                // What to do: steps that point at in-app navigation ("Find", "tab") are left out of the printed report.
                val steps = f.tryThis.filter { !it.contains("Find") && !Regex("\\btab\\b").containsMatchIn(it) }
                // The Find check is a case-sensitive substring match, while tab must be a whole
                // word. "Open the Survey tab" is dropped, but "check the table" stays.
                if (f.tryThis.isNotEmpty()) sb.append("<div style='margin-top:4px'><b>What to do:</b><ol style='margin:2px 0 0;padding-left:18px'>").append(steps.joinToString("") { "<li>${esc(it)}</li>" }).append("</ol></div>")
                // Included only when learning notes are enabled and the finding has text.
                if (o.learn && f.learn.isNotEmpty()) sb.append("<div class='muted' style='margin-top:4px'><b>Why it matters:</b> ${esc(f.learn)}</div>")
                sb.append("</div>")
            }
        }
        // Site survey: graded against the chosen goal, plus the pass/fail maps.
        val allFloors = Survey.allFloors(); val live = allFloors.flatMap { it.second }
        /**
         * allFloors pairs each floor with its measured points, and live flattens them. The whole
         * survey section is skipped when no floor has any points.
         */
        if (o.survey && live.isNotEmpty()) {
            // Grades all floors' points together against the currently chosen goal.
            val g = Goals.current(); val st = Goals.stats(live)
            sb.append("<h2>Site survey</h2>")
            // When the goal has no secondary threshold (sec is null), the hand-off clause is left
            // out of the sentence.
            sb.append("<div class='kv'><span class='muted'>Graded for</span><span><b>${esc(g.name)}</b>: strongest access point ${g.pri} dBm or better" +
                (if (g.sec != null) ", a second access point at ${g.sec} dBm or better so devices can hand off without dropping" else "") +
                ", gateway ping under ${g.ping} ms, packet loss under ${g.loss}%.</span>")
            // Three color bands by pass rate: 95 or more, 80 to 94, and below 80. For example, 87
            // takes the middle color.
            sb.append("<span class='muted'>Result</span><span><b style='font-size:13pt;color:${if (st.pct >= 95) "#16a34a" else if (st.pct >= 80) "#d97706" else "#dc2626"}'>${st.pct}%</b> of ${st.n} measured points pass.</span></div>")
            sb.append("<table style='margin-top:8px'><tr><th>Result</th><th>Points</th><th>What it means</th></tr>")
            // Rows follow this fixed order. Grades with zero points are skipped, except "pass",
            // which always appears even at 0.
            listOf("pass", "weak", "noroam", "slow").forEach { grade ->
                val cnt = st.counts[grade] ?: 0; if (cnt == 0 && grade != "pass") return@forEach
                // Goals.colors must contain a key for every grade listed above, or the !! throws
                // and the report is not built.
                val hx = hex(Goals.colors[grade]!!)
                sb.append("<tr><td><span class='sw' style='background:$hx'></span>${Goals.names[grade]}</td><td>$cnt</td><td>${esc(Goals.why[grade] ?: "")}</td></tr>")
            }
            sb.append("</table>")
            // Embed a pass/fail floor-plan image per floor.
            if (o.maps) allFloors.forEach { (f, _) ->
                mapImage(c, f, "pass")?.let { uri -> sb.append("<div style='page-break-inside:avoid;margin-top:10px'><b>${esc(f.name)}: pass / fail</b><img class='plan' src='$uri'></div>") }
            }
        }
        // Coverage maps (strongest signal) per floor, rendered off-screen.
        if (o.maps && live.isNotEmpty()) {
            // Renders each floor with the "best" layer. A floor whose render returns null is
            // silently left out.
            sb.append("<h2>Coverage (strongest signal)</h2>")
            allFloors.forEach { (f, _) ->
                mapImage(c, f, "best")?.let { uri -> sb.append("<div style='page-break-inside:avoid;margin-top:8px'><b>${esc(f.name)}</b><img class='plan' src='$uri'></div>") }
            }
            sb.append("<div class='muted' style='font-size:8.5pt'>Green = strong signal, yellow = adequate for calls, orange/red = weak. ≈ marks estimated access point locations.</div>")
        }
        // Best-practice audit (severity 1 = pass)
        if (o.audit) {
            // The audit runs at report time, so it reflects the current state rather than a cached
            // result.
            val items = Audit.run()
            sb.append("<h2>Best-practice review</h2>")
            // Passing items and the two ids noair and noctrl are excluded from the issue list.
            val issues = items.filter { it.sev != St.GOOD && it.id != "noair" && it.id != "noctrl" }
            // When nothing remains after filtering, one "everything follows best practice" block
            // is shown instead.
            if (issues.isEmpty()) sb.append("<div class='f' style='border-left-color:#16a34a'><div class='t'>Everything checked follows best practice.</div></div>")
            issues.forEach { a -> sb.append("<div class='f' style='border-left-color:${sevCol(a.sev)}'><div class='s' style='color:${sevCol(a.sev)}'>${Audit.sevName(a.sev)}</div><div class='t'>${esc(a.title)}</div><div>${esc(a.detail).replace("\n", "<br>")}</div>${if (o.learn) "<div class='muted'><b>Why it matters:</b> ${esc(a.why)}</div>" else ""}</div>") }
            // The passing checks are listed by their short label, or by title when the short label
            // is empty.
            val pass = items.count { it.sev == St.GOOD }
            sb.append("<div class='muted' style='font-size:8.5pt'>$pass checks pass: ${esc(items.filter { it.sev == St.GOOD }.joinToString(", ") { it.short.ifEmpty { it.title } })}.</div>")
        }
        // As-built documentation sections (without notes).
        if (o.doc) sb.append(docSections(withNotes = false))
        // Drops
        if (o.drops) {
            // The heading date is the earliest drop time.
            val drops = Monitor.drops()
            if (drops.isNotEmpty()) {
                val since = drops.minOf { it.t }
                sb.append("<h2>Wi-Fi drops (since ${Fmt.date(since)})</h2><table><tr><th>Access point</th><th>Drops</th><th>Average signal at the drop</th><th>Last</th></tr>")
                // Drops are grouped by BSSID, with the most frequent first. The average RSSI is
                // truncated by toInt: -71 and -74 average -72.5, which prints as -72.
                drops.groupBy { it.bssid }.entries.sortedByDescending { it.value.size }.forEach { (b, list) ->
                    val sig = list.map { it.rssi }.average().toInt(); val last = list.maxOf { it.t }
                    sb.append("<tr><td>${esc(Diag.label(b))}</td><td>${list.size}</td><td>${sig} dBm</td><td>${esc(Fmt.dateTime(last))}</td></tr>")
                }
                sb.append("</table>")
            }
        }
        // Notes
        if (o.notes && site.notes.isNotBlank()) sb.append("<h2>Notes</h2><div style='white-space:pre-wrap'>${esc(site.notes)}</div>")
        /**
         * The version shown comes from the Context passed in, not from App.ctx as in siteDocHtml.
         */
        sb.append("<div class='foot'>Measured with AP Scout for Android ${esc(Updater.currentVersion(c))} on ${esc(Build.MODEL)} · Example Vendor · vendor.example/ap-scout</div></body></html>")
        return sb.toString()
    }

    // Formats an ARGB color as a CSS hex color (alpha dropped).
    private fun hex(c: Int): String = String.format(Locale.US, "#%06X", c and 0xFFFFFF)

    /** Render a floor's coverage map (the given survey layer) to a base64 JPEG data URI so the
     *  WebView report embeds it as an image. Temporarily switches the survey layer and the
     *  selected floor, restoring both afterwards. Returns null if rendering fails. */
    fun mapImage(c: Context, f: Floor, layer: String): String? = runCatching {
        // Saves the layer and floor before changing them; the finally block restores both even if
        // rendering throws. runCatching then turns any exception into a null result.
        val savedLayer = Prefs.surveyLayer; val savedFloor = Survey.floorId
        try {
            // commit() writes synchronously, so the new layer is stored before the view is created
            // a few lines below.
            Prefs.sp.edit().putString("surveyLayer", layer).commit()
            // Switches floors only when needed; the restore step likewise reselects only if the
            // floor changed.
            if (f.id != Survey.floorId) Survey.select(f.id)
            // Fixed width of 1400 px. The height comes from measuring with UNSPECIFIED and is at
            // least 600 px.
            val w = 1400
            // The callback is a no-op because this view is never shown or touched.
            val v = SurveyView(c) { _, _ -> }
            v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
            // The view is never attached to a window, so measure and layout must be called by hand
            // before draw, or it would render at zero size.
            val h = v.measuredHeight.coerceAtLeast(600); v.layout(0, 0, w, h)
            val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            v.draw(Canvas(bmp))
            // JPEG quality 85. NO_WRAP keeps the base64 on one line, so the data URI contains no
            // line breaks.
            val out = ByteArrayOutputStream(); bmp.compress(Bitmap.CompressFormat.JPEG, 85, out)
            "data:image/jpeg;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
        } finally { Prefs.sp.edit().putString("surveyLayer", savedLayer).commit(); if (Survey.floorId != savedFloor) Survey.select(savedFloor) }
    }.getOrNull()

    /** Print an HTML document via the system print framework. */
    fun print(a: Activity, html: String, job: String) {
        // Each call creates its own WebView, built with the Activity because the print manager is
        // taken from the same Activity.
        val wv = WebView(a)
        wv.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String?) {
                // Printing waits for onPageFinished, so the adapter captures the fully loaded
                // document.
                val pm = a.getSystemService(Context.PRINT_SERVICE) as PrintManager
                // Site documentation prints in landscape; other jobs in portrait.
                val media = if (job.startsWith("Site")) PrintAttributes.MediaSize.NA_LETTER.asLandscape()
                            else PrintAttributes.MediaSize.NA_LETTER
                val attrs = PrintAttributes.Builder().setMediaSize(media).build()
                // The adapter is created from the WebView that finished loading and is handed to
                // the system print dialog.
                pm.print(job, view.createPrintDocumentAdapter(job), attrs)
                // The strong reference can be dropped once the print job has been handed off.
                keep.remove(wv)
            }
        }
        // Adding the WebView to keep before loading holds a reference to it until the page
        // finishes.
        keep.add(wv)
        // A null base URL is enough because the report embeds its images as data URIs.
        wv.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
    }
    // WebViews held until their print job has started.
    private val keep = ArrayList<WebView>()

    /** Share plain text via the system share sheet. */
    fun shareText(c: Context, subject: String, text: String) {
        // Subject and body travel as standard extras of a text/plain send intent.
        val i = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, subject).putExtra(Intent.EXTRA_TEXT, text)
        // Always shows the chooser, using the subject as its title, even when only one app could
        // handle the intent.
        c.startActivity(Intent.createChooser(i, subject))
    }
}

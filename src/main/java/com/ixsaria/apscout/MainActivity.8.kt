package com.ixsaria.apscout

import android.app.Activity
import android.app.AlertDialog
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ScrollView
import kotlin.jvm.internal.Ref
import java.util.Locale

// This file shows part of the class MainActivity: the site log page with the site notes,
// the documents and reports dialog, and the controller setup dialog. Members it uses that
// are declared in other parts of the class:
// private fun rebuild()
// private fun add(v: View, gap: Int = ...)
// private fun controllerDialogBg(activity: MainActivity, activity1: MainActivity, function: () -> List<Pair<String, String>>, function1: (List<Pair<String, String>>) -> Unit)
// private fun controllerDialogShowKind(layout: LinearLayout, ref: Ref.ObjectRef<String>, layout1: LinearLayout, layout2: LinearLayout, activity: MainActivity)
// private fun edit(v: String, hint: String): EditText
class MainActivity : Activity() {

    private var auditCache: List<AuditItem>? = null
    private var eventsSeen = -1

    // ---- PAGES ----
    private fun pageLog() {
        val events = Monitor.siteEvents().sortedByDescending { it.t }
        // Records the full event count, not the up to 300 rows shown below, so it reflects
        // everything this page has already listed.
        eventsSeen = Monitor.siteEvents().size
        val card = Ui.card(this, "Site notes",
            "Your notes for ${Sites.active.name}: closet locations, the ISP, door codes, who to call. They go into the site documentation if you choose. Saved as you type.")
        val e = edit(Sites.active.notes, "Notes for this site").apply {
            minLines = 3; gravity = android.view.Gravity.TOP
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable?) {
                    // Every keystroke writes the whole notes field and calls Sites.save(), so
                    // there is no separate save step and nothing is lost if the page is left
                    // mid-edit.
                    Sites.active.notes = text.toString()
                    Sites.save()
                }
            })
        }
        card.addView(e)
        add(card)
        val g = Group("Connects, roams and drops (${events.size})",
            "What happened to the Wi-Fi at this site while AP Scout was open, newest first. Kept for ${Prefs.keepDays} days (Settings).")
        if (events.isEmpty()) g.add("Nothing yet", "Events appear here as they happen.", "")
        // Only the newest 300 events become rows, while the group title counts all of them, so the
        // title can show more than the list.
        for (ev in events.take(300)) {
            // Any type other than roam, drop or fail, including an unknown one, is listed as
            // "Connected" with 1.
            val (title, t) = when (ev.type) {
                "roam" -> "Roamed" to 4
                "drop" -> "Dropped" to 3
                "fail" -> "Failed to connect" to 2
                else -> "Connected" to 1
            }
            val detail = when (ev.type) {
                "roam" -> "${Diag.label(ev.from)} → ${Diag.label(ev.bssid)} · ${ev.rssi} dBm"
                "drop" -> "${Diag.label(ev.bssid)} at ${ev.rssi} dBm" +
                    (if (ev.offlineMs > 0) " · offline ${Fmt.duration(ev.offlineMs)}" else "")
                else -> "${ev.ssid} · ${Diag.label(ev.bssid)} · ${ev.rssi} dBm"
            }
            // Locale.US keeps the upper-casing of the BSSID the same whatever the device language.
            g.add("${Fmt.dateTime(ev.t)}\n$title", detail + (if (ev.note.isNotEmpty()) "\n"+ev.note else ""),
                "${ev.ssid}\n${ev.bssid.uppercase(Locale.US)}", t)
        }
        add(Ui.group(this, g))
    }

    // ---- DOCUMENTS & REPORTS ----
    private fun docDialog() {
        // The checkboxes below start from these options and write back into the same object. The
        // report button reads it at click time, so it always uses the current ticks.
        val r = Docs.ReportOpts()
        val view = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(Ui.dp(this@MainActivity, 20), Ui.dp(this@MainActivity, 8), Ui.dp(this@MainActivity, 20), 0)
        }
        view.addView(Ui.text(this, "Client report", 16f, Ui.fore, true))
        view.addView(Ui.text(this,
            "A PDF for the customer: verdict, findings, the survey with pass / fail maps, the best-practice review and drops. On the print screen choose \"Save as PDF\" (or a printer).",
            13f, Ui.muted))
        fun cb(t: String, on: Boolean, tip: String, set: (Boolean) -> Unit) =
            CheckBox(this).apply {
                text = t; isChecked = on; setTextColor(Ui.fore); tooltipText = tip
                setOnCheckedChangeListener { _, c -> set(c) }
            }
        view.addView(cb("Site survey result", r.survey, "The survey grade and its pass / fail map for each floor.") { r.survey = it })
        view.addView(cb("Coverage maps", r.maps, "A coverage heatmap of each walked floor.") { r.maps = it })
        view.addView(cb("Best-practice review", r.audit, "What doesn't follow best practice, and why it matters.") { r.audit = it })
        view.addView(cb("Wi-Fi drops", r.drops, "Drops by access point since the list was last cleared.") { r.drops = it })
        view.addView(cb("\"Why it matters\" notes", r.learn, "Short plain-English explanations for the customer.") { r.learn = it })
        view.addView(cb("Site documentation", r.doc, "Adds the IP plan, Wi-Fi networks and AP inventory.") { r.doc = it })
        view.addView(cb("Site notes", r.notes, "Your private notes - usually leave this off for customers.") { r.notes = it })
        view.addView(Ui.flow(this, listOf(
            Ui.button(this, "Make report PDF", "Opens Android's print screen with the report; choose Save as PDF.", true) {
                Docs.print(this, Docs.reportHtml(this, r), "Wi-Fi report - ${Sites.active.name}")
            })))
        view.addView(Ui.text(this, "Site documentation", 16f, Ui.fore, true).apply { setPadding(0, Ui.dp(this@MainActivity, 16), 0, 0) })
        view.addView(Ui.text(this,
            "For you and the next tech: networks and VLANs, every SSID's settings, every AP with model, IP, MAC, serial, firmware and switch port. Passwords are never included." +
                (if (!Controller.current().ok) " Connect the controller for the full version." else ""),
            13f, Ui.muted))
        // This choice is separate from the report's "Site notes" option and always starts off. The
        // three buttons read it when clicked.
        var docNotes = false
        view.addView(cb("Include site notes", false, "Adds your notes for this site.") { docNotes = it })
        view.addView(Ui.flow(this, listOf(
            Ui.button(this, "Make PDF", "Opens Android's print screen with the documentation (landscape); choose Save as PDF.", true) {
                Docs.print(this, Docs.siteDocHtml(docNotes), "Site documentation - ${Sites.active.name}")
            },
            Ui.button(this, "Share as text", "Send it as plain text (email, Teams, a ticket).") {
                Docs.shareText(this, "Site documentation - ${Sites.active.name}", Docs.siteDocText(docNotes))
            },
            Ui.button(this, "Copy", "Copy it as plain text.") {
                Ui.copy(this, Docs.siteDocText(docNotes), "the documentation")
            })))
        view.addView(Ui.text(this,
            "Prepared by: " + Prefs.preparedBy.ifBlank { "(Settings > Prepared by)" },
            12f, Ui.muted).apply { setPadding(0, Ui.dp(this@MainActivity, 12), 0, 0) })
        AlertDialog.Builder(this).setTitle("Documents & reports")
            .setView(ScrollView(this).apply { addView(view) })
            .setPositiveButton("Close", null).show()
    }

    // ---- CONTROLLER SETUP ----
    private fun controllerDialog() {
        val site = Sites.active
        val cur = site.ctl
        // controller type, shared with controllerDialogShowKind
        val kind = Ref.ObjectRef<String>()
        // A site with no saved controller type opens on UniFi.
        kind.element = cur.kind.ifEmpty { "unifi" }
        val view = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(Ui.dp(this@MainActivity, 20), Ui.dp(this@MainActivity, 8), Ui.dp(this@MainActivity, 20), 0)
        }
        val st = Controller.current()
        view.addView(Ui.text(this,
            when {
                // Any connected kind other than "meraki" is labelled UniFi.
                st.ok -> "Connected: ${if (st.kind == "meraki") "Meraki" else "UniFi"} ${st.siteLabel} · ${st.aps.size} APs · read ${Fmt.ago(st.synced)}"
                st.error.isNotEmpty() -> "Last try failed: ${st.error}"
                else -> "Not connected"
            }, 13f, if (st.ok) Ui.good else if (st.error.isNotEmpty()) Ui.bad else Ui.muted))
        view.addView(Ui.text(this,
            "Read-only: AP Scout reads AP names, channels, settings and clients for ${site.name}. It never changes anything. Passwords and keys are encrypted on this phone.",
            12f, Ui.muted))

        val unifiBox = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val merakiBox = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }

        val uUrl = edit(cur.url, "Console address, e.g. https://192.168.1.1")
            .apply { inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
                tooltipText = "UniFi OS console (UDM, UCG, Cloud Key Gen2+): https://its-IP. A classic self-hosted controller: https://its-IP:8443." }
        val uUser = edit(cur.user, "Username (a read-only local admin is best)")
        val uPass = edit(cur.pass, "Password").apply { inputType = InputType.TYPE_CLASS_TEXT or
            InputType.TYPE_TEXT_VARIATION_PASSWORD }
        val uSite = edit(cur.uniSite, "Site (default)")
            .apply { tooltipText = "The UniFi site's short name ('default' for the first site). Pick sites fills it in." }
        val uSelf = CheckBox(this).apply { text = "Trust the console's own certificate"; isChecked = cur.selfSigned
            setTextColor(Ui.fore)
            tooltipText = "UniFi consoles use a self-signed certificate; leave this on unless yours has a real one." }
        listOf(uUrl, uUser, uPass, uSite, uSelf).forEach { unifiBox.addView(it) }

        val mKey = edit(cur.apiKey, "Meraki API key")
            .apply { inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                tooltipText = "Dashboard > your profile > API access > Generate API key. A read-only admin's key is best." }
        val mStatus = Ui.text(this,
            if (cur.net.isNotEmpty()) "Network: ${cur.netName}" else "Network: not chosen", 14f, Ui.fore)
        // Meraki organization and network, chosen from the API
        var mOrg = cur.org
        var mNet = cur.net
        var mNetName = cur.netName
        merakiBox.addView(mKey)
        merakiBox.addView(mStatus)

        // the settings as entered in the dialog
        fun collect(): Ctl {
            val ctl = Ctl()
            // The type comes from the reference shared with controllerDialogShowKind, so whatever
            // it last selected is what gets saved.
            ctl.kind = kind.element
            ctl.url = uUrl.text.toString().trim()
            ctl.user = uUser.text.toString().trim()
            // The password is not trimmed, unlike the other text fields, so leading or trailing
            // spaces are kept.
            ctl.pass = uPass.text.toString()
            // A blank site name becomes "default". For example, an empty field saves uniSite =
            // "default".
            ctl.uniSite = uSite.text.toString().trim().ifEmpty { "default" }
            ctl.selfSigned = uSelf.isChecked
            ctl.apiKey = mKey.text.toString().trim()
            // Organization and network come from the picker variables, not from a text field. They
            // keep the saved values until a picker changes them.
            ctl.org = mOrg
            ctl.net = mNet
            ctl.netName = mNetName
            return ctl
        }

        // pickers
        unifiBox.addView(Ui.flow(this, listOf(Ui.button(this, "Pick site", "Log in and list the console's sites.") {
            controllerDialogBg(this, this, {
                Controller.UniFi(collect()).sites()
            }, { list ->
                if (list.isEmpty()) Ui.toast(this, "No sites found") else
                    AlertDialog.Builder(this).setTitle("UniFi sites")
                        .setItems(list.map { it.second }.toTypedArray()) { _, i -> uSite.setText(list[i].first) }
                        .show()
            })
        })))
        merakiBox.addView(Ui.flow(this, listOf(Ui.button(this, "Pick network", "List your organizations and networks.") {
            controllerDialogBg(this, this, {
                Controller.Meraki(collect()).orgs()
            }, { orgs ->
                if (orgs.isEmpty()) Ui.toast(this, "No organizations for this key") else
                    AlertDialog.Builder(this).setTitle("Organization")
                        .setItems(orgs.map { it.second }.toTypedArray()) { _, i ->
                            mOrg = orgs[i].first
                            // then list the organization's networks
                            controllerDialogBg(this, this, { Controller.Meraki(collect()).networks(mOrg) }, { nets ->
                                if (nets.isEmpty()) Ui.toast(this, "No networks for this organization") else
                                    AlertDialog.Builder(this).setTitle("Network")
                                        .setItems(nets.map { it.second }.toTypedArray()) { _, j ->
                                            mNet = nets[j].first; mNetName = nets[j].second
                                            // The network id and name change only when a network
                                            // is actually picked. Cancelling the list leaves them
                                            // as they were.
                                            mStatus.text = "Network: ${mNetName}"
                                        }.show()
                            })
                        }.show()
            })
        })))

        val kindRow = LinearLayout(this)
        view.addView(kindRow)
        view.addView(unifiBox); view.addView(merakiBox)
        controllerDialogShowKind(unifiBox, kind, merakiBox, kindRow, this)
        val builder = AlertDialog.Builder(this).setTitle("Controller for ${site.name}")
            .setView(ScrollView(this).apply { addView(view) })
            .setPositiveButton("Save & connect") { _, _ ->
                site.ctl = collect()
                Sites.save()
                // The old connection status and the cached audit items came from the previous
                // settings. Clearing them before rebuild() keeps that stale data off the pages.
                Controller.status = CStatus(); auditCache = null
                rebuild()
            }
            .setNegativeButton("Cancel", null)
        // Disconnect is offered only when a controller type has been saved for this site.
        if (cur.kind.isNotEmpty()) {
            builder.setNeutralButton("Disconnect") { _, _ ->
                if (!Demo.on) {
                    // An empty Ctl has an empty kind, so reopening this dialog shows no Disconnect
                    // button and defaults to UniFi.
                    site.ctl = Ctl()
                    Sites.save(); Controller.status = CStatus(); auditCache = null; rebuild()
                }
            }
        }
        builder.show()
    }
}

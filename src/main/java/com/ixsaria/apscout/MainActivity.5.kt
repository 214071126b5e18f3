package com.ixsaria.apscout

import android.app.Activity
import android.app.AlertDialog
import android.view.Gravity
import android.widget.LinearLayout
import java.util.Locale

class MainActivity : Activity() {

    private val handler = Handler(Looper.getMainLooper())

    // View cache - the channel graphs are built once, then detached and re-added
    // on every page build instead of being recreated.
    private val chanGraphs = HashMap<String, ChannelGraph>()

    private fun findDialog(bssid: String) {
        val box = LinearLayout(this)
        box.orientation = LinearLayout.VERTICAL
        box.setPadding(Ui.dp(this, 16), Ui.dp(this, 8), Ui.dp(this, 16), 0)
        val title = Ui.text(this, Diag.label(bssid), 18f, Ui.fore, true)
        title.gravity = Gravity.CENTER
        box.addView(title)
        val ssid = Scanner.aps[bssid]?.ssid ?: ""
        val sub = Ui.text(this, "$ssid · ${bssid.uppercase(Locale.US)}", 12f, Ui.muted)
        sub.gravity = Gravity.CENTER
        box.addView(sub)
        val meter = FindMeter(this)
        meter.bssid = bssid
        meter.tooltipText = "Walk around: the number goes up (warmer) as you get closer. The strongest spot is usually right under the AP. Turn slowly - your body blocks the signal."
        box.addView(meter)
        box.addView(Ui.text(this,
            "Tip: Android may only scan every 30 seconds unless Developer options > Wi-Fi scan throttling is off. When the phone is connected to this AP, it updates every second.",
            12f, Ui.muted))

        // Keeps the meter updating while the dialog is open.
        val fast = object : Runnable {
            override fun run() {
                meter.invalidate()
                // The runnable posts itself again, so it keeps running until removeCallbacks in
                // the dismiss listener stops it.
                handler.postDelayed(this, 1000)
            }
        }
        val dialog = AlertDialog.Builder(this).setTitle("Find").setView(box)
            .setPositiveButton("Done", null)
            .setNeutralButton("Label") { _, _ -> labelDialog(bssid) }
            .create()
        // The refresh loop starts only once the dialog is showing, with its first tick after 500
        // ms and then one every second. The dismiss listener stops it, whether the dialog closes
        // through Done, Label or Back.
        dialog.setOnShowListener { handler.postDelayed(fast, 500) }
        dialog.setOnDismissListener { handler.removeCallbacks(fast) }
        dialog.show()
    }

    private fun pageChannels() {
        add(Ui.flow(this, listOf(
            Ui.chip(this, "This site only", Prefs.onlyMine,
                "Draw only this site's networks (blue) and hide the neighbors (gray).",
            ) { Prefs.onlyMine = !Prefs.onlyMine })))

        val cur = Scanner.current()
        for (band in listOf("2.4", "5", "6")) {
            val bandAps = cur.filter { it.band == band }
            if (band == "6" && bandAps.isEmpty()) continue   // 6 GHz card only when something is heard there

            val graph = chanGraphs.getOrPut(band) {
                // Band and filter are passed as lambdas, so the cached graph can read the current
                // setting instead of the value from when it was built.
                ChannelGraph(this, { band }, { Prefs.onlyMine })
            }
            // The cached graph may still sit in the previous page's card. Android's addView throws
            // if a view already has a parent, so it must be detached before card.addView below.
            detach(graph); graph.invalidate()

            val explain = when (band) {
                "2.4" -> "2.4 GHz: only channels 1, 6 and 11 don't overlap. Anything on " +
                        "2-5 or 7-10 interferes with two channels at once. Your connection " +
                        "is teal, this site's APs blue, neighbors gray."
                "5" -> "5 GHz: many more channels. 20 or 40 MHz widths leave room for " +
                        "every AP; 80 MHz is fine in a small building with few neighbors."
                else -> "6 GHz (Wi-Fi 6E/7): clean, but only newer devices use it."
            }
            val card = Ui.card(this, "$band GHz", explain)
            card.addView(graph, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                Ui.dp(this, 170)))

            // Channel stats table, one row per channel.
            val byChan = bandAps.groupBy { it.channel }.toSortedMap()
            val chanGroup = Group("")
            for ((chan, aps) in byChan) {
                // Negative util means no value and is skipped. For example, -1, 40 and 75 give 75.
                // If no AP reports a value, busyMax is null, so there is no busy tag and no
                // contention level.
                val busyMax = aps.mapNotNull { if (it.util >= 0) it.util else null }.maxOrNull()
                val level = when {
                    // 2.4 GHz channel outside 1, 6 and 11 overlaps its neighbors.
                    band == "2.4" && chan !in listOf(1, 6, 11) -> 2
                    // Heavy contention on the channel.
                    busyMax != null && busyMax >= Prefs.busyPct -> 2
                    else -> 0
                }
                // Counting distinct radioKey means several SSIDs on one radio count as one AP.
                val radios = aps.map { it.radioKey }.distinct().size
                val mine = aps.filter { Sites.isSiteSsid(it) }.map { it.radioKey }.distinct().size
                val mineTag = if (mine > 0) ", $mine of this site" else ""
                val busyTag = if (busyMax != null) " · up to $busyMax% busy" else ""
                chanGroup.add("Channel $chan",
                    "$radios AP(s)$mineTag$busyTag\n" +
                    aps.sortedByDescending { it.rssi }.take(4).joinToString(", ") {
                        "${it.ssid.ifEmpty { "hidden" }} ${it.rssi}" },
                    when {
                        // This must match the level 2 condition above, so the advice agrees with
                        // the level.
                        band == "2.4" && chan !in listOf(1, 6, 11) ->
                            "Channel $chan overlaps both of its neighbors. Move these APs to 1, 6 or 11."
                        else -> "APs on the same channel take turns talking. Fewer, and weaker, is better."
                    },
                    level)
            }
            for (r in chanGroup.rows) card.addView(Ui.row(this, r))
            add(card)
        }
    }

}

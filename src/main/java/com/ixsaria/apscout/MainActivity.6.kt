package com.ixsaria.apscout

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.text.InputType
import android.view.View
import android.widget.EditText
import java.io.File

// This file is an excerpt of the class MainActivity. It covers the survey page: building its
// chips, buttons and heatmap view, the floor and scale dialogs, the tap handling and walk mode.
// Members used here but declared in other parts of the class:
//   private fun rebuild()
//   private fun add(v: View, gap: Int)  (gap has a default value)
//   private fun detach(v: View)
//   private fun edit(v: String, hint: String): EditText
//   private fun pad(v: View): View
class MainActivity : Activity() {

    private var page = "now"

    // ---- SiteSurvey tab -----------------------------------------------------------------
    private var surveyView: SurveyView? = null
    private var scaling = false
    private var walkOn = false
    /**
     * Corners tapped during the current walk, as normalized plan coordinates; the last one is
     * where the next stretch starts.
     */
    private val walkPts = arrayListOf<Pair<Float, Float>>()
    /**
     * Readings taken since the last tapped corner. They get no final position until the next
     * corner is tapped.
     */
    private val walkPending = arrayListOf<Reading>()
    private var walkLastSnap = 0L

    /** Floor chips, plan tools, goal and layer chips, the plan view and the result card. */
    private fun pageSurvey() {
        Survey.ensure()
        val s = Sites.active

        // Floor row + add a floor
        add(Ui.flow(this, s.floors.map { f ->
            Ui.chip(this, f.name, f.id == Survey.floorId, "Floor: ${f.name}. Tap to show it; long-press to rename or delete.") {
                // A walk is ended before switching floors. Because no end point is passed, any
                // readings still pending are dropped, not saved.
                if (walkOn) finishWalk(); Survey.select(f.id); rebuild()
            }.also { b -> b.setOnLongClickListener { floorDialog(f); true } }
        } + Ui.chip(this, "+ Floor", false, "Add another floor or building (each has its own plan and readings).") {
            val e = edit("Floor ${s.floors.size + 1}", "Floor name")
            AlertDialog.Builder(this).setTitle("Add a floor").setView(pad(e))
                .setPositiveButton("Add") { _, _ ->
                    val nf = Floor("f" + System.currentTimeMillis().toString(36),
                        e.text.toString().ifBlank { "Floor ${s.floors.size + 1}" })
                    s.floors.add(nf); Sites.save(); Survey.select(nf.id); rebuild()
                }.setNegativeButton("Cancel", null).show()
        }))

        // Plan tools (7 is the request code of the plan picker)
        add(Ui.flow(this, listOf(
            Ui.button(this, if (Survey.image == null) "Load floor plan" else "Change plan",
                "Pick a picture of the floor plan (PNG / JPG, a photo of the fire-escape map works). Without one, you survey on a grid.") {
                startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*"), 7) },
            Ui.button(this, if (scaling) "Cancel scale" else "Set scale",
                "Tap two points on the plan whose distance you know (a wall, a doorway), then type the distance in feet. Distances and the coverage radius are then in real feet.", scaling) {
                scaling = !scaling; surveyView?.scaleFirst = null; rebuild() },
            Ui.button(this, if (walkOn) "Stop walk" else "Walk mode",
                "Walk mode: tap where you start, walk at a steady pace and tap at each turn and at the end. AP Scout records a reading every ${Prefs.walkMs} ms (Settings) and spreads them along your path. Off: tap the spot where you stand for a single reading.", walkOn) {
                // Starting a walk clears the previous path and pending readings so that nothing
                // carries over into the new one.
                if (walkOn) finishWalk() else { walkOn = true; walkPts.clear(); walkPending.clear(); surveyView?.walkPath = emptyList(); rebuild() } },
            Ui.button(this, "Undo",
                "Remove the last reading (or the last walked stretch).") {
                if (Survey.readings.isNotEmpty()) {
                    // A walked stretch is removed as a unit: every trailing walk reading goes, so
                    // back-to-back stretches are undone together.
                    if (Survey.readings.last().walk) while (Survey.readings.isNotEmpty() && Survey.readings.last().walk) Survey.readings.removeAt(Survey.readings.size - 1)
                    else Survey.readings.removeAt(Survey.readings.size - 1)
                    Survey.save(); rebuild()
                } },
            Ui.button(this, "Clear floor", "Delete every reading on this floor (the plan and scale are kept).") {
                AlertDialog.Builder(this).setTitle("Clear this floor's readings?")
                    .setMessage("${Survey.readings.size} readings on ${Survey.floor().name} will be deleted. This can't be undone.")
                    .setPositiveButton("Clear") { _, _ -> Survey.readings.clear(); Survey.save(); rebuild() }
                    .setNegativeButton("Cancel", null).show() }
        )))

        // Goal chips
        val g = Goals.current()
        add(Ui.flow(this, Goals.all.map { goal ->
            Ui.chip(this, goal.name, goal.key == g.key,
                "Grade for ${goal.name}: strongest AP ${goal.pri} dBm or better" +
                    (if (goal.sec != null) ", a second AP at ${goal.sec} dBm or better (so devices can roam)" else "") +
                    ", ping under ${goal.ping} ms, loss under ${goal.loss}%. ${goal.use}") { Prefs.surveyGoal = goal.key }
        }))

        // Heatmap layer chips: the fixed layers plus one per AP heard (up to 12)
        val layers = mutableListOf("pass" to "Pass / fail", "signal" to "Signal", "best" to "Best AP",
            "second" to "Second AP", "zones" to "Which AP", "ping" to "Ping")
        val why = mapOf(
            "pass" to "Green passes the goal; red signal too weak; yellow no second AP to roam to; purple slow or losing packets.",
            "signal" to "The signal of the AP the phone was actually connected to.",
            "best" to "The strongest AP heard at each spot (what coverage could be).",
            "second" to "The second-strongest AP: roaming needs one good backup.",
            "zones" to "Which AP is strongest where - each AP its own color.",
            "ping" to "Gateway ping at each spot.")
        // Keys of 14 or more characters are grouped by characters 3 to 13. Keys differing only
        // outside that range share one layer.
        val bssids = Survey.readings.flatMap { it.aps.keys }.map { if (it.length >= 14) it.substring(3, 14) else it }.distinct()
        // associateBy keeps the last key seen for each group, so the chip label comes from the
        // most recent matching key.
        val longBy = Survey.readings.flatMap { it.aps.keys }
            .associateBy { if (it.length >= 14) it.substring(3, 14) else it }
        // At most 12 AP layers are shown, in the order their keys first appear in the readings.
        bssids.take(12).forEach { layers.add("ap:$it" to Diag.label(longBy[it] ?: it)) }
        add(Ui.flow(this, layers.map { (k, l) -> Ui.chip(this, l, Prefs.surveyLayer == k, why[k] ?: "Coverage of $l alone: where it reaches and how strong.") { Prefs.surveyLayer = k } }))

        // The view is reused across rebuilds. It is detached first because Android refuses to add
        // a view that still has a parent.
        surveyView = (surveyView ?: SurveyView(this) { nx, ny -> surveyTap(nx, ny) }).also { sv ->
            detach(sv)
            sv.banner = when {
                scaling -> if (sv.scaleFirst == null) "Scale: tap the first point" else "Scale: tap the second point"
                walkOn -> if (walkPts.isEmpty()) "Walk: tap where you start" else "Walking: tap at each turn and at the end"
                else -> ""
            }
            sv.invalidate(); add(sv)
        }

        val r = Goals.stats(Survey.readings)
        val card = Group("Result: ${r.pct}% pass (${r.n} readings)",
            "Graded for ${g.name}. 95% or more is a good site.")
        // 0 means no readings yet; 1 means 95% or more pass; 2 means 80–94%; 3 means below 80%.
        card.status = when { r.n == 0 -> 0; r.pct >= 95 -> 1; r.pct >= 80 -> 2; else -> 3 }
        listOf("pass", "weak", "noroam", "slow").forEach { c ->
            card.add(Goals.names[c] ?: c, (r.counts[c] ?: 0).toString(), Goals.why[c] ?: "")
        }
        val scaleKnown = Survey.ftPerPx() > 0
        card.add("Scale", if (scaleKnown) "set" else "not set - tap Set scale",
            "With a scale, the heatmap spreads each reading about ${Prefs.surveyRadiusFt} ft (Settings > Survey radius).",
            if (scaleKnown) 0 else 4)
        add(Ui.group(this, card))
    }

    private fun floorDialog(f: Floor) {
        val e = edit(f.name, "Floor name")
        val b = AlertDialog.Builder(this).setTitle("Floor").setView(pad(e))
            .setPositiveButton("Rename") { _, _ -> f.name = e.text.toString().ifBlank { f.name }; Sites.save(); rebuild() }
            .setNegativeButton("Cancel", null)
        // Delete is offered only while more than one floor exists, so first() below always finds a
        // floor.
        if (Sites.active.floors.size > 1) b.setNeutralButton("Delete floor") { _, _ ->
            AlertDialog.Builder(this).setTitle("Delete ${f.name}?")
                .setMessage("Its plan and readings are deleted. This can't be undone.")
                .setPositiveButton("Delete") { _, _ ->
                    Sites.active.floors.remove(f)
                    // Plan and readings live in per-floor files named "<site id>__<floor id>",
                    // which are removed with the floor.
                    File(Sites.dir, "${Sites.active.id}__${f.id}.json").delete()
                    File(Sites.dir, "${Sites.active.id}__${f.id}.img").delete()
                    Sites.save(); Survey.select(Sites.active.floors.first().id); rebuild()
                }.setNegativeButton("Cancel", null).show()
        }
        b.show()
    }

    private fun surveyTap(nx: Float, ny: Float) {
        val sv = surveyView ?: return
        if (scaling) {
            val a = sv.scaleFirst
            if (a == null) { sv.scaleFirst = nx to ny; rebuild(); return }
            val img = Survey.image
            // With no plan, the width is taken as 1000 and the height follows the view's aspect
            // ratio; a 800×400 box gives 1000×500.
            val w = img?.width ?: 1000
            val h = img?.height ?: (1000 * sv.box.height() / sv.box.width()).toInt()
            // nx and ny are fractions of the plan. Points at x 0.1 and 0.4 on a 1000-wide plan lie
            // 300 px apart; 30 ft then gives 0.1 ft/px.
            val px = Math.hypot(((nx - a.first) * w).toDouble(), ((ny - a.second) * h).toDouble())
            val e = edit("", "Distance in feet"); e.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
            AlertDialog.Builder(this).setTitle("How far apart are those two points?").setView(pad(e))
                .setPositiveButton("Set") { _, _ ->
                    val ft = e.text.toString().toDoubleOrNull()
                    // Blank, zero or negative distances are ignored. So are two taps within 2 px
                    // of each other, which would give a huge ft/px.
                    if (ft != null && ft > 0 && px > 2) {
                        Survey.floor().ftPerPx = ft / px; Survey.floor().refW = w; Sites.save(); Survey.version++
                        Ui.toast(this, "Scale set")
                    }
                    // Scale mode ends on Set even if the input was rejected.
                    scaling = false; sv.scaleFirst = null; rebuild()
                }.setNegativeButton("Cancel") { _, _ -> scaling = false; sv.scaleFirst = null; rebuild() }.show()
            return
        }
        if (walkOn) {
            // The first tap starts the walk and takes a reading right away at the start point.
            if (walkPts.isEmpty()) { walkPts += (nx to ny); walkPending.clear(); walkLastSnap = System.currentTimeMillis()
                walkPending += Survey.snap(nx, ny, walk = true) }
            else finishWalk(nx to ny, keepWalking = true)
            sv.walkPath = walkPts.toList(); rebuild(); return
        }
        if (!Monitor.conn.connected && !Demo.on) Ui.toast(this, "Not connected: recorded as no signal")
        Survey.readings += Survey.snap(nx, ny, false); Survey.save(); sv.invalidate(); rebuild()
    }

    private fun finishWalk(to: Pair<Float, Float>? = null, keepWalking: Boolean = false) {
        val a = walkPts.lastOrNull()
        if (a != null && to != null && walkPending.isNotEmpty()) {
            val n = walkPending.size
            walkPending.forEachIndexed { i, rd ->
                val f = if (n == 1) 1f else i.toFloat() / (n - 1)
                Survey.readings += rd.at(a.first + (to.first - a.first) * f,
                    a.second + (to.second - a.second) * f)
            }
            Survey.save()
        }
        walkPending.clear()
        if (to != null) walkPts += to
        if (!keepWalking) { walkOn = false; walkPts.clear(); surveyView?.walkPath = emptyList()
            // Rebuild only while the survey page is showing, so another page is not redrawn.
            if (page == "survey") rebuild() }
    }

}

package com.ixsaria.apscout

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref

/**
 * AP Scout's main screen.
 */
class MainActivity : Activity() {

  companion object {
    /** Whether the activity is on screen. */
    @Volatile
    var visible: Boolean = false
  }

  //region State

  // Time of the last controller sync
  private var lastSync = 0L
  private var auditCache: List<AuditItem>? = null

  /**
   * Bound to the main looper so posted results can touch views.
   */
  private val handler = Handler(Looper.getMainLooper())

  //endregion

  //region Controller settings

  /** Runs [work] on a background thread and hands its result to [done] on the main thread. */
  private fun runInBackground(
    work: () -> List<Pair<String, String>>,
    done: (List<Pair<String, String>>) -> Unit,
  ) {
    Ui.toast(this, "Connecting...")
    Thread {
      // Any exception from work is captured here instead of killing the thread, and the result is
      // posted back so both done and the error dialog run on the main thread.
      runCatching { work() }.also { r ->
        handler.post {
          r.onSuccess(done).onFailure {
            // An exception with no message falls back to its class name so the dialog never shows
            // an empty reason.
            Ui.explain(this, "Couldn't connect", it.message ?: it.javaClass.simpleName)
          }
        }
      }
    }.start()
  }

  private fun setTextFromPair(field: EditText, src: List<Pair<String, String>>, d: android.content.DialogInterface, i: Int) {
    field.setText(src[i].first)
  }

  private fun onControllerPicked(
    orgRef: Ref.ObjectRef<String>,
    src: List<Pair<String, String>>,
    kindRef: Ref.ObjectRef<String>,
    host: EditText, user: EditText, pass: EditText, site: EditText,
    ssl: CheckBox, port: EditText,
    netIdRef: Ref.ObjectRef<String>,
    netNameRef: Ref.ObjectRef<String>,
    netLabel: TextView,
    d: DialogInterface,
    i: Int,
  ) {
    // The org is stored before the background call because the work lambda reads orgRef to build
    // the controller and pick its networks.
    orgRef.element = src[i].first
    runInBackground(
      { Controller.Meraki(controllerDialogCollect(kindRef, host, user, pass, site, ssl, port, orgRef, netIdRef, netNameRef)).networks(orgRef.element) },
      { nets ->
        AlertDialog.Builder(this).setTitle("Network")
          .setItems(nets.map { it.second }.toTypedArray()) { _, k ->
            netIdRef.element = nets[k].first
            netNameRef.element = nets[k].second
            netLabel.text = "Network: " + netNameRef.element
          }.show()
      })
  }

  /** Shows the fields of the chosen controller kind (UniFi or Meraki) and redraws the kind chips. */
  private fun showKind(
    unifi: LinearLayout,
    kindRef: Ref.ObjectRef<String>,
    meraki: LinearLayout,
    kindChips: LinearLayout,
  ) {
    // A kind other than "unifi" or "meraki" hides both field groups.
    unifi.visibility = if (kindRef.element == "unifi") View.VISIBLE else View.GONE
    meraki.visibility = if (kindRef.element == "meraki") View.VISIBLE else View.GONE
    // Old chips are removed first; each chip's click calls showKind again, which redraws both
    // chips with the new selection.
    kindChips.removeAllViews()
    kindChips.addView(Ui.flow(this, listOf(
      Ui.chip(this, "UniFi", kindRef.element == "unifi",
        "Ubiquiti UniFi Network (UniFi OS console or classic controller).") { kindRef.element = "unifi"; showKind(unifi, kindRef, meraki, kindChips) },
      Ui.chip(this, "Meraki", kindRef.element == "meraki", "Cisco Meraki dashboard (cloud API).") { kindRef.element = "meraki"; showKind(unifi, kindRef, meraki, kindChips) })))
  }

  private fun saveController(
    target: Site,
    kindRef: Ref.ObjectRef<String>,
    host: EditText, user: EditText, pass: EditText, site: EditText,
    ssl: CheckBox, port: EditText,
    orgRef: Ref.ObjectRef<String>,
    netIdRef: Ref.ObjectRef<String>,
    netNameRef: Ref.ObjectRef<String>,
    d: DialogInterface,
    i: Int,
  ) {
    // Demo mode returns before anything is collected or saved, so the stored controller stays
    // untouched.
    if (Demo.on) {
      Ui.toast(this, "Demo data: the controller isn't changed")
      return
    }
    target.ctl = controllerDialogCollect(kindRef, host, user, pass, site, ssl, port, orgRef, netIdRef, netNameRef)
    Sites.save()
    // Stamped when the sync starts, not when it finishes.
    lastSync = System.currentTimeMillis()
    Controller.sync { r ->
      auditCache = null
      rebuild()
      Ui.toast(this, if (r.ok) "Connected: " + r.aps.size + " access points" else "Couldn't connect: " + r.error)
    }
  }

  //endregion

  //region Site picker, helpers

  private fun sitesDialog() {
    if (Demo.on) {
      Ui.explain(this, "Sites", "You're looking at demo data (Riverside Motors). Open AP Scout normally to manage your own sites.")
      return
    }
    // The active site gets a bullet; item order matches Sites.list, so the tapped index selects
    // the same site.
    val items = Sites.list.map { (if (it.id == Sites.active.id) "\u25cf " else "   ") + it.name + (if (it.ssids.isNotEmpty()) "  (" + it.ssids.joinToString(", ") + ")" else "") }
    AlertDialog.Builder(this).setTitle("Sites")
      .setItems(items.toTypedArray()) { _, i ->
        Prefs.setActiveSite(Sites.list[i].id)
      }
      .setPositiveButton("Add a site") { _, _ ->
        siteEdit(null)
      }
      .setNeutralButton("Edit this site") { _, _ ->
        siteEdit(Sites.active)
      }
      .setNegativeButton("Close", null).show()
  }

  private fun siteEdit(target: Site?) {
    val layout = LinearLayout(this)
    layout.orientation = LinearLayout.VERTICAL
    layout.setPadding(Ui.dp(this, 20), Ui.dp(this, 8), Ui.dp(this, 20), 0)
    val name = edit(target?.name ?: "", "Site name, e.g. Riverside Honda")
    val conn = Monitor.conn
    // A new site is prefilled with the SSID of the current connection, if there is one.
    val ssids = edit(target?.ssids?.joinToString(", ") ?: if (conn.connected) conn.ssid else "", "Network names, comma-separated").apply {
      tooltipText = "This site's own Wi-Fi network names (SSIDs). AP Scout uses them to tell the customer's APs from the neighbors'."
    }
    layout.addView(name)
    layout.addView(ssids)
    if (target != null) {
      layout.addView(Ui.text(this, target.known.size.toString() + " known APs \u00b7 " + target.labels.size + " labels \u00b7 " + target.floors.size + " floor(s)", 12f, Ui.muted))
    }
    val b = AlertDialog.Builder(this).setTitle(if (target == null) "Add a site" else "Edit " + target.name).setView(layout)
      .setPositiveButton("Save") { _, _ ->
        val list = ssids.text.toString().split(",").map { it.trim() }.filter { it.isNotEmpty() }
        if (target == null) {
          val s = Sites.add(name.text.toString(), list)
          Prefs.setActiveSite(s.id)
        } else {
          // A blank name keeps the existing one.
          target.name = name.text.toString().ifBlank { target.name }
          target.ssids.clear()
          target.ssids.addAll(list)
          Sites.save()
          updateSubtitle()
          rebuild()
        }
      }.setNegativeButton("Cancel", null)
    if (target != null) {
      // The "default" site never gets the delete option, so index 2 is only reachable for other
      // sites.
      b.setNeutralButton(if (target.id == "default") "Learn APs" else "More") { _, _ ->
        val items = mutableListOf("Learn the APs heard now", "Forget known APs")
        if (target.id != "default") items.add("Delete this site")
        AlertDialog.Builder(this).setItems(items.toTypedArray()) { _, i ->
          when (i) {
            0 -> Ui.toast(this, "Added " + Sites.learn() + " access point(s) to " + target.name)
            1 -> { target.known.clear(); Sites.save() }
            2 -> AlertDialog.Builder(this).setTitle("Delete " + target.name + "?")
              .setMessage("Its labels, floor plans and readings are deleted; its log entries move to the default site. This can't be undone.")
              .setPositiveButton("Delete") { _, _ -> Sites.remove(target); updateSubtitle(); rebuild() }
              .setNegativeButton("Cancel", null).show()
          }
          // Runs right after any choice; for delete, the confirmation redraws again once the site
          // is removed.
          rebuild()
        }.show()
      }
    }
    b.show()
  }

  private fun edit(v: String, hint: String) = EditText(this).apply {
    setText(v)
    this.hint = hint
    setTextColor(Ui.fore)
    setHintTextColor(Ui.muted)
    isSingleLine = false
    tooltipText = hint
  }

  private fun pad(v: View): View {
    val l = LinearLayout(this)
    l.setPadding(Ui.dp(l.context, 20), Ui.dp(l.context, 8), Ui.dp(l.context, 20), 0)
    // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
    l.addView(v, LinearLayout.LayoutParams(-1, -2))
    return l
  }

  //endregion

  private class P(private val key: String, private val title: String, private val tip: String, private val live: Boolean) {
    fun getKey() = key
    fun getLive() = live

    fun getTitle() = title
    fun getTip() = tip
  }
}

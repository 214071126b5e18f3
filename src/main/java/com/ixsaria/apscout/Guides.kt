/*
 * Reads the remediation catalogue once from assets into Guide objects, along with the two vendor
 * notes, and forAudit finds the first guide linked to an audit id.
 */
package com.ixsaria.apscout

import android.content.Context
import org.json.JSONObject

/** Catálogo de remediaciones, cargado de assets/guides.json. */
object Guides {
  var all: List<Guide> = emptyList()
  var noteUnifi = ""
  var noteMeraki = ""

  fun load(c: Context) {
    // Once the list is filled there is no reread. A failed parse leaves all empty, so a later call
    // tries again.
    if (all.isNotEmpty()) return
    try {
      val o = JSONObject(c.assets.open("guides.json").bufferedReader().use { it.readText() })
      noteUnifi = o.optString("NOTE_UNIFI"); noteMeraki = o.optString("NOTE_MERAKI")
      val g = o.getJSONObject("GUIDES")
      all = g.keys().asSequence().map { id ->
        val x = g.getJSONObject(id)
        fun list(k: String) = x.optJSONArray(k)
          ?.let { a -> (0 until a.length()).map { a.getString(it) } } ?: emptyList()
        Guide(id, x.optString("t"), x.optString("cat"), list("audits"), x.optString("why"),
          list("unifi"), list("meraki"), list("verify"), x.optString("test"))
      }.toList()
    } catch (e: Throwable) {
    }
  }

  /**
   * Null when no guide lists the id, including before load.
   */
  fun forAudit(id: String) = all.firstOrNull { id in it.audits }
}

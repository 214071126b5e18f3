/*
 * Holds one site's settings and converts them to and from JSON. json() writes every field, with
 * the controller link and each floor serialised by their own json(). of() rebuilds a Site and
 * reads each key optionally, so a missing key keeps the default value.
 */
package com.ixsaria.apscout

import org.json.JSONArray
import org.json.JSONObject

/** One building: many floors, one site-wide set of known BSSIDs, AP labels and the controller link. */
class Site(var id: String, var name: String) {
    val ssids = ArrayList<String>()
    val known = HashSet<String>()        // learned BSSIDs
    val labels = HashMap<String, String>() // per-AP labels, keyed by radio key or BSSID
    var notes = ""
    var dropsClearedAt = 0L
    var ctl = Ctl()
    val floors = ArrayList<Floor>()

    fun json(): JSONObject = JSONObject().put("id", id).put("name", name)
        .put("ssids", JSONArray(ssids)).put("known", JSONArray(known.toList()))
        .put("labels", JSONObject(labels)).put("notes", notes)
        .put("dropsClearedAt", dropsClearedAt).put("ctl", ctl.json())
        .put("floors", JSONArray().apply { floors.forEach { put(it.json()) } })

    companion object {
        // optString gives an empty string when "id" or "name" is absent.
        fun of(j: JSONObject) = Site(j.optString("id"), j.optString("name")).apply {
            j.optJSONArray("ssids")?.let { a -> for (i in 0 until a.length()) ssids += a.getString(i) }
            // known is a HashSet, so repeated BSSIDs in the JSON collapse to one entry.
            j.optJSONArray("known")?.let { a -> for (i in 0 until a.length()) known += a.getString(i) }
            j.optJSONObject("labels")?.let { o -> o.keys().forEach { labels[it] = o.optString(it) } }
            notes = j.optString("notes")
            dropsClearedAt = j.optLong("dropsClearedAt")
            // optJSONObject returns null when "ctl" is absent, so Ctl.of can receive null.
            ctl = Ctl.of(j.optJSONObject("ctl"))
            j.optJSONArray("floors")?.let { a -> for (i in 0 until a.length()) floors += Floor.of(a.getJSONObject(i)) }
        }
    }
}

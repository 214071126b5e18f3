/*
 * Stores a floor's id, name, feet-per-pixel scale and reference width, and converts it to and from
 * JSON, with missing numbers read back as 0.
 */
package com.ixsaria.apscout

import org.json.JSONObject

class Floor(var id: String, var name: String, var ftPerPx: Double = 0.0, var refW: Int = 0) {
    fun json(): JSONObject = JSONObject()
        .put("id", id).put("name", name).put("ftPerPx", ftPerPx).put("refW", refW)
    companion object { fun of(j: JSONObject) = Floor(j.optString("id"), j.optString("name"),
        j.optDouble("ftPerPx", 0.0), j.optInt("refW", 0)) }
}

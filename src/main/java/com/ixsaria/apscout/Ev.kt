/*
 * Records one state change and converts it to and from a JSONObject, with offlineMs stored under
 * the key "off" rather than its field name.
 */
package com.ixsaria.apscout

import org.json.JSONObject

/** A change in state. */
class Ev(val t: Long, val type: String, val ssid: String, val bssid: String, val rssi: Int,
         val from: String = "", var offlineMs: Long = 0, val site: String = "", val note: String = "") {
    fun json(): JSONObject = JSONObject()
        .put("t", t).put("type", type).put("ssid", ssid).put("bssid", bssid).put("rssi", rssi)
        .put("from", from).put("off", offlineMs).put("site", site).put("note", note)

    companion object {
        // Missing keys read back as 0 or an empty string, so an object written by json()
        // round-trips field for field.
        fun of(j: JSONObject) = Ev(j.optLong("t"), j.optString("type"), j.optString("ssid"),
            j.optString("bssid"), j.optInt("rssi"), j.optString("from"), j.optLong("off"),
            j.optString("site"), j.optString("note"))
    }
}

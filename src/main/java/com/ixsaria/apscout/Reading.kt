package com.ixsaria.apscout

import org.json.JSONException
import org.json.JSONObject

/** One survey point: a map position + everything measured at that spot. */
class Reading(
    val x: Float, val y: Float,
    val t: Long,
    val rssi: Int,                 // dBm of the connected AP
    val bssid: String,
    val aps: Map<String, Int>,     // bssid -> dBm of every AP heard here
    val ping: Double,              // ms
    val loss: Double,              // packet loss
    val walk: Boolean              // true = recorded while walking
) {
    /**
     * put() rejects NaN or infinite doubles, so a non-finite ping or loss throws here.
     */
    @Throws(JSONException::class)
    fun json(): JSONObject {
        val o = JSONObject().put("x", x.toDouble()).put("y", y.toDouble()).put("t", t)
            .put("rssi", rssi).put("bssid", bssid)
        val apj = JSONObject()
        for ((b, r) in aps) apj.put(b, r)
        // The walk flag is saved under "w", the key of() reads back.
        o.put("aps", apj).put("ping", ping).put("loss", loss).put("w", walk)
        return o
    }

    /** Same measurement at a new map position, marked as a walk reading. */
    fun at(nx: Float, ny: Float) = Reading(nx, ny, t, rssi, bssid, aps, ping, loss, true)

    /** Strongest signal per physical AP: BSSIDs sharing characters 3..13 count as one
     *  device; sorted strongest first. */
    fun phys(): List<Int> =
        aps.entries.groupBy { if (it.key.length >= 14) it.key.substring(3, 14) else it.key }
            .map { (_, g) -> g.maxOf { it.value } }.sortedDescending()

    companion object {
        fun of(j: JSONObject): Reading {
            val aps = HashMap<String, Int>()
            val ao = j.optJSONObject("aps")
            // A non-numeric value reads as 0.
            if (ao != null) for (k in ao.keys()) aps[k] = ao.optInt(k)
            // Missing ping and loss read as -1, missing x or y as NaN, other fields as 0, "" or
            // false.
            return Reading(
                j.optDouble("x").toFloat(), j.optDouble("y").toFloat(), j.optLong("t"),
                j.optInt("rssi"), j.optString("bssid"), aps,
                j.optDouble("ping", -1.0), j.optDouble("loss", -1.0), j.optBoolean("w"),
            )
        }
    }
}

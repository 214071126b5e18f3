/*
 * Mutable record of one access point: bssid, freq, channel and band are fixed, while signal,
 * capability and naming fields can be updated in place and copy gives a separate snapshot.
 */
package com.ixsaria.apscout

class Ap(
    val bssid: String,
    var ssid: String,
    var rssi: Int,
    val freq: Int,
    val channel: Int,
    val band: String,
    var width: Int = 20,
    var gen: Int = 0,
    var security: String = "",
    var ft: Boolean = false,
    var rrm: Boolean = false,
    var btm: Boolean = false,
    var pmf: Int = 0,
    var clients: Int = -1,
    var util: Int = -1,
    var apName: String = "",
    var vendor: String = "",
    var virtual: Boolean = false,
    var lastSeen: Long = System.currentTimeMillis()
) {
    val hidden: Boolean get() = ssid.isEmpty()
    /**
     * For a 17-character colon-separated BSSID this keeps characters 3 to 13, dropping the first
     * and last octets; shorter strings are returned whole.
     */
    val radioKey: String get() = if (bssid.length >= 14) bssid.substring(3, 14) else bssid

    /**
     * Passes every field, lastSeen included, so later changes to the copy leave this object
     * unchanged.
     */
    fun copy(): Ap = Ap(
        bssid, ssid, rssi, freq, channel, band, width, gen, security, ft, rrm, btm, pmf, clients, util,
        apName, vendor, virtual, lastSeen
    )
}

/*
 * Holds one access point's fixed details, status, counts, radios and BSSIDs, with uplink, mesh and
 * uptime fields defaulting to empty or zero.
 */
package com.ixsaria.apscout

class CAp(
    val name: String,
    val mac: String,
    val model: String,
    val ip: String,
    val version: String,
    val upgradable: Boolean,
    val online: Boolean,
    val clients: Int,
    val satisfaction: Int,
    val serial: String,
    val floor: String,
    val radios: List<CRadio>,
    val bssids: List<String>,
    val uplinkName: String = "",
    val uplinkPort: Int = 0,
    val uplinkSpeed: Int = 0,
    val mesh: Boolean = false,
    val uptimeSec: Long = 0
)

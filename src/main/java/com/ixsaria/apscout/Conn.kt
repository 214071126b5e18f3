/*
 * Holds one snapshot of a Wi-Fi link's radio, addressing and validation state; every field is
 * mutable, and a new instance reads as disconnected with empty or zero values.
 */
package com.ixsaria.apscout

class Conn {
    var connected: Boolean = false
    /**
     * Defaults to true while connected defaults to false, so a fresh instance means the radio is
     * on but not linked.
     */
    var wifiOn: Boolean = true
    var ssid: String = ""
    var bssid: String = ""
    var rssi: Int = 0
    var freq: Int = 0
    var channel: Int = 0
    var band: String = ""
    var width: Int = 0
    var gen: Int = 0
    var txMbps: Int = 0
    var rxMbps: Int = 0
    var ip: String = ""
    var prefix: Int = 0
    var gateway: String = ""
    var dns: List<String> = emptyList()
    var dhcpServer: String = ""
    var leaseSec: Int = 0
    var domain: String = ""
    var ipv6: List<String> = emptyList()
    var validated: Boolean = false
    var captive: Boolean = false
    var since: Long = 0L
    var locationBlocked: Boolean = false

    // Self-assigned link-local address, i.e. DHCP did not answer
    val apipa: Boolean
        get() = ip.startsWith("169.254.")
}

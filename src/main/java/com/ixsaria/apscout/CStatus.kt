package com.ixsaria.apscout

/** Snapshot of the last sync: access points, networks, WLANs and infrastructure devices. */
class CStatus {
    var ok = false            // did the last sync succeed
    var synced = 0L
    var kind = ""
    var error = ""
    var siteLabel = ""        // current site label
    var aps: List<CAp> = emptyList()
    var names: Map<String, String> = emptyMap()
    var networks: List<CNet> = emptyList()
    var wlans: List<CWlan> = emptyList()
    var infra: List<CDev> = emptyList()
    /**
     * Null until a sync sets it, so it stays distinct from any real VLAN number.
     */
    var meVlan: Int? = null
    var meNetwork = ""
}

/*
 * Immutable settings of one WLAN; ft, btm and isolation are nullable, unlike the other flags.
 */
package com.ixsaria.apscout

class CWlan(val name: String, val enabled: Boolean, val security: String, val bands: String,
            val ft: Boolean?, val btm: Boolean?, val pmf: String, val guest: Boolean,
            val isolation: Boolean?, val minRate: Int, val hidden: Boolean, val vlan: Int)

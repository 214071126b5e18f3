/*
 * Immutable record of one network: VLAN, subnet, purpose, DHCP and domain.
 */
package com.ixsaria.apscout

class CNet(val name: String, val vlan: Int, val subnet: String, val purpose: String,
           val dhcp: String, val domain: String = "")

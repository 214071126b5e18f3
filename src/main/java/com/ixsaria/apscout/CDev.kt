/*
 * Immutable record of one device: identity, addresses, firmware, online state, ports.
 */
package com.ixsaria.apscout

class CDev(val kind: String, val name: String, val model: String, val ip: String,
           val mac: String, val serial: String, val version: String, val online: Boolean,
           val ports: Int = 0)

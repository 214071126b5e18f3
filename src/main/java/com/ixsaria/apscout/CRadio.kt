/*
 * One radio's band, channel, power, load and clients; extras default zero or empty.
 */
package com.ixsaria.apscout

class CRadio(val band: String, val channel: Int, val txPower: Int, val util: Int, val clients: Int,
             val width: Int = 0, val power: String = "", val minRssi: Int = 0)

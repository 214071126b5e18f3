/*
 * Sorts access points by rssi, strongest first, by comparing b against a.
 */
package com.ixsaria.apscout

class ApRssiDescending : Comparator<Ap> {
    override fun compare(a: Ap, b: Ap) = b.rssi compareTo a.rssi
}

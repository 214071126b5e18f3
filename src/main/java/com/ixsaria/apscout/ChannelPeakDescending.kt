/*
 * Orders entries by the highest rssi in each Ap list, strongest peak first. maxOf throws on an
 * empty list, so every list must hold at least one Ap.
 */
package com.ixsaria.apscout

class ChannelPeakDescending : Comparator<MutableMap.MutableEntry<Int, List<Ap>>> {
    override fun compare(a: MutableMap.MutableEntry<Int, List<Ap>>, b: MutableMap.MutableEntry<Int, List<Ap>>): Int {
        return (b.value.maxOf { it.rssi } compareTo a.value.maxOf { it.rssi })
    }
}

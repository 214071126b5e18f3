/*
 * Orders map entries by their Int key, lowest first, and ignores the values.
 */
package com.ixsaria.apscout

class ChannelAscending : Comparator<MutableMap.MutableEntry<Int, Any?>> {
    override fun compare(a: MutableMap.MutableEntry<Int, Any?>, b: MutableMap.MutableEntry<Int, Any?>) = a.key compareTo b.key
}

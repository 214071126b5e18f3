/*
 * Orders events by t, largest first, by comparing b against a.
 */
package com.ixsaria.apscout

class EventTimeDescending : Comparator<Ev> {
    override fun compare(a: Ev, b: Ev) = b.t compareTo a.t
}

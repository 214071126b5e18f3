/*
 * Orders map entries by the size of their list, largest group first.
 */
package com.ixsaria.apscout

class NowGroupSizeDescending : Comparator<Map.Entry<*, List<*>>> {
	override fun compare(a: Map.Entry<*, List<*>>, b: Map.Entry<*, List<*>>) = b.value.size compareTo a.value.size
}

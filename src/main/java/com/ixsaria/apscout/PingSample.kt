package com.ixsaria.apscout

/**
 * Any negative value counts as lost in the graph; t is compared with System.currentTimeMillis().
 */
class PingSample(val t: Long, val gw: Double /*ms or -1 lost*/, val inet: Double)

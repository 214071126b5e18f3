/*
 * Holds one named goal with its numeric targets and use text; sec may be null.
 */
package com.ixsaria.apscout

class Goal(val key: String, val name: String, val pri: Int, val sec: Int?, val ping: Int, val loss: Int, val use: String)

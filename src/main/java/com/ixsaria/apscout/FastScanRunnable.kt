/*
 * Requests a scan every 3000 ms while meter stays attached, and stops rescheduling once it
 * detaches.
 */
package com.ixsaria.apscout

class FastScanRunnable(private val meter: FindMeter, private val activity: MainActivity) : Runnable { override fun run() { if (meter.isAttachedToWindow) { Scanner.request(activity); activity.handler.postDelayed(this, 3000L) } } }

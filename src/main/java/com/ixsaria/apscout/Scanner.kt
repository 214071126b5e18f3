package com.ixsaria.apscout

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.os.Build
import android.os.SystemClock
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/** Wi-Fi scans: asks Android for them and turns each result into an Ap, kept by BSSID. */
object Scanner {
    /**
     * Every radio heard, by lower-case BSSID. Entries stay after they go quiet; current() picks
     * the recent ones. Demo.scan writes here from another thread than the UI, hence concurrent.
     */
    val aps = ConcurrentHashMap<String, Ap>()
    /** Called after each batch of results (on the main thread for live scans). */
    var onResults: (() -> Unit)? = null
    /** Time the last results arrived; 0 until the first batch. */
    @Volatile var lastResults = 0L
    /** Whether Android accepted the last scan request. */
    @Volatile var lastRequestOk = true
    /** Refused requests in a row; an accepted one resets it to 0. */
    @Volatile var refusedCount = 0

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context, i: Intent) = read(c)
    }

    private fun wm(ctx: Context) = ctx.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

    /**
     * Radios heard within maxAgeMs. The default covers Android's throttle window (4 scans per 2
     * minutes), so the list doesn't empty out between allowed scans.
     */
    fun current(maxAgeMs: Long = 120_000): List<Ap> {
        val now = System.currentTimeMillis()
        return aps.values.filter { now - it.lastSeen <= maxAgeMs }
    }

    /** Asks for a scan; false when Android refuses it (throttled, Wi-Fi off). */
    fun request(ctx: Context): Boolean {
        if (Demo.on) {
            Demo.scan()
            lastRequestOk = true; refusedCount = 0
            lastResults = System.currentTimeMillis()
            onResults?.invoke()
            return true
        }
        @Suppress("DEPRECATION")
        val ok = runCatching { wm(ctx).startScan() }.getOrDefault(false)
        lastRequestOk = ok
        refusedCount = if (ok) 0 else refusedCount + 1
        return ok
    }

    fun register(ctx: Context) {
        ctx.registerReceiver(receiver, IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))
    }

    /** Unregistering a receiver that isn't registered throws; that case is ignored. */
    fun unregister(ctx: Context) {
        runCatching { ctx.unregisterReceiver(receiver) }
    }

    /** Android's scan throttling switch (Developer options); null below Android 11 or when unreadable. */
    fun throttled(ctx: Context): Boolean? =
        if (Build.VERSION.SDK_INT < 30) null else runCatching { wm(ctx).isScanThrottleEnabled }.getOrNull()

    private fun read(ctx: Context) {
        // A result set arriving after demo mode was switched on would mix live radios into the
        // demo's.
        if (Demo.on) return
        // Without Location some Android versions throw instead of returning an empty list.
        val results = runCatching { wm(ctx).scanResults }.getOrNull() ?: return
        val now = System.currentTimeMillis()
        val up = SystemClock.elapsedRealtime()
        for (r in results) {
            val ap = toAp(r)
            // The result's timestamp (µs since boot) says when it was really heard: Android also
            // hands back cached results from earlier scans.
            ap.lastSeen = now - (up - r.timestamp / 1000).coerceAtLeast(0)
            aps[ap.bssid] = ap
        }
        lastResults = now
        onResults?.invoke()
    }

    private fun toAp(r: ScanResult): Ap {
        val (ch, band) = chanOf(r.frequency)
        val info = Beacon.parse(Beacon.elements(r) ?: emptyList(), band)
        Beacon.fromCapabilities(r.capabilities ?: "", info)
        val bssid = r.BSSID.lowercase(Locale.US)
        val (vendor, virtual) = Oui.vendor(bssid)
        // A hidden network may announce its name as zeros; it counts as no name.
        @Suppress("DEPRECATION")
        val ssid = if (info.hidden) "" else r.SSID.orEmpty()
        return Ap(
            bssid, ssid, r.level, r.frequency, ch, band, info.width, info.gen, info.security,
            info.ft, info.rrm, info.btm, info.pmf, info.clients, info.util, info.apName, vendor, virtual,
        )
    }
}

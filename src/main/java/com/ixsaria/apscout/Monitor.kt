/*
 * Samples the Wi-Fi link once a second, pings the gateway and an internet host on their own loop,
 * and times a DNS lookup every ten seconds, all on one scheduled pool that start() launches after
 * init(). Each tick compares the previous and new Conn snapshots to log roam, connect, drop and
 * off events, and keeps signal and ping histories trimmed to Prefs.historyMin minutes. Events are
 * loaded once from events.json by init() and rewritten after each logged event. stats() and mos()
 * summarise recent pings, and siteEvents() and drops() filter the log by the active site.
 */
package com.ixsaria.apscout

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import org.json.JSONArray
import java.io.File
import java.net.Inet4Address
import java.net.InetAddress
import java.util.Locale
import java.util.concurrent.Callable
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import kotlin.math.abs

// Live connection state, ping samples, event log and signal history.
object Monitor {
    /**
     * Ping summary: avg and jitter in ms (avg -1 when no sample succeeded), loss as a percentage
     * 0–100, and n the number of samples, failures included.
     */
    class Stats(val avg: Double, val loss: Double, val jitter: Double, val n: Int)

    @Volatile var conn = Conn()
    val history = CopyOnWriteArrayList<Pair<Long, Int?>>()   // (time, rssi) — rssi null while disconnected
    val pings = CopyOnWriteArrayList<PingSample>()
    val events = CopyOnWriteArrayList<Ev>()
    @Volatile private var running = false
    /**
     * The latest drop still waiting for a reconnect; the next connect fills in its offlineMs and
     * clears it.
     */
    @Volatile private var openDrop: Ev? = null
    /**
     * dnsOk is null while disconnected, dnsMs is -1 after a failure, and dnsAt is the wall-clock
     * time of the last finished check.
     */
    @Volatile var dnsOk: Boolean? = null; @Volatile var dnsMs = -1.0; @Volatile var dnsAt = 0L

    private lateinit var app: Context
    private var file: File? = null
    var onTick: (() -> Unit)? = null
    var onDrop: ((Ev) -> Unit)? = null
    /**
     * Shared by the tick, the ping loop, the DNS loop and the gateway ping and lookup tasks they
     * submit.
     */
    private var exec: ScheduledExecutorService = Executors.newScheduledThreadPool(6)

    fun init(c: Context) {
        // Only the first call takes effect, so a repeated call cannot load the events a second
        // time.
        if (::app.isInitialized) return
        app = c.applicationContext
        file = File(app.filesDir, "events.json")
        load()
    }

    fun start() {
        if (running) return
        running = true
        // shutdownNow() cannot be undone, so a restart after stop() needs a new pool.
        if (exec.isShutdown) exec = Executors.newScheduledThreadPool(6)
        // A scheduled task that throws is never run again, so each repeating body is wrapped in
        // runCatching.
        exec.scheduleWithFixedDelay({ runCatching { tick() } }, 0, 1, TimeUnit.SECONDS)
        // Scheduled once, pingLoop then loops on its own thread until running is false.
        exec.schedule({ pingLoop() }, 200, TimeUnit.MILLISECONDS)
        exec.scheduleWithFixedDelay({ runCatching { dnsCheck() } }, 1, 10, TimeUnit.SECONDS)
    }
    /**
     * shutdownNow interrupts the sleeping ping loop, which exits on InterruptedException.
     */
    fun stop() { running = false; exec.shutdownNow() }

    // 1 Hz: connection read + roam/drop detection (kept decoupled from DNS, which runs its own slower loop)
    private fun tick() {
        val prev = conn
        val cur = if (Demo.on) Demo.conn() else read(app)
        val now = System.currentTimeMillis()
        if (!Demo.on) {
            // A BSSID change in two connected snapshots is a roam within one SSID, or a connect
            // when the SSID differs; empty BSSIDs are skipped so an unreadable BSSID is not taken
            // for a change.
            if (prev.connected && cur.connected && prev.bssid.isNotEmpty() && cur.bssid.isNotEmpty() && prev.bssid != cur.bssid) {
                if (prev.ssid == cur.ssid) log(Ev(now, "roam", cur.ssid, cur.bssid, cur.rssi, prev.bssid, site = Sites.active.id))
                else log(Ev(now, "connect", cur.ssid, cur.bssid, cur.rssi, site = Sites.active.id))
                cur.since = now
            } else if (!prev.connected && cur.connected) { openDrop?.let { it.offlineMs = now - it.t; openDrop = null; save() }; log(Ev(now, "connect", cur.ssid, cur.bssid, cur.rssi, site = Sites.active.id)); cur.since = now }
            else if (prev.connected && !cur.connected && prev.bssid.isNotEmpty()) {
                // Reached only when a connected snapshot with a known BSSID turns disconnected;
                // wifiOn tells a lost link from Wi-Fi being switched off. With prev.rssi -82 and
                // Prefs.weakDbm -75, the note reads weak signal.
                if (cur.wifiOn) {
                    // true link loss — record what we were on and when it dropped
                    val e = Ev(now, "drop", prev.ssid, prev.bssid, prev.rssi, site = Sites.active.id,
                        note = if (prev.rssi < Prefs.weakDbm) "weak signal" else "")
                    // Kept in openDrop so the next connect can record how long the device was
                    // offline.
                    openDrop = e; log(e); onDrop?.invoke(e)
                    if (Prefs.dropVibrate) vibrate()
                } else {
                    // Wi-Fi turned off ≠ connection drop — note only
                    log(Ev(now, "off", prev.ssid, prev.bssid, prev.rssi, site = Sites.active.id, note = "Wi-Fi turned off"))
                }
            } else if (cur.connected) cur.since = if (prev.since > 0) prev.since else now
        } else cur.since = prev.since.takeIf { it > 0 } ?: (now - 754_000L)
        // Published only after since is set; history stores null for disconnected seconds so gaps
        // stay in the series.
        conn = cur
        history.add(now to if (cur.connected) cur.rssi else null)
        // historyMin is clamped to 1–60 minutes, so 5 keeps 300,000 ms; points are appended in
        // time order, so the oldest are removed from the front.
        val keep = Prefs.historyMin.coerceIn(1, 60) * 60_000L
        while (history.isNotEmpty() && now - history[0].first > keep) history.removeAt(0)
        // Runs after conn is replaced, so site detection and the listener see the new snapshot.
        Sites.autoDetect(); onTick?.invoke()
    }

    // Snapshot the live Wi-Fi link.
    fun read(ctx: Context): Conn {
        val c = Conn()
        val wm = ctx.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // If the state can't be read, Wi-Fi is assumed on, so a disconnect is logged as a drop.
        c.wifiOn = runCatching { wm.isWifiEnabled }.getOrDefault(true)
        val net = runCatching { cm.allNetworks.firstOrNull { cm.getNetworkCapabilities(it)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true } }.getOrNull()
        val wi = runCatching { wm.connectionInfo }.getOrNull()
        // without a Wi-Fi network or a real association, only count as connected
        // while the radio still reports a signal and a frequency
        if (net == null || wi == null || (wi.networkId == -1 && (wi.bssid == null || wi.bssid == "02:00:00:00:00:00"))) {
            // Without a real association, the link counts as connected only when both objects
            // exist, rssi is above -127 and a frequency is reported; otherwise an empty Conn is
            // returned.
            c.connected = net != null && wi != null && wi.rssi > -127 && wi.frequency > 0
            if (!c.connected) return c
        }
        c.connected = true
        // The SSID comes quoted and the <unknown ssid> value becomes empty, as the placeholder
        // BSSID does on the next line.
        val rawSsid = wi?.ssid ?: ""; c.ssid = rawSsid.removeSurrounding("\"").let { if (it == "<unknown ssid>") "" else it }
        c.bssid = (wi?.bssid ?: "").lowercase(Locale.US).let { if (it == "02:00:00:00:00:00") "" else it }
        // An empty BSSID also keeps tick from detecting roams or logging drops.
        c.locationBlocked = c.bssid.isEmpty() || c.ssid.isEmpty()
        c.rssi = wi?.rssi ?: 0; c.freq = wi?.frequency ?: 0
        val (ch, band) = chanOf(c.freq); c.channel = ch; c.band = band
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) { c.txMbps = wi?.txLinkSpeedMbps ?: 0; c.rxMbps = wi?.rxLinkSpeedMbps ?: 0 }
        // Below Q, or when 0 is reported, tx falls back to the single linkSpeed value and rx stays
        // 0.
        if (c.txMbps <= 0) c.txMbps = wi?.linkSpeed ?: 0
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) c.gen = when (runCatching { wi?.wifiStandard }.getOrNull() ?: 0) { ScanResult.WIFI_STANDARD_11N->4; ScanResult.WIFI_STANDARD_11AC->5; ScanResult.WIFI_STANDARD_11AX->6; ScanResult.WIFI_STANDARD_11BE->7; else->0 }
        // channel width and generation from the latest scan of the current BSSID
        Scanner.aps[c.bssid]?.let { c.width = it.width; if (c.gen == 0) c.gen = it.gen }
        if (net != null) {
            val nc = runCatching { cm.getNetworkCapabilities(net) }.getOrNull()
            c.validated = nc?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true
            c.captive = nc?.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL) == true
            val lp: LinkProperties? = runCatching { cm.getLinkProperties(net) }.getOrNull()
            if (lp != null) {
                // prefer the IPv4 link address (subnet mask + gateway are IPv4); keep the
                // IPv6 addresses separately so they can be shown too
                lp.linkAddresses.firstOrNull { it.address is Inet4Address }?.let { la -> c.ip = la.address.hostAddress ?: ""; c.prefix = la.prefixLength }
                // The zone suffix is cut, so fe80::1%wlan0 becomes fe80::1.
                c.ipv6 = lp.linkAddresses.filter { it.address !is Inet4Address }.mapNotNull { it.address.hostAddress?.substringBefore('%') }
                // The gateway is the IPv4 next hop of the default route, or empty when there is
                // none.
                c.gateway = lp.routes.firstOrNull { it.isDefaultRoute && it.gateway is Inet4Address }?.gateway?.hostAddress ?: ""
                c.dns = lp.dnsServers.mapNotNull { it.hostAddress?.substringBefore('%') }
                c.domain = lp.domains ?: ""
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                    runCatching { lp.dhcpServerAddress?.hostAddress }.getOrNull()?.let { c.dhcpServer = it }
            }
        }
        // fall back to WifiManager.DhcpInfo for what LinkProperties left empty, plus the lease
        @Suppress("DEPRECATION")
        val di = runCatching { wm.dhcpInfo }.getOrNull()
        if (di != null) {
            // API 30+ exposes the DHCP server on LinkProperties above; this legacy
            // DhcpInfo only fills it in when that left it empty.
            if (c.dhcpServer.isEmpty() && di.serverAddress != 0) c.dhcpServer = ipv4(di.serverAddress)
            // The lease comes only from DhcpInfo.
            c.leaseSec = di.leaseDuration
            if (c.gateway.isEmpty() && di.gateway != 0) c.gateway = ipv4(di.gateway)
            if (c.ip.isEmpty() && di.ipAddress != 0)    c.ip = ipv4(di.ipAddress)
        }
        return c
    }

    /**
     * DhcpInfo keeps the first octet in the low byte, so 0x0101A8C0 becomes 192.168.1.1.
     */
    private fun ipv4(v: Int) = "%d.%d.%d.%d".format(Locale.US, v and 0xff, (v shr 8) and 0xff, (v shr 16) and 0xff, (v shr 24) and 0xff)

    private fun pingLoop() {
        while (running) {
            val t0 = System.currentTimeMillis()
            runCatching {
                if (Demo.on) pings.add(Demo.ping())
                else {
                    val c = conn
                    // ping gateway concurrently with the internet target
                    val gwF = if (c.connected && c.gateway.isNotEmpty()) exec.submit(Callable { Sys.ping(c.gateway) }) else null
                    val inet = Sys.ping(Prefs.internetHost)
                    // A timeout, an error or no gateway gives -1, which stats() counts as loss.
                    val gwMs = runCatching { gwF?.get(2, TimeUnit.SECONDS) }.getOrNull() ?: -1.0
                    pings.add(PingSample(System.currentTimeMillis(), if (c.connected) gwMs else -1.0, inet))
                }
                val keep = Prefs.historyMin.coerceIn(1, 60) * 60_000L
                val now = System.currentTimeMillis()
                while (pings.isNotEmpty() && now - pings[0].t > keep) pings.removeAt(0)
            }
            // Subtracting the elapsed time keeps a steady period: with pingMs 1000 and a 300 ms
            // round, the loop sleeps 700 ms; a longer round starts the next one at once.
            val wait = Prefs.pingMs.coerceIn(500, 10_000) - (System.currentTimeMillis() - t0)
            if (wait > 0) try { Thread.sleep(wait) } catch (e: InterruptedException) { break }
        }
    }

    // DNS resolution of the configured check host, capped at 4 s
    private fun dnsCheck() {
        if (Demo.on) { dnsOk = true; dnsMs = 14.0; dnsAt = System.currentTimeMillis(); return }
        if (!conn.connected) { dnsOk = null; return }
        val t0 = System.nanoTime()
        // resolve on the executor so the wait can be bounded by get(timeout)
        val f = exec.submit(Callable {
            // A trailing dot makes a dotted name fully qualified, so resolver search domains are not
            // appended; a single label (localhost) stays as the hosts file names it.
            runCatching { InetAddress.getAllByName(Prefs.dnsName.let { if (it.endsWith(".") || '.' !in it) it else "$it." }).isNotEmpty() }.getOrDefault(false)
        })
        // A timeout counts as a failure; get does not cancel the lookup, which may keep running on
        // the pool.
        val ok = runCatching { f.get(4, TimeUnit.SECONDS) }.getOrDefault(false)
        // The elapsed time includes any wait for a free pool thread.
        dnsMs = if (ok) (System.nanoTime() - t0) / 1e6 else -1.0; dnsOk = ok; dnsAt = System.currentTimeMillis()
    }

    fun stats(which: String, windowMs: Long = 30_000): Stats {
        val now = System.currentTimeMillis()
        val recent = pings.filter { now - it.t <= windowMs }
        val vals = recent.map { if (which == "gw") it.gw else it.inet }
        if (vals.isEmpty()) return Stats(-1.0, 0.0, 0.0, 0)
        val ok = vals.filter { it >= 0 }
        val avg = if (ok.isEmpty()) -1.0 else ok.average()
        // Jitter is the mean absolute step between consecutive successes: 20, 30, 25 gives
        // (10+5)/2 = 7.5 ms.
        val jit = if (ok.size > 1) ok.zipWithNext().sumOf { abs(it.second - it.first) } / (ok.size - 1) else 0.0
        // Loss is failures over all samples in the window: 2 of 30 gives 6.67%.
        return Stats(avg, 100.0 * (vals.size - ok.size) / vals.size, jit, vals.size)
    }

    // Rough E-model MOS (1–4.5) from latency/jitter/loss. avg<0 → -1 (n/a)
    fun mos(s: Stats): Double {
        if (s.n == 0 || s.avg < 0) return -1.0
        // Example: avg 20, jitter 5, loss 0 gives eff 40, r = 92.2, and MOS = 1 + 3.227 + 0.162 ≈
        // 4.39.
        val eff = s.avg + s.jitter * 2 + 10
        // Latency costs 1/40 of a point per ms below 160 and (eff−120)/10 from there on; each
        // percent of loss costs 2.5.
        val r = (93.2 - (if (eff < 160) eff / 40 else (eff - 120) / 10) - s.loss * 2.5).coerceIn(0.0, 100.0)
        return (1 + 0.035 * r + 7e-6 * r * (r - 60) * (100 - r)).coerceIn(1.0, 4.5)
    }

    private fun log(e: Ev) { events.add(e); trim(); save() }
    private fun trim() {
        // keepDays is at least 1, so 7 keeps events from the last 604,800,000 ms.
        val cutoff = System.currentTimeMillis() - Prefs.keepDays.coerceAtLeast(1) * 86_400_000L
        events.removeAll { it.t < cutoff }
        while (events.size > 5000) events.removeAt(0)
    }
    private fun load() {
        val f = file ?: return
        runCatching {
            // A parse error stops the load quietly, keeping whatever entries were read before it.
            if (f.exists()) { val a = JSONArray(f.readText()); for (i in 0 until a.length()) events.add(Ev.of(a.getJSONObject(i))); trim() }
        }
    }
    /**
     * Writes a .tmp file and renames it over events.json instead of rewriting the file in place;
     * nothing is saved while Demo.on is set.
     */
    fun save() { if (Demo.on) return; val f = file ?: return; runCatching { val a = JSONArray(); events.forEach { a.put(it.json()) }; val tmp = File(f.path + ".tmp"); tmp.writeText(a.toString()); tmp.renameTo(f) } }

    // events belonging to the active site (events logged before sites existed → "default")
    fun siteEvents(): List<Ev> = if (Demo.on) Demo.events else events.filter { it.site == Sites.active.id || (Sites.active.id == "default" && it.site.isEmpty()) }
    /**
     * Drop and fail events of the active site after its dropsClearedAt mark, newest first.
     */
    fun drops(): List<Ev> { val clearedAt = Sites.active.dropsClearedAt; return siteEvents().filter { (it.type == "drop" || it.type == "fail") && it.t > clearedAt }.sortedByDescending { it.t } }
    /**
     * Clearing only moves the mark; the events stay in the log and the file.
     */
    fun clearDrops() { Sites.active.dropsClearedAt = System.currentTimeMillis(); Sites.save() }

    private fun vibrate() {
        runCatching {
            @Suppress("DEPRECATION")
            val v = app.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            // Two 120 ms pulses 80 ms apart; a repeat index of -1 plays the pattern once.
            v.vibrate(VibrationEffect.createWaveform(longArrayOf(0, 120, 80, 120), -1))
        }
    }
}

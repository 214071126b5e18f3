/*
 * Feeds fake scan results and a fake connection through the WifiManager shadow, then checks what
 * the Now, access point and Channels pages and the AP details dialog show. setUp resets Prefs,
 * Monitor, Scanner and the default site, points Monitor's private app at this test's application,
 * loads Oui and installs a four-radio scan. start opens a page and broadcasts that results are
 * available so they are read. until polls in real time for Monitor's background tick, then
 * advances the looper 2 s so the page rebuilds.
 */
package com.ixsaria.apscout

import android.Manifest
import android.app.AlertDialog
import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.DhcpInfo
import android.net.wifi.ScanResult
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWifiInfo
import java.time.Duration

/** Jobs 1-6 and 12 on live data: scan results and a connection given through Robolectric's shadows. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class ScanJobsTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val wifi get() = shadowOf(app.getSystemService(Context.WIFI_SERVICE) as WifiManager)
    private var ctl: ActivityController<MainActivity>? = null
    /**
     * Kept lowercase: res uppercases it for the scan, while Sites.active.known is expected to hold
     * this lowercase form.
     */
    private val us = "78:45:58:a1:22:11"      // Ubiquiti, 5 GHz: the radio the phone is on

    /**
     * Auto-update and auto-switch are off, and every list filter starts off so the access point
     * page lists all four radios.
     */
    @Before fun setUp() {
        Prefs.init(app); Prefs.internetHost = "127.0.0.1"; Prefs.dnsName = "localhost"
        Prefs.autoUpdate = false; Prefs.autoSwitch = false; Prefs.activeSite = "default"
        Prefs.band = "all"; Prefs.onlyMine = false; Prefs.groupByAp = true; Prefs.hideHidden = false
        Demo.on = false
        // Monitor keeps the context of the first test that ran in this JVM; it must read this one's Wi-Fi.
        Monitor::class.java.getDeclaredField("app").apply { isAccessible = true }.set(null, app)
        Monitor.conn = Conn(); Monitor.events.clear(); Monitor.history.clear()
        Scanner.aps.clear()
        Sites.init(app)
        // The active site loses its labels, known APs, SSIDs and drop reset time, so no earlier
        // test's data filters or renames anything.
        Sites.active.run { labels.clear(); known.clear(); ssids.clear(); dropsClearedAt = 0 }
        Oui.load(app)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, "android.permission.NEARBY_WIFI_DEVICES")
        // Our radio starts at -50 dBm, the level the find meter reads first.
        scan(-50)
    }

    /**
     * ctl is null if a test never started a page.
     */
    @After fun tearDown() { ctl?.pause()?.stop()?.destroy() }

    /**
     * Builds one information element from ints truncated to bytes; ext is the extension id, 0 by
     * default.
     */
    private fun el(id: Int, vararg b: Int, ext: Int = 0) =
        ScanResult.InformationElement(id, ext, ByteArray(b.size) { b[it].toByte() })

    private fun res(bssid: String, ssid: String, freq: Int, level: Int, caps: String,
                    vararg ie: ScanResult.InformationElement) = ScanResult().apply {
        // The BSSID is uppercased, as a scan would report it.
        BSSID = bssid.uppercase(); SSID = ssid; frequency = freq; this.level = level; capabilities = caps
        informationElements = arrayOf(*ie)
    }

    /** Four radios: ours (80 MHz, Wi-Fi 6, r/k/v, BSS load), a hidden and a 6 GHz one on the same AP, a neighbor. */
    private fun scan(ourLevel: Int) = wifi.setScanResults(listOf(
        res(us, "Shop", 5220, ourLevel, "[WPA2-PSK-CCMP][RSN-PSK+FT/PSK-CCMP][ESS]",
            el(192, 1, 42, 0), el(255, ext = 35), el(70, 2), el(127, 0, 0, 8), el(11, 12, 0, 128)),
        res("7a:45:58:a1:22:16", "", 5220, -60, "[RSN-PSK-CCMP][ESS]"),
        res("78:45:58:a1:22:17", "Shop", 5975, -65, "[RSN-SAE-CCMP][ESS]"),
        res("50:c7:bf:11:22:33", "Cafe", 2437, -70, "[ESS]")))

    /**
     * Joins our radio at -55 dBm, apart from its -50 scan level, so the Now page's history can be
     * checked for connection samples.
     */
    private fun connect() {
        wifi.setConnectionInfo(ShadowWifiInfo.newInstance().also { shadowOf(it).run {
            setSSID("Shop"); setBSSID(us); setRssi(-55); setFrequency(5220); setNetworkId(1) } })
        wifi.setDhcpInfo(DhcpInfo().apply { ipAddress = 0x0500000A; gateway = 0x0100007F })
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Broadcasts SCAN_RESULTS_AVAILABLE_ACTION so the receivers read the shadow's scan results,
     * then runs the looper.
     */
    private fun heard() { app.sendBroadcast(Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)); idle() }

    /**
     * The controller is kept in ctl for tearDown and screen.
     */
    private fun start(page: String): MainActivity {
        ctl = Robolectric.buildActivity(MainActivity::class.java,
            Intent(app, MainActivity::class.java).putExtra("page", page)).setup()
        heard()
        return ctl!!.get()
    }

    /** Waits for Monitor's own 1 s tick (a background thread), then for the page's rebuild. */
    private fun until(what: () -> Boolean) {
        // An 8 s deadline polled every 50 ms; the assert fails if the condition still does not
        // hold.
        val end = System.currentTimeMillis() + 8000
        while (!what() && System.currentTimeMillis() < end) Thread.sleep(50)
        assertTrue(what())
        // Two seconds of looper time let the page rebuild from the new state.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
    }

    private fun texts(v: View): List<String> = when (v) {
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        is TextView -> listOf(v.text.toString())
        else -> emptyList()
    }
    private fun views(v: View): List<View> =
        listOf(v) + (if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList())
    private inline fun <reified T : View> all(v: View) = views(v).filterIsInstance<T>()
    private fun screen() = ctl!!.get().window.decorView
    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog().window!!.decorView
    private fun shows(v: View, s: String) = texts(v).joinToString("\n").let { assertTrue(it, it.contains(s)) }
    /**
     * Climbs from the matching TextView to the first clickable ancestor, so labels inside
     * clickable rows can be clicked.
     */
    private fun click(v: View, s: String) {
        var t: View = all<TextView>(v).first { it.text.toString() == s }
        while (!t.isClickable) t = t.parent as View
        t.performClick(); idle()
    }
    /**
     * Lays out at a fixed 400 by 300 and draws into a bitmap-backed canvas, returned so its
     * shadow's paint history can be counted.
     */
    private fun draws(v: View) = Canvas(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888)).also {
        v.layout(0, 0, 400, 300); v.draw(it) }

    @Test fun nowPageShowsConnectionSignalGraphAndChecklist() {
        connect()
        start("now")
        // Waits for an 80 MHz width and at least two history samples at the connection's -55 dBm.
        until { Monitor.conn.width == 80 && Monitor.history.count { it.second == -55 } >= 2 }
        val s = screen()
        shows(s, "Shop")
        shows(s, "-55 dBm")
        shows(s, "5 GHz · channel 44 · 80 MHz · Wi-Fi 6")
        shows(s, "10.0.0.5")
        shows(s, "Signal history")
        shows(s, "Check, step by step")
        val graph = all<SignalGraph>(s).single()
        // Two grid lines and the dashed one, then the signal itself.
        assertTrue(shadowOf(draws(graph)).linePaintHistoryCount > 3)
    }

    /**
     * Four radios are listed. 2.4 GHz leaves the neighbour only; hiding the hidden radio leaves 3;
     * limiting to the site's "Shop" SSID leaves the two Shop radios. Grouping by AP heads the
     * neighbour with its BSSID and SSID.
     */
    @Test fun accessPointsListEachRadioAndEachFilterChangesIt() {
        start("aps")
        val s = screen()
        shows(s, "4 radio(s) heard")
        shows(s, "Ubiquiti")
        shows(s, "5 GHz ch 44/80 · Wi-Fi 6 · WPA2-Personal · 802.11r/k/v · 12 clients · 50% busy")
        shows(s, "6 GHz ch 5/20 · WPA3-Personal")
        shows(s, "2.4 GHz ch 6/20 · Open")
        click(s, "2.4 GHz"); shows(s, "1 radio(s) heard"); click(s, "All bands")
        click(s, "Hide hidden"); shows(s, "3 radio(s) heard"); click(s, "Hide hidden")
        Sites.active.ssids += "Shop"
        click(s, "This site only"); shows(s, "2 radio(s) heard"); click(s, "This site only")
        click(s, "Group by AP"); shows(s, "50:C7:BF:11:22:33 · Cafe")
    }

    @Test fun detailsOursAndNotOursMoveTheApInAndOutOfKnown() {
        start("aps")
        // The 6 GHz radio comes out of the scan before its siblings.
        click(screen(), "6 GHz ch 5/20 · WPA3-Personal")
        shows(dialog(), "78:45:58:A1:22:17")
        click(dialog(), "Ours")
        // "Ours" marks every radio of that AP as known, including the hidden one; "Not ours"
        // removes them all.
        assertEquals(setOf(us, "7a:45:58:a1:22:16", "78:45:58:a1:22:17"), Sites.active.known)
        click(screen(), "6 GHz ch 5/20 · WPA3-Personal")
        click(dialog(), "Not ours")
        assertTrue(Sites.active.known.isEmpty())
    }

    @Test fun labelShowsInListDropsAndReport() {
        Monitor.events += Ev(System.currentTimeMillis(), "drop", "Shop", us, -80, site = "default")
        Sites.setLabel(us, "Till")      // labelled while not yet in the scan, so keyed by its BSSID
        start("aps")
        click(screen(), "Shop")
        click(dialog(), "Label")
        all<EditText>(dialog()).single().setText("Front desk")
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        shows(screen(), "Front desk")
        // A new intent switches the same activity to the Now page.
        ctl!!.newIntent(Intent().putExtra("page", "now")); idle()
        shows(screen(), "Drops by access point")
        shows(screen(), "Front desk")
        click(screen(), "\u21ea")
        val chooser = shadowOf(app).nextStartedActivity
        @Suppress("DEPRECATION")
        val sent = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        // The report lists the drop under the label rather than the BSSID.
        assertTrue(sent, sent.contains("Front desk: 1, avg -80 dBm"))
    }

    @Test fun findMeterFollowsTheRadiosSignal() {
        start("aps")
        click(screen(), "Shop")
        click(dialog(), "Find")
        val meter = all<FindMeter>(dialog()).single()
        // The first reading comes from the -50 dBm scan in setUp; a new scan at -61 plus a
        // broadcast updates it.
        assertEquals(-50, meter.current())
        scan(-61); heard()
        assertEquals(-61, meter.current())
    }

    @Test fun channelsPageDrawsAndTabulatesEachBand() {
        start("channels")
        val s = screen()
        val graphs = all<ChannelGraph>(s)
        // One graph per band, each drawn with at least one path.
        assertEquals(3, graphs.size)
        graphs.forEach { assertTrue(shadowOf(draws(it)).pathPaintHistoryCount > 0) }
        for (t in listOf("2.4 GHz", "5 GHz", "6 GHz", "Channel 6", "Channel 44", "Channel 5")) shows(s, t)
        // The channel 44 row names both radios there with their levels.
        shows(s, "Shop -50, hidden -60")
    }

    @Test fun lostConnectionIsLoggedToastedAndListedAsADrop() {
        connect()
        start("now")
        until { Monitor.conn.connected }
        // An empty WifiInfo reads as disconnected, so the earlier link counts as a drop.
        wifi.setConnectionInfo(ShadowWifiInfo.newInstance())
        until { Monitor.events.any { it.type == "drop" && it.bssid == us } }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Wi-Fi dropped from"))
        // The average level is the connection's -55 dBm.
        shows(screen(), "1 drop(s) · avg -55 dBm")
    }
}

/*
 * Drives MainActivity under Robolectric through the survey, ping, log, sites, share, menu, launch
 * and demo flows, checking visible text, dialogs, toasts and the shared singletons Prefs, Monitor,
 * Sites, Survey and Scanner. Before each test, reset calls Prefs.init first, then sets known
 * values and nulls cached fields by reflection so the stores load from the new application's
 * files. start launches the activity with extras and records its controller so stop can tear it
 * down. Helpers walk the view tree to find text by exact match, click it and run the main looper.
 * waitFor polls in real time because Monitor works on its own threads.
 */
package com.ixsaria.apscout

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.net.DhcpInfo
import android.net.NetworkCapabilities
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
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
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWifiInfo

/** Jobs 7, 10, 11, 13, 14, 19, 20 and 21 of shared/JOBS.md, each run from MainActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class JobsTest {
    /**
     * A getter rather than a stored value, so every access returns the application Robolectric
     * made for the test that is running.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Prefs.init must come before any other Prefs write. The loopback hosts keep ping and DNS
     * checks on this machine, and the update feed points at a local port.
     */
    @Before fun reset() {
        Prefs.init(app)
        Prefs.internetHost = "127.0.0.1"; Prefs.dnsName = "localhost"
        Updater.feedUrl = "http://127.0.0.1:9/latest"
        // Every test starts on the default site with auto-switch on, light theme, screen kept on
        // and 10 s scans; the launch test overrides some of these after reset.
        Prefs.activeSite = "default"; Prefs.autoSwitch = true; Prefs.theme = "light"; Prefs.keepScreenOn = true; Prefs.scanSec = 10
        // The voice goal and pass layer are what the survey test expects first, and walking and
        // pinging both tick every 500 ms. throttleExplained is false so the scan-limit note can
        // show again.
        Prefs.surveyGoal = "voice"; Prefs.surveyLayer = "pass"; Prefs.walkMs = 500; Prefs.pingMs = 500; Prefs.throttleExplained = false
        Demo.on = false
        // Each test has a new app and files: the stores load again from them, as after a restart.
        Monitor.stop(); unload(Monitor, "app"); Monitor.events.clear(); Monitor.pings.clear(); Monitor.conn = Conn(); Monitor.dnsOk = null
        // Nulling Sites.file and clearing the list makes the next access load the sites again.
        unload(Sites, "file"); Sites.list.clear()
        // An empty siteId makes Survey load again on ensure, as the plan test relies on. Scanner
        // starts with no APs and no refused scans.
        Survey.siteId = ""; Scanner.aps.clear(); Scanner.refusedCount = 0
        // Location and nearby-Wi-Fi are granted so the location prompt stays away; only the launch
        // test denies fine location.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, "android.permission.NEARBY_WIFI_DEVICES")
    }
    /**
     * Controllers of every activity a test started, torn down in stop.
     */
    private val started = ArrayList<ActivityController<MainActivity>>()
    /**
     * Each activity is paused, stopped and destroyed in that order, and Monitor is stopped last so
     * its threads do not run on into the next test.
     */
    @After fun stop() { started.forEach { it.pause().stop().destroy() }; Monitor.stop() }

    /**
     * Sets private field f of o to null by reflection; getDeclaredField throws
     * NoSuchFieldException if the name does not match.
     */
    private fun unload(o: Any, f: String) = o.javaClass.getDeclaredField(f).apply { isAccessible = true }.set(o, null)

    /**
     * Returns the controller of a MainActivity that has been created, started and resumed, with
     * the looper idled for 100 ms afterwards.
     */
    private fun start(vararg extras: Pair<String, Any>): ActivityController<MainActivity> {
        val i = Intent(app, MainActivity::class.java)
        // Booleans go in as boolean extras and every other value as its string, so "page" to
        // "survey" arrives as a String and "demo" to true as a boolean.
        for ((k, v) in extras) if (v is Boolean) i.putExtra(k, v) else i.putExtra(k, v.toString())
        // The controller is recorded for stop before idle lets work posted during setup run.
        return Robolectric.buildActivity(MainActivity::class.java, i).setup().also { started += it; idle() }
    }
    /**
     * Advances the main looper's clock by ms, default 100, running whatever falls due.
     */
    private fun idle(ms: Long = 100) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    /** Lets [ms] pass for the clock the ticks read as well as for the main looper. */
    private fun later(ms: Long) { Thread.sleep(ms); idle(ms) }
    /** Waits (real time, for Monitor's threads) until ok() holds. */
    private fun waitFor(ok: () -> Boolean) {
        // Deadline of 15 s of real time. Each loop sleeps 100 ms and idles 100 ms, so UI updates
        // that Monitor posts to the main looper get to run between checks. Once the deadline
        // passes, the assert fails with "timed out".
        val end = System.currentTimeMillis() + 15_000
        while (!ok()) { assertTrue("timed out", System.currentTimeMillis() < end); Thread.sleep(100); idle() }
    }

    /** The phone joins [ssid]; the gateway is this machine. */
    private fun wifi(ssid: String) {
        // SSID, BSSID, RSSI, a 5180 MHz frequency and a network id become the connection info that
        // Monitor reads as the joined network.
        val wi = ShadowWifiInfo.newInstance()
        shadowOf(wi).apply { setSSID(ssid); setBSSID("0a:11:22:33:44:55"); setRssi(-60); setFrequency(5180); setNetworkId(1) }
        val wm = app.getSystemService(WifiManager::class.java)
        shadowOf(wm).setConnectionInfo(wi)
        // The gateway address is what the ping page later shows as 127.0.0.1.
        shadowOf(wm).setDhcpInfo(DhcpInfo().apply { gateway = 0x0100007f; ipAddress = 0x0a00a8c0 })
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        // The active network is given Wi-Fi transport so connectivity checks see a Wi-Fi link.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance()
            .also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) })
    }

    /**
     * Depth-first, pre-order: the view itself, then each child's subtree in child order.
     */
    private fun views(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
    /**
     * Only TextViews that are shown count; isShown is false if the view or any ancestor is not
     * visible.
     */
    private fun texts(v: View) = views(v).filterIsInstance<TextView>().filter { it.isShown }.map { it.text.toString() }
    private fun texts(a: Activity) = texts(a.window.decorView)
    /**
     * First shown TextView whose text equals s exactly; first throws NoSuchElementException if
     * there is none.
     */
    private fun view(a: Activity, s: String) = views(a.window.decorView).first { it is TextView && it.isShown && it.text.toString() == s }
    private fun click(a: Activity, s: String) { view(a, s).performClick(); idle() }
    /** The value beside each row labelled [label]. */
    private fun values(a: Activity, label: String) = views(a.window.decorView)
        .filter { it is TextView && it.text.toString() == label && it.parent is LinearLayout && (it.parent as LinearLayout).childCount == 3 }
        .map { ((it.parent as LinearLayout).getChildAt(2) as TextView).text.toString() }
    /**
     * Latest AlertDialog that was shown; the cast fails if none has been shown.
     */
    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
    private fun press(which: Int) { dialog().getButton(which).performClick(); idle() }
    /**
     * Clicks list item i of the latest dialog, for dialogs built from a list of items.
     */
    private fun item(i: Int) { shadowOf(dialog()).clickOnItem(i); idle() }
    /**
     * EditTexts of the latest dialog in view order, so fields()[0] is the topmost.
     */
    private fun fields() = views(dialog().window!!.decorView).filterIsInstance<EditText>()
    private fun chooserText(a: Activity): String {
        // nextStartedActivity takes the intent off the queue, so each call reads the next started
        // activity.
        val i = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, i.action)
        // The shared text sits in the intent wrapped inside the chooser, not in the chooser
        // itself.
        return i.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT)!!
    }

    // ---- Survey (job 7) ----
    private fun surveyView(a: Activity) = views(a.window.decorView).filterIsInstance<SurveyView>().first()
    /**
     * Draws the survey view into a bitmap of its own size. Drawing also makes the view compute its
     * box, and the bitmaps are compared when the layer changes.
     */
    private fun draw(sv: SurveyView) = Bitmap.createBitmap(sv.width, sv.height, Bitmap.Config.ARGB_8888).also { sv.draw(Canvas(it)) }
    /**
     * Turns fractions of the plan into pixels inside sv.box. For example, nx 0.1 on a box 500 px
     * wide starting at 20 gives x = 20 + 50 = 70.
     */
    private fun tap(a: Activity, nx: Float, ny: Float) {
        val sv = surveyView(a); draw(sv)      // lays out the plan's box
        val b = sv.box
        // Only an ACTION_UP event is sent, at time 0 with no meta state.
        sv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, b.left + nx * b.width(), b.top + ny * b.height(), 0))
        idle()
    }
    /**
     * Registers bytes for uri, taps "Load floor plan", checks that an OPEN_DOCUMENT request went
     * out, then answers that request with RESULT_OK and uri.
     */
    private fun pick(a: MainActivity, uri: Uri, bytes: ByteArray) {
        shadowOf(a.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(bytes) }
        click(a, "Load floor plan")
        val asked = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, asked.action)
        shadowOf(a).receiveResult(asked, Activity.RESULT_OK, Intent().setData(uri)); idle()
    }

    /**
     * A non-image gives a toast and leaves Survey.image null. A 200 by 100 grey PNG then sets the
     * width and floor refW to 200, and the same image loads again after Survey is reset.
     */
    @Test fun surveyPlanLoadsIsKeptAndScaleIsSet() {
        val a = start("page" to "survey").get()
        pick(a, Uri.parse("content://test/notapicture"), "not a picture".toByteArray())
        assertEquals("That picture couldn't be opened. Try a PNG or JPG.", ShadowToast.getTextOfLatestToast())
        assertNull(Survey.image)

        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)
            .apply { eraseColor(Color.GRAY) }.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        pick(a, Uri.parse("content://test/plan.png"), png)
        assertEquals(200, Survey.image!!.width)
        assertEquals(200, Survey.floor().refW)
        assertTrue(texts(a).contains("Change plan"))
        Survey.siteId = ""; Survey.image = null; Survey.ensure()        // loads again from the kept file
        assertEquals(200, Survey.image?.width)      // decodeFile under Robolectric needs --add-opens java.base/java.io

        // Two taps 0.3 of the plan's width apart (60 px); a blank distance is ignored, 30 ft sets 0.5 ft/px.
        for (ft in listOf("", "30")) {
            // Each pass starts a new pair of taps; the label beside the "Scale" row shows whether
            // a scale is stored.
            click(a, "Set scale"); idle()
            tap(a, 0.1f, 0.5f); tap(a, 0.4f, 0.5f)
            assertEquals("How far apart are those two points?", shadowOf(dialog()).title.toString())
            // The blank first pass must leave the scale unset, and the second pass stores it.
            fields()[0].setText(ft); press(AlertDialog.BUTTON_POSITIVE)
            assertEquals(if (ft.isEmpty()) "not set - tap Set scale" else "set", values(a, "Scale").single())
        }
        // With a tolerance of 0.01.
        assertEquals(0.5, Survey.ftPerPx(), 0.01)
        assertTrue(texts(a).contains("Set scale"))
    }

    /**
     * Three taps at x 0.2, 0.5 and 0.8. The first is taken while disconnected, the second while
     * the lost ping is still within 5 s, and the third after loss returns to 0. Under the voice
     * goal none of the three pass; under basic coverage one of three passes, shown as 33%.
     */
    @Test fun surveyReadingsWalkUndoClearGoalsAndLayers() {
        val a = start("page" to "survey").get()
        tap(a, 0.2f, 0.5f)                          // weak: no Wi-Fi
        assertEquals("Not connected: recorded as no signal", ShadowToast.getTextOfLatestToast())
        waitFor { Monitor.pings.isNotEmpty() }      // a gateway ping lost while not connected
        wifi("Shop"); waitFor { Monitor.conn.connected }
        tap(a, 0.5f, 0.5f)                          // one AP, with that loss in the last 5 s
        // Loss for "gw" over the last 5 000 ms must be back to 0.0 before the third, clean tap.
        waitFor { Monitor.stats("gw", 5_000).loss == 0.0 }
        tap(a, 0.8f, 0.5f)                          // one AP, clean
        val rows = listOf("Passes", "Signal too weak", "No backup AP to roam to", "Slow or losing packets")
        assertTrue(texts(a).contains("Result: 0% pass (3 readings)"))
        // Voice goal: 0 pass, 1 too weak (the unconnected tap), 2 with no backup AP, 0 slow.
        assertEquals(listOf("0", "1", "2", "0"), rows.map { values(a, it).single() })
        click(a, "Basic / guest coverage")        // no second AP needed, 5% loss allowed
        assertTrue(texts(a).contains("Result: 33% pass (3 readings)"))
        // Basic goal: the clean reading passes, the lossy one now counts as slow, and the backup
        // row drops to 0.
        assertEquals(listOf("1", "1", "0", "1"), rows.map { values(a, it).single() })
        // Snapshot under the "pass" layer; after switching to "signal" the drawing must differ.
        val pass = draw(surveyView(a))
        click(a, "Signal"); idle()
        assertEquals("signal", Prefs.surveyLayer)
        assertFalse(pass.sameAs(draw(surveyView(a))))

        // Walk: readings taken on the way spread evenly from the start tap to the turn tap.
        click(a, "Walk mode"); tap(a, 0.1f, 0.2f)
        // Sleeps for real as well as idling, so about 2 s pass for the walk ticks (Prefs.walkMs is
        // 500); at least three walk readings are expected.
        later(1_000); later(1_000)
        tap(a, 0.9f, 0.2f); click(a, "Stop walk")
        // drop(3) skips the three readings tapped earlier.
        val walk = Survey.readings.drop(3)
        assertTrue(walk.size >= 3 && walk.all { it.walk && Math.abs(it.y - 0.2f) < 0.01f })
        assertEquals(0.1f, walk.first().x, 0.01f); assertEquals(0.9f, walk.last().x, 0.01f)
        click(a, "Undo")                             // the walked stretch goes as one
        assertEquals(3, Survey.readings.size)
        // A single tapped reading is removed, going from 3 to 2.
        click(a, "Undo")
        assertEquals(2, Survey.readings.size)
        // Clear floor asks for confirmation; the positive button empties the readings.
        click(a, "Clear floor"); press(AlertDialog.BUTTON_POSITIVE)
        assertTrue(Survey.readings.isEmpty())
    }

    /**
     * Long-pressing a floor opens its rename dialog, and the neutral button deletes. With one
     * floor left that button is hidden.
     */
    @Test fun surveyFloorsAddRenameDelete() {
        val a = start("page" to "survey").get()
        view(a, "Floor 1").performLongClick(); idle()
        assertEquals(View.GONE, dialog().getButton(AlertDialog.BUTTON_NEUTRAL).visibility)   // the last floor stays
        press(AlertDialog.BUTTON_NEGATIVE)
        // The added floor becomes the selected one.
        click(a, "+ Floor"); fields()[0].setText("Mezzanine"); press(AlertDialog.BUTTON_POSITIVE)
        assertEquals(Sites.active.floors.last().id, Survey.floorId)
        view(a, "Mezzanine").performLongClick(); idle()
        fields()[0].setText("Upstairs"); press(AlertDialog.BUTTON_POSITIVE)
        view(a, "Upstairs").performLongClick(); idle()
        // Delete, then confirm. Selection falls back to the remaining floor, "f1".
        press(AlertDialog.BUTTON_NEUTRAL); press(AlertDialog.BUTTON_POSITIVE)
        assertEquals(listOf("Floor 1"), Sites.active.floors.map { it.name })
        assertEquals("f1", Survey.floorId)
    }

    // ---- Ping (job 10) ----
    @Test fun pingPageShowsDelayLossJitterMosAndDns() {
        // Joins before start so Monitor sees a connected link from its first tick.
        wifi("Shop")
        val a = start("page" to "ping").get()
        waitFor { Monitor.conn.connected }; Monitor.pings.clear()       // samples of the joined link only
        // Waits until DNS has resolved and at least three gateway samples fall within the last 60
        // s.
        waitFor { Monitor.dnsOk == true && Monitor.stats("gw", 60_000).n >= 3 }
        click(a, "Ping")
        val t = texts(a)
        // The headings carry the hosts set in reset.
        assertTrue(t.contains("Gateway (127.0.0.1)") && t.contains("Internet (127.0.0.1)") && t.contains("DNS (localhost)"))
        assertTrue(values(a, "Average (last minute)").all { it.endsWith(" ms") })
        // Exactly two "Packet loss" rows are expected, both at 0%.
        assertEquals(listOf("0%", "0%"), values(a, "Packet loss"))
        assertTrue(values(a, "Jitter").all { it.endsWith(" ms") })
        // Each MOS value must be 4.x out of 4.4 and labelled excellent.
        assertTrue(values(a, "Call quality (MOS)").all { it.matches(Regex("4\\.\\d of 4\\.4 · excellent")) })
        assertTrue(values(a, "Result").single().startsWith("works · "))
    }

    // ---- Log (job 11) ----
    @Test fun logKeepsNotesAcrossRestartAndListsEventsNewestFirst() {
        // The events are added out of time order (3 s, 1 s and 2 s ago), so showing drop, roam,
        // connect proves the list is sorted newest first.
        val now = System.currentTimeMillis()
        Monitor.events += listOf(Ev(now - 3_000, "connect", "Shop", "0a:11:22:33:44:01", -60, site = "default"),
            Ev(now - 1_000, "drop", "Shop", "0a:11:22:33:44:02", -80, offlineMs = 5_000, site = "default"),
            Ev(now - 2_000, "roam", "Shop", "0a:11:22:33:44:02", -62, "0a:11:22:33:44:01", site = "default"))
        val mc = start("page" to "log")
        val t = texts(mc.get())
        assertTrue(t.contains("Connects, roams and drops (3)"))
        assertEquals(listOf("Dropped", "Roamed", "Connected"),
            t.filter { it.contains('\n') }.map { it.substringAfter('\n') }.filter { it in setOf("Dropped", "Roamed", "Connected") })
        (views(mc.get().window.decorView).first { it is EditText && it.hint == "Notes for this site" } as EditText)
            .setText("Closet behind the parts counter")
        // Runs 1 s of looper time after typing and before teardown.
        idle(1_000)
        // The first activity is torn down here and started is emptied so stop does not touch it
        // again. Nulling Sites.file forces the sites, with their notes, to load from disk on the
        // next start.
        mc.pause().stop().destroy(); started.clear()
        unload(Sites, "file"); Sites.list.clear()                        // the app starts again
        val b = start("page" to "log").get()
        assertEquals("Closet behind the parts counter",
            views(b.window.decorView).filterIsInstance<EditText>().first().text.toString())
    }

    // ---- Sites (job 13) ----
    @Test fun sitesAddEditLearnForgetDeleteAndAutoSwitch() {
        // Launched without a page extra.
        val a = start().get()
        // The header is the parent of the title view; clicking it opens the site chooser.
        val header = view(a, "AP Scout").parent as View
        header.performClick(); idle(); press(AlertDialog.BUTTON_POSITIVE)          // Add a site
        // The second field holds comma-separated SSIDs, split and trimmed: "Shop, Shop-Guest"
        // becomes ["Shop", "Shop-Guest"].
        fields()[0].setText("Riverside Honda"); fields()[1].setText("Shop, Shop-Guest"); press(AlertDialog.BUTTON_POSITIVE)
        val s = Sites.list.single { it.name == "Riverside Honda" }
        // A newly added site becomes the active one.
        assertEquals(s.id, Sites.active.id)
        assertEquals(listOf("Shop", "Shop-Guest"), s.ssids)
        // The header shows the site name followed by "  ▾".
        assertTrue(texts(a).contains("Riverside Honda  ▾"))

        header.performClick(); idle(); press(AlertDialog.BUTTON_NEUTRAL)          // Edit this site
        // A blank name keeps the old name, while the SSID list is replaced.
        fields()[0].setText(""); fields()[1].setText("Shop"); press(AlertDialog.BUTTON_POSITIVE)
        assertEquals("Riverside Honda", s.name)
        assertEquals(listOf("Shop"), s.ssids)

        // One AP is on the site's SSID and one is not, so learning can be told apart from adding
        // everything heard.
        Scanner.aps["0a:11:22:33:44:66"] = Ap("0a:11:22:33:44:66", "Shop", -55, 5180, 36, "5")
        Scanner.aps["0a:99:22:33:44:77"] = Ap("0a:99:22:33:44:77", "Neighbour", -70, 2412, 1, "2.4")
        // Edit, then Learn APs, then item 0 learns the APs heard now; only the BSSID on the site's
        // SSID "Shop" is kept.
        header.performClick(); idle(); press(AlertDialog.BUTTON_NEUTRAL); press(AlertDialog.BUTTON_NEUTRAL); item(0)
        assertEquals(setOf("0a:11:22:33:44:66"), s.known)
        // Item 1 forgets every known AP.
        header.performClick(); idle(); press(AlertDialog.BUTTON_NEUTRAL); press(AlertDialog.BUTTON_NEUTRAL); item(1)
        assertTrue(s.known.isEmpty())

        // Item 0 of the site chooser is the default, Unsorted site.
        header.performClick(); idle(); item(0)                                    // switch to Unsorted
        assertEquals("default", Sites.active.id)
        // With autoSwitch on, joining "Shop" makes the site that lists that SSID active again.
        wifi("Shop"); waitFor { Sites.active.id == s.id }                          // auto-switch

        // A drop is logged against the site about to be deleted.
        Monitor.events += Ev(System.currentTimeMillis(), "drop", "Shop", "0a:11:22:33:44:55", -80, site = s.id)
        header.performClick(); idle(); press(AlertDialog.BUTTON_NEUTRAL); press(AlertDialog.BUTTON_NEUTRAL); item(2)
        // Confirms the delete; the site's events must move to "default".
        press(AlertDialog.BUTTON_POSITIVE)
        assertTrue(Sites.list.none { it.id == s.id })
        assertTrue(Monitor.events.all { it.site == "default" })

        header.performClick(); idle(); press(AlertDialog.BUTTON_NEUTRAL)          // the default site can't be deleted
        // For the default site the neutral button is "Learn APs", not a delete.
        assertEquals("Learn APs", dialog().getButton(AlertDialog.BUTTON_NEUTRAL).text)
        press(AlertDialog.BUTTON_NEUTRAL)
        // The learn list has only these two items, with no delete entry.
        assertEquals(listOf("Learn the APs heard now", "Forget known APs"), shadowOf(dialog()).items.map { it.toString() })
    }

    // ---- Share (job 14) ----
    @Test fun shareSendsThePlainTextReport() {
        // A drop one minute old at -81 dBm on a lowercase BSSID.
        Monitor.events += Ev(System.currentTimeMillis() - 60_000, "drop", "Shop", "0a:11:22:33:44:55", -81, site = "default")
        val a = start().get()
        view(a, "\u21ea").performClick()
        val t = chooserText(a)
        assertTrue(t.startsWith("Wi-Fi report: Unsorted"))
        // The report includes the verdict that Diag computes for the current findings.
        assertTrue(t.contains(Diag.verdict(Diag.findings()).first) && t.contains("  Wi-Fi: not connected"))
        assertTrue(t.contains("\nFINDINGS\n") && t.contains("Wi-Fi best-practice audit: Unsorted"))
        // The drops section prints the BSSID in uppercase with a count and average level.
        assertTrue(t.contains("DROPS BY ACCESS POINT\n  0A:11:22:33:44:55: 1, avg -81 dBm"))
    }

    // ---- Menu: tell someone, manual, about (job 19) ----
    @Test fun menuTellsSomeoneOpensTheManualAndAbout() {
        val a = start().get()
        // Opens the overflow menu and calls its listener directly with item i, then idles.
        fun menu(i: Int) {
            view(a, "\u22ee").performClick()
            val m = ShadowPopupMenu.getLatestPopupMenu()
            shadowOf(m).onMenuItemClickListener.onMenuItemClick(m.menu.getItem(i)); idle()
        }
        // Item 7 shares text containing the download link.
        menu(7)
        assertTrue(chooserText(a).contains("https://northwind.example/downloads/APScout.apk"))
        menu(8)
        // Item 8 opens the manual as a link.
        assertEquals(Uri.parse("https://northwind.example/ap-scout"), shadowOf(a).nextStartedActivity.data)
        menu(9)
        // Item 9 shows the about dialog.
        assertEquals("AP Scout for Android 1.0", shadowOf(dialog()).title.toString())
    }

    // ---- Location prompt, throttle note, keep screen on, theme, Back (job 20) ----
    @Test fun launchPromptsExplainsThrottleOnceAndBackGoesToNow() {
        // Fine location is denied so the prompt shows; scans never succeed, so every scan is
        // refused.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(WifiManager::class.java)).setStartScanSucceeds(false)
        // A 2 s scan interval puts two refused scans within the 2.1 s waits below.
        Prefs.theme = "dark"; Prefs.keepScreenOn = false; Prefs.scanSec = 2
        val a = start().get()
        assertEquals("AP Scout needs Location", shadowOf(dialog()).title.toString())
        press(AlertDialog.BUTTON_POSITIVE)
        // The positive button asks for fine location.
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in shadowOf(a).lastRequestedPermission.requestedPermissions)
        // The root of the content view gets the dark theme's background colour.
        assertEquals(0xFF0F141A.toInt(), ((a.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)).background as ColorDrawable).color)
        // keepScreenOn false leaves FLAG_KEEP_SCREEN_ON clear.
        assertEquals(0, a.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        later(2_100)                                // the second refused scan
        val note = dialog()
        assertEquals("Android is limiting Wi-Fi scans", shadowOf(note).title.toString())
        press(AlertDialog.BUTTON_NEGATIVE)
        later(2_100)
        // After another refused scan, the same note is still the latest dialog and is hidden, so
        // the note appears only once.
        assertTrue(dialog() === note && !note.isShowing)

        click(a, "Log")
        assertTrue(texts(a).contains("Site notes"))
        // The first Back on the Log page returns to Now without finishing.
        @Suppress("DEPRECATION") a.onBackPressed(); idle()
        assertFalse(texts(a).contains("Site notes") || a.isFinishing)
        // Back on the Now page finishes the activity.
        @Suppress("DEPRECATION") a.onBackPressed()
        assertTrue(a.isFinishing)
    }

    // ---- Demo (job 21) ----
    @Test fun demoShowsTheSyntheticSiteUntilANewIntentSwitchesItOff() {
        // The boolean "demo" extra turns on the demo site.
        val mc = start("demo" to true, "page" to "survey")
        val a = mc.get()
        assertTrue(texts(a).contains("Riverside Motors · demo data  ▾"))
        // The demo survey holds 126 readings.
        assertTrue(texts(a).any { it.startsWith("Result: ") && it.endsWith("(126 readings)") })
        click(a, "Log")
        assertTrue(texts(a).contains("Connects, roams and drops (${Demo.events.size})"))
        // The notes field shows the demo site's notes.
        assertTrue(views(a.window.decorView).any { it is EditText && it.text.toString() == Demo.site.notes })

        // A new intent with demo false switches demo off without recreating the activity.
        mc.newIntent(Intent(app, MainActivity::class.java).putExtra("demo", false).putExtra("page", "survey"))
        later(1_100)                                // Monitor reads the live (unconnected) Wi-Fi
        assertFalse(Demo.on)
        // Demo APs are gone from the scanner.
        assertTrue(Scanner.aps.isEmpty())
        assertTrue(texts(a).contains("Unsorted  ▾") && texts(a).contains("Result: 0% pass (0 readings)"))
        click(a, "Log")
        assertTrue(texts(a).contains("Connects, roams and drops (0)"))     // the demo's link did not "drop"
    }
}

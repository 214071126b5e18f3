package com.ixsaria.apscout

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.io.File

/**
 * The app shows one page at a time under a scrolling tab bar:
 * Now / Access points / Channels / Survey / Best practices / Ping / Log.
 */
class MainActivity : Activity() {

    /**
     * The handler is bound to the main looper, so tick and the posted callbacks run on the UI
     * thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var running = false
    private var lastScan = 0L
    private var lastSync = 0L
    private var tickN = 0L          // counts seconds; some things refresh every other second

    private var auditCache: List<AuditItem>? = null
    private lateinit var banner: TextView
    private lateinit var content: LinearLayout
    private var pingGraph: PingGraph? = null
    private lateinit var root: LinearLayout
    private var scaling = false
    private lateinit var scroll: ScrollView
    private var sigGraph: SignalGraph? = null
    private lateinit var subtitle: TextView
    private var surveyView: SurveyView? = null
    private lateinit var tabScroll: HorizontalScrollView
    private lateinit var tabs: LinearLayout
    private var walkLastSnap = 0L
    private var walkOn = false

    private var page = "now"
    private val pages = listOf(
        PageInfo("now", "Now",
            "Your connection right now: signal, the AP you're on, the step-by-step check (Wi-Fi, IP, gateway, " +
            "internet, DNS), what's wrong and what to try, and drops by AP.", live = true),
        PageInfo("aps", "Access points",
            "Every access point the phone hears: name, network, signal, channel, Wi-Fi generation, fast-roaming " +
            "support and how busy it is. Tap one for details, Find (warmer / colder) and Label.", live = true),
        PageInfo("channels", "Channels",
            "Who is on which channel, per band. Overlapping humps share airtime and slow each other down.", live = true),
        PageInfo("survey", "Survey",
            "Walk the floor plan and tap where you stand: AP Scout builds pass / fail and coverage maps for " +
            "voice, handhelds or data.", live = false),
        PageInfo("audit", "Best practices",
            "Checks the site against Wi-Fi best practices (channels, widths, roaming, security, the controller's " +
            "settings) with step-by-step fixes for UniFi and Meraki.", live = false),
        PageInfo("ping", "Ping",
            "Live ping to the gateway and the internet: delay, loss, jitter and a call-quality score (MOS).", live = true),
        PageInfo("log", "Log",
            "Connects, roams and drops at this site, newest first, and your notes for the site.", live = false),
    )

    private class PageInfo(val key: String, val title: String, val tip: String, val live: Boolean)

    // Live graphs kept between rebuilds
    private val chanGraphs = HashMap<String, ChannelGraph>()

    /**
     * -1 never equals a list size, so the log page rebuilds on its first tick whatever the event
     * count.
     */
    private var eventsSeen = -1

    // Survey walk: points walked and readings not yet placed on the plan
    private val walkPts = ArrayList<Pair<Float, Float>>()
    private val walkPending = ArrayList<Reading>()

    private var apFilter = "all"

    private val saveNotes = Runnable { Sites.save() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        App.setCtx(applicationContext)
        Prefs.init(this)
        Demo.on = intent?.getBooleanExtra("demo", false) == true
        Ui.apply(this)
        Sites.init(this)
        Thread { Oui.load(this) }.start()           // vendor names, off the UI thread
        Guides.load(this)
        Monitor.init(this)
        // The drop callback posts its toast to the main thread.
        Monitor.onDrop = { r -> handler.post { Ui.toast(this, "Wi-Fi dropped from ${Diag.label(r.bssid)} at ${Fmt.dbm(r.rssi)}") } }

        // Scan-driven views refresh as results arrive, beyond the once-a-second tick
        Scanner.onResults = { if (page == "aps" || page == "channels") rebuild() }

        buildUi()
        // An unknown or missing page key from the intent falls back to "now".
        page = intent?.getStringExtra("page")?.takeIf { pages.any { p -> p.key == it } } ?: "now"
        showPage(page)

        Prefs.listen(prefListener)
        applyKeepOn()
        Updater.schedule(this)
        askPermissions()
        autoCheck()
        // Open a dialog named by the intent once the UI is up.
        intent?.getStringExtra("dialog")?.let { d ->
            handler.postDelayed({ openDialog(d) }, 1500)
        }
    }

    /**
     * A new intent for the running activity: switch demo mode, page or dialog as asked.
     */
    override fun onNewIntent(i: Intent) {
        super.onNewIntent(i)
        // Switching demo mode drops everything captured under the other mode.
        if (i.hasExtra("demo")) {
            // A switch happens only when the requested mode differs from the current one.
            // Repeating the same mode keeps all captured data.
            val d = i.getBooleanExtra("demo", false)
            if (d != Demo.on) {
                Demo.on = d
                Survey.setSiteId("")
                Scanner.aps.clear()
                auditCache = null
                Controller.siteChanged()
                updateSubtitle()
            }
        }
        i.getStringExtra("page")
            ?.takeIf { k -> pages.any { it.key == k } }
            ?.let { showPage(it) }
        i.getStringExtra("dialog")?.let { d -> handler.postDelayed({ openDialog(d) }, 1200) }
    }

    override fun onStart() { super.onStart(); visible = true }

    /** "Update and leave": install a downloaded update once the user leaves the app. */
    override fun onStop() {
        super.onStop()
        visible = false
        // Clearing readyUpdate before committing means a later onStop cannot install the same file
        // again.
        val f = readyUpdate
        if (f != null && Prefs.autoInstall) {
            readyUpdate = null
            // Installing runs off the UI thread, and any failure is swallowed so leaving the app
            // never crashes.
            Thread { runCatching { Updater.commit(applicationContext, f, true) } }.start()
        }
    }

    override fun onResume() {
        super.onResume()
        running = true
        Monitor.start()
        Scanner.register(this)
        // Zeroing lastScan makes the first tick after resuming scan at once instead of waiting out
        // the interval.
        lastScan = 0L
        // Removing any queued tick first keeps one tick chain only, even if onResume runs twice
        // without a pause in between.
        handler.removeCallbacks(tick)
        handler.post(tick)
        rebuild()
    }

    override fun onPause() {
        super.onPause()
        running = false
        handler.removeCallbacks(tick)
        Monitor.stop()
        Scanner.unregister(this)
        Monitor.save()
        // The tick loop stops on pause, so an active walk is finished here rather than left
        // recording.
        if (walkOn) finishWalk(null)
    }

    /**
     * The settings listener is removed so it does not outlive the activity.
     */
    override fun onDestroy() { Prefs.unlisten(prefListener); super.onDestroy() }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        Ui.apply(this)
        // The UI is rebuilt after a configuration change, and the current page is shown again.
        buildUi()
        showPage(page)
    }

    @Deprecated("Back goes to Now first, then closes the app")
    override fun onBackPressed() {
        if (page != "now") showPage("now")
        else super.onBackPressed()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Permissions may just have been granted, so the next tick scans immediately.
        lastScan = 0L
        rebuild()
    }

    @Deprecated("Activity result for the floor-plan picker")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == PICK_PLAN && resultCode == RESULT_OK && data != null) {
            val uri = data.data ?: return
            // takePersistableUriPermission throws when the picker's URI offers no persistable
            // grant. The plan still loads for this session.
            runCatching { contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION) }
            Survey.ensure()
            if (!Survey.setImage(this, uri)) {
                Ui.toast(this, "That picture couldn't be opened. Try a PNG or JPG.")
            } else {
                // The floor's reference width is taken from the loaded image, or 0 when no image
                // is held.
                Survey.floor().refW = Survey.image?.width ?: 0
                Sites.save()
                Ui.toast(this, "Floor plan loaded. Next: Set scale, so distances are in feet.")
            }
            showPage("survey")
        }
    }

    /** Reacts to settings changes: each key updates what it affects; anything else redoes the checks and the page. */
    private val prefListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        when (key) {
            "keepOn" -> applyKeepOn()
            // Survey settings take effect live: redraw the map and the survey page.
            "surveyGoal", "surveyRadiusFt", "surveyLayer" -> {
                surveyView?.invalidate()
                if (page == "survey") showPage("survey")
            }
            "updateHours", "autoUpdate" -> Updater.schedule(this)   // run on the new cadence
            "theme" -> { Ui.apply(this); buildUi(); showPage(page) }    // colours changed: rebuild the chrome
            "throttleExplained", "lastCheck" -> {}       // bookkeeping only
            "activeSite" -> {
                Controller.siteChanged()
                Survey.setSiteId("")
                auditCache = null                        // best-practice checks are redone for the new site
                lastSync = 0L                            // sync the new site's controller on the next tick
                updateSubtitle()
                showPage(page)
            }
            else -> { auditCache = null; if (page != "survey") rebuild() }
        }
    }

    // ----- Loop -----

    private val tick = object : Runnable {
        override fun run() {
            // Once running is false the tick does not repost itself, so the chain ends after a
            // pause even if a tick was already queued.
            if (!running) return
            tickN++

            // Scan on the user's interval; Android refuses requests past 4 per 2 minutes while throttling
            val now = System.currentTimeMillis()

            // The user's scan interval is clamped to 2..300 seconds before converting to ms, so a
            // setting of 1 still scans every 2000 ms and 900 scans every 300000 ms.
            val scanEvery = Prefs.scanSec.coerceIn(2, 300) * 1000L
            if (now - lastScan >= scanEvery) {
                lastScan = now
                if (!Scanner.request(this@MainActivity)) {
                    // Refused a few times in a row means the scan-throttle flag is on
                    if (Scanner.refusedCount >= 2) explainThrottle()
                }
            }

            // Pick the site that matches where we are
            Sites.autoDetect()

            // Sync with the site's controller on its own clock (not the scan loop). Skipped in demo.
            val ctlActive = Sites.active.ctl
            // While a sync is still in flight, no second one starts, however much time has passed.
            if (!Demo.on && ctlActive.kind.isNotEmpty() && !Controller.syncing
                && now - lastSync >= Prefs.syncSec.coerceIn(15, 3600) * 1000L) {
                lastSync = now
                // Only the pages showing controller data are rebuilt when the sync finishes.
                Controller.sync { if (page == "aps" || page == "now") rebuild() }
            }

            // Walk the floor plan while recording
            if (walkOn && now - walkLastSnap >= Prefs.walkMs.coerceIn(500, 10000)) {
                walkLastSnap = now
                // Readings wait in walkPending until they are placed on the plan.
                walkPending += Survey.snap(0f, 0f, true)
            }

            // Refresh the page in view: live pages every other second, the log when new events arrive
            val info = pages.firstOrNull { it.key == page }
            // tickN counts seconds, so live pages rebuild on even ticks only, about every 2
            // seconds.
            if (info != null && info.live && tickN % 2 == 0L) rebuild()
            // The log page has live = false, so it rebuilds here only when the site's event count
            // differs from eventsSeen.
            if (page == "log" && Monitor.siteEvents().size != eventsSeen) rebuild()

            handler.postDelayed(this, 1000)
        }
    }

    // ----- Platform glue -----

    private fun applyKeepOn() {
        if (Prefs.keepScreenOn) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    private fun askPermissions() {
        if (Demo.on) return     // demo mode needs no permissions
        val need = ArrayList<String>()
        if (checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            need += android.Manifest.permission.ACCESS_FINE_LOCATION
            // Android 12+ ignores a fine-location request unless coarse location is asked for in
            // the same request.
            need += android.Manifest.permission.ACCESS_COARSE_LOCATION
        }
        // NEARBY_WIFI_DEVICES only exists from API 33, so older versions never request it.
        if (Build.VERSION.SDK_INT >= 33 && checkSelfPermission("android.permission.NEARBY_WIFI_DEVICES") != PackageManager.PERMISSION_GRANTED) {
            need += "android.permission.NEARBY_WIFI_DEVICES"
        }
        if (need.isEmpty()) return
        // Explain why a Wi-Fi app needs Location before Android asks for it.
        AlertDialog.Builder(this)
            .setTitle("AP Scout needs Location")
            .setMessage(
                "Android only shows Wi-Fi scans, network names and access point MAC addresses to " +
                "apps that have Location permission. AP Scout uses it only to see Wi-Fi - it never " +
                "records where you are, and nothing leaves your phone.\n\n" +
                "On the next screen choose \"While using the app\" and \"Precise\"."
            )
            .setPositiveButton("Continue") { _, _ -> requestPermissions(need.toTypedArray(), 1) }
            .setNegativeButton("Not now", null)
            .show()
    }

    /** Called when we get throttled: explain the developer-options switch, once. */
    private fun explainThrottle() {
        if (Prefs.throttleExplained || Demo.on) return
        // The flag is stored before the dialog shows, so the explanation appears at most once even
        // if refusals continue.
        Prefs.throttleExplained = true
        AlertDialog.Builder(this)
            .setTitle("Android is limiting Wi-Fi scans")
            .setMessage(
                "Android lets an app scan only 4 times every 2 minutes, so the access point list " +
                "and Find update slowly.\n\n" +
                "To scan as often as you like (recommended for surveys and Find):\n" +
                "1. Settings > About phone > Software information, tap Build number 7 times.\n" +
                "2. Settings > Developer options > turn OFF \"Wi-Fi scan throttling\".\n\n" +
                "AP Scout keeps working either way."
            )
            .setPositiveButton("Open Developer options") { _, _ ->
                runCatching { startActivity(Intent("android.settings.APPLICATION_DEVELOPMENT_SETTINGS")) }
            }
            .setNegativeButton("OK", null)
            .show()
    }

    /** The update found by the last check, if any. */
    private var pendingUpdate: UpdateInfo? = null
    private var updIcon: TextView? = null

    /** The downloaded-but-not-yet-installed update file; committed by onStop (update and leave). */
    private var readyUpdate: java.io.File? = null

    private fun autoCheck() {
        // Check for updates when auto-update is on and the interval has passed; otherwise just refresh the icon.
        if (!Demo.on && Prefs.autoUpdate && System.currentTimeMillis() - Prefs.lastUpdateCheck >= Prefs.updateHours * 3_600_000L) {
            checkUpdates(manual = false)
        } else {
            updateIcon()
        }
    }

    private fun checkUpdates(manual: Boolean) {
        if (manual) Ui.toast(this, "Checking for updates...")
        Updater.check(this) { update, error ->
            pendingUpdate = update
            showBanner()
            updateIcon()
            if (manual) {
                if (update != null) Updater.offer(this, update)
                else if (error != null) Ui.explain(this, "Couldn't check for updates",
                    "GitHub couldn't be reached: $error\n\nCheck the internet connection and try again.")
                else Ui.explain(this, "AP Scout is up to date",
                    "You have the newest version, ${Updater.currentVersion(this)}.")
            }
            // "Update and leave": on an automatic check, download the update in the background when it
            // can be installed without asking; onStop then installs it.
            if (update != null && !manual && Prefs.autoInstall && Updater.canUpdateSilently(this)) {
                Thread {
                    // A failed download yields null, which leaves readyUpdate empty so onStop
                    // installs nothing.
                    val f = runCatching { Updater.download(this, update) }.getOrNull()
                    // The result is handed back to the main thread before touching readyUpdate and
                    // the banner.
                    handler.post {
                        readyUpdate = f
                        if (f != null) {
                            banner.text = "AP Scout ${update.version} is ready - it installs by itself when you leave AP Scout (or tap to install now)"
                        }
                    }
                }.start()
            }
        }
    }

    /** Draw edge to edge with transparent bars on Android 11+; older versions get bars in the page background. */
    private fun setupBars() {
        // Reading decorView makes the window install its decor, if it has not yet, before the bar
        // settings below.
        window.decorView
        @Suppress("DEPRECATION")
        run {
            // A colour of 0 is fully transparent.
            window.statusBarColor = 0
            window.navigationBarColor = 0
            if (Build.VERSION.SDK_INT >= 30) {
                window.setDecorFitsSystemWindows(false)
                val lightBars = android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS or
                    android.view.WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
                // The mask limits the change to the two light-bar flags. A dark theme clears them,
                // giving light icons.
                window.insetsController?.setSystemBarsAppearance(
                    if (!Ui.dark) lightBars else 0,
                    lightBars
                )
            } else {
                // Before API 30 the bars are painted in the page background instead of being
                // transparent.
                window.statusBarColor = Ui.bg
                window.navigationBarColor = Ui.bg
                window.decorView.systemUiVisibility =
                    if (!Ui.dark) View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR else 0
            }
        }
    }

    companion object {
        private const val PICK_PLAN = 7
        /**
         * visible is set on the main thread in onStart/onStop. It is volatile so reads on other
         * threads see the latest value.
         */
        @Volatile var visible = false
    }

}

/*
 * Runs the whole app screen: a header, an update banner, a tab strip and one scrolling content
 * column that is emptied and refilled for the selected page. A one-second tick on the main handler
 * drives everything live. It asks for scans, picks the site, syncs the controller, records
 * walk-mode readings and redraws live pages; onResume starts the tick and onPause stops it. Every
 * page is drawn from shared objects (Monitor, Scanner, Sites, Survey, Controller, Audit), and
 * rebuild() is the one way to redraw it, reattaching cached custom views each time. Dialogs and
 * preference changes write into those same objects, then call rebuild() or showPage().
 */
package com.ixsaria.apscout

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.ScrollView
import android.widget.TextView
import java.io.File
import java.util.Locale
import kotlin.jvm.internal.Ref

/**
 * The app shows one page at a time under a scrolling tab bar:
 * Now / Access points / Channels / Survey / Best practices / Ping / Log.
 */
class MainActivity : Activity() {

    /**
     * Everything posted here runs on the main thread: the tick, the Find meter's redraw loop, the
     * delayed dialog openings and the results of background work. It is internal rather than
     * private, so other code in the module can reach it.
     */
    internal val handler = Handler(Looper.getMainLooper())
    /**
     * Gates the tick loop. onResume sets it before posting the tick, and onPause clears it. A tick
     * that is already queued when it turns false returns without reposting itself, which ends the
     * loop.
     */
    private var running = false
    /**
     * Time of the last scan request. It is reset to 0 in onResume and after a permission result,
     * so the next tick always scans, because the current time minus 0 exceeds any interval.
     */
    private var lastScan = 0L
    /**
     * Time the last controller sync was started. It is reset to 0 when the active site changes, so
     * the new site syncs on the next tick. saveController sets it to now, so the tick does not
     * start a second sync right after the one saveController starts.
     */
    private var lastSync = 0L
    /**
     * It is never reset, so it carries on across pauses. The first tick makes it 1 (odd, no live
     * refresh) and the second makes it 2 (refresh).
     */
    private var tickN = 0L          // counts seconds; some things refresh every other second

    /**
     * The last Audit.run() result for the Best practices page. pageAudit recomputes it only when
     * it is null, so anything that changes the site, the preferences, the demo mode or the
     * controller data sets it to null.
     */
    private var auditCache: List<AuditItem>? = null
    /**
     * The list order is the tab order. Each key is the value `page` takes and the value the
     * intent's "page" extra is checked against. The live flag decides whether the tick redraws the
     * page every other second.
     */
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

    /**
     * The tip becomes the tab's tooltip, with "Updates live." added when live is true.
     */
    private class PageInfo(val key: String, val title: String, val tip: String, val live: Boolean)

    /**
     * Number of site events when the Log was last drawn. No list size can equal -1, so the first
     * tick on the Log page always redraws it. pageLog keeps this value current.
     */
    private var eventsSeen = -1

    private var apFilter = "all"

    /**
     * Keeping one instance means a caller can cancel a pending post of it with
     * handler.removeCallbacks, which matches by identity.
     */
    internal val saveNotes = Runnable { Sites.save() }

    /**
     * The order matters. buildUi must run before showPage, because showPage reads the lateinit
     * `tabs` and `scroll` views that buildUi creates.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        App.ctx = applicationContext
        Prefs.init(this)
        // A missing extra or a null intent both give false, so the app starts in live mode unless
        // it is explicitly asked for demo mode.
        Demo.on = intent?.getBooleanExtra("demo", false) == true
        Ui.apply(this)
        Sites.init(this)
        Thread { Oui.load(this) }.start()           // vendor names, off the UI thread
        Guides.load(this)
        Monitor.init(this)
        // Posted through the handler, so the toast is shown on the main thread whatever thread
        // reports the drop.
        Monitor.onDrop = { r -> handler.post { Ui.toast(this, "Wi-Fi dropped from ${Diag.label(r.bssid)} at ${Fmt.dbm(r.rssi)}") } }

        // Scan-driven views refresh as results arrive, beyond the once-a-second tick
        Scanner.onResults = { if (page == "aps" || page == "channels") rebuild() }

        buildUi()
        // An unknown or missing "page" extra falls back to "now". For example, "page=foo" matches
        // no key, takeIf gives null, and the Now page opens.
        page = intent?.getStringExtra("page")?.takeIf { pages.any { p -> p.key == it } } ?: "now"
        showPage(page)

        // prefListener is kept in a field because SharedPreferences holds change listeners only
        // weakly; a lambda passed inline could be garbage-collected and stop firing. onDestroy
        // removes it.
        Prefs.listen(prefListener)
        applyKeepOn()
        Updater.schedule(this)
        // Does nothing in demo mode or when the permissions are already granted. Otherwise an
        // explanation dialog comes before the system prompt.
        askPermissions()
        // Either starts an automatic update check or just repaints the header icon.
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
        // Only the extras present on the new intent are acted on. A missing extra leaves that part
        // of the state as it is.
        super.onNewIntent(i)
        // Switching demo mode drops everything captured under the other mode.
        if (i.hasExtra("demo")) {
            // The extra is present here, so a false value switches back to live mode rather than
            // being ignored.
            val d = i.getBooleanExtra("demo", false)
            // Sending the mode that is already on clears nothing, so the captured data survives.
            if (d != Demo.on) {
                Demo.on = d
                Survey.siteId = ""
                // The scanned access points, the audit cache and the controller state from the
                // other mode are dropped, so every page redraws from the new mode's data alone.
                Scanner.aps.clear()
                auditCache = null
                Controller.siteChanged()
                Monitor.conn = Conn(); Monitor.pings.clear(); Monitor.history.clear()   // else the demo link "drops" into the live log
                // The header shows " · demo data" only in demo mode, so it must be redrawn after
                // the switch.
                updateSubtitle()
            }
        }
        // Checked against the page keys, as in onCreate. An unknown key is ignored and the current
        // page stays.
        i.getStringExtra("page")
            ?.takeIf { k -> pages.any { it.key == k } }
            ?.let { showPage(it) }
        // openDialog knows "find", "guides", "doc", "controller" and "sites"; any other name does
        // nothing.
        i.getStringExtra("dialog")?.let { d -> handler.postDelayed({ openDialog(d) }, 1200) }
    }

    override fun onStart() { super.onStart(); visible = true }

    /** "Update and leave": install a downloaded update once the user leaves the app. */
    override fun onStop() {
        super.onStop()
        visible = false
        // Cleared before the install thread starts, so a later onStop cannot commit the same file
        // a second time. The install is skipped unless Prefs.autoInstall is still on when the user
        // leaves.
        val f = readyUpdate
        if (f != null && Prefs.autoInstall) {
            readyUpdate = null
            // runCatching swallows any install failure on this thread. The file is already
            // forgotten, so the next automatic check has to download it again.
            Thread { runCatching { Updater.commit(applicationContext, f, true) } }.start()
        }
    }

    override fun onResume() {
        super.onResume()
        // Must be set before the tick is posted; otherwise the tick returns at once and never
        // reposts.
        running = true
        Monitor.start()
        Scanner.register(this)
        // Forces the first tick to request a scan straight away instead of waiting out the
        // interval.
        lastScan = 0L
        // Removing any queued tick first leaves exactly one tick chain, even if onResume runs
        // twice without an onPause in between.
        handler.removeCallbacks(tick)
        handler.post(tick)
        // Redraws at once, without waiting for the first live tick.
        rebuild()
    }

    override fun onPause() {
        super.onPause()
        // Cleared first, so a tick that runs before removeCallbacks takes effect still stops.
        running = false
        handler.removeCallbacks(tick)
        Monitor.stop()
        Scanner.unregister(this)
        Monitor.save()
        // Called with no end point, finishWalk places nothing, so readings taken since the last
        // tap are discarded and walk mode ends.
        if (walkOn) finishWalk(null)
    }

    /**
     * The listener is removed before super.onDestroy(), so no preference change reaches a
     * destroyed activity.
     */
    override fun onDestroy() { Prefs.unlisten(prefListener); super.onDestroy() }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        Ui.apply(this)
        // The whole view tree is rebuilt because colours and sizes may differ. buildUi also drops
        // the cached graphs and survey view, which belonged to the old tree.
        buildUi()
        showPage(page)
    }

    @Deprecated("Back goes to Now first, then closes the app")
    override fun onBackPressed() {
        // Back from any other page returns to Now; only Back on Now reaches the default behaviour,
        // which closes the activity.
        if (page != "now") showPage("now")
        else super.onBackPressed()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Runs whether the user granted or denied. After a grant, the next tick scans straight
        // away and the page drops its "Location is off" prompt.
        lastScan = 0L
        rebuild()
    }

    @Deprecated("Activity result for the floor-plan picker")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // PICK_PLAN is the request code pageSurvey passes to startActivityForResult. Other
        // results, cancellations and empty data are ignored.
        if (requestCode == PICK_PLAN && resultCode == RESULT_OK && data != null) {
            val uri = data.data ?: return
            // A persistable grant lets the plan be read again after a restart. runCatching covers
            // providers that offer no persistable grant, because takePersistableUriPermission then
            // throws SecurityException.
            runCatching { contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION) }
            // Called before any Survey state is touched, as pageSurvey also does.
            Survey.ensure()
            if (!Survey.setImage(this, uri)) {
                Ui.toast(this, "That picture couldn't be opened. Try a PNG or JPG.")
            } else {
                // refW records the width, in pixels, that the floor's scale is measured against.
                // surveyTap writes the same width when a scale is set.
                Survey.floor().refW = Survey.image?.width ?: 0
                Sites.save()
                Ui.toast(this, "Floor plan loaded. Next: Set scale, so distances are in feet.")
            }
            // The Survey page is redrawn whether or not the picture loaded, so the button label
            // and the plan reflect the result.
            showPage("survey")
        }
    }

    /** Reacts to settings changes: each key updates what it affects; anything else redoes the checks and the page. */
    private val prefListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        when (key) {
            "keepOn" -> applyKeepOn()
            // Survey settings take effect live: redraw the map and the survey page.
            "surveyGoal", "surveyRadiusFt", "surveyLayer" -> {
                // The map is redrawn even when the survey page is not shown; the page itself is
                // rebuilt only when it is in view.
                surveyView?.invalidate()
                if (page == "survey") showPage("survey")
            }
            "updateHours", "autoUpdate" -> Updater.schedule(this)   // run on the new cadence
            "theme" -> { Ui.apply(this); buildUi(); showPage(page) }    // colours changed: rebuild the chrome
            "throttleExplained", "lastCheck" -> {}       // bookkeeping only
            "activeSite" -> {
                // sitesDialog and siteEdit only set Prefs.activeSite; switching to the other site
                // happens here, when that change arrives.
                Controller.siteChanged()
                Survey.siteId = ""
                auditCache = null                        // best-practice checks are redone for the new site
                lastSync = 0L                            // sync the new site's controller on the next tick
                updateSubtitle()
                // showPage rather than rebuild, so the new site's page starts scrolled to the top.
                showPage(page)
            }
            else -> { auditCache = null; if (page != "survey") rebuild() }
        }
    }

    // ----- Loop -----

    private val tick = object : Runnable {
        // Each run does its work in a fixed order: scan, pick the site, sync the controller, take
        // a walk snapshot, redraw, then reschedule itself.
        override fun run() {
            // This is the only way the loop ends: once `running` is false, nothing reposts the
            // tick.
            if (!running) return
            tickN++

            // Scan on the user's interval; Android refuses requests past 4 per 2 minutes while throttling
            val now = System.currentTimeMillis()

            // The interval is clamped to 2–300 seconds. For example, a setting of 1 gives 2000 ms
            // and 600 gives 300000 ms.
            val scanEvery = Prefs.scanSec.coerceIn(2, 300) * 1000L
            if (now - lastScan >= scanEvery) {
                // Stamped before the request, so a refused request still waits a full interval
                // before the next try.
                lastScan = now
                // request() returns false when the scan is refused. explainThrottle shows its
                // dialog at most once, ever.
                if (!Scanner.request(this@MainActivity)) {
                    // Refused a few times in a row means the scan-throttle flag is on
                    if (Scanner.refusedCount >= 2) explainThrottle()
                }
            }

            // Pick the site that matches where we are
            Sites.autoDetect()

            // Sync with the site's controller on its own clock (not the scan loop). Skipped in demo.
            val ctlActive = Sites.active.ctl
            // Syncs only outside demo mode, with a controller configured, with no sync already
            // running, and after the sync interval, clamped to 15–3600 seconds. For example, a
            // setting of 5 s becomes 15000 ms.
            if (!Demo.on && ctlActive.kind.isNotEmpty() && !Controller.syncing
                && now - lastSync >= Prefs.syncSec.coerceIn(15, 3600) * 1000L) {
                // Stamped before the sync starts. Controller.syncing also keeps later ticks from
                // starting another sync while this one is still running.
                lastSync = now
                // rebuild() reposts itself to the main thread, so this callback may be called from
                // any thread.
                Controller.sync { if (page == "aps" || page == "now") rebuild() }
            }

            // Walk the floor plan while recording
            if (walkOn && now - walkLastSnap >= Prefs.walkMs.coerceIn(500, 10000)) {
                // The walk interval is clamped to 0.5–10 seconds. The readings are taken at 0,0
                // and held in walkPending; finishWalk later spreads them along the stretch between
                // two taps.
                walkLastSnap = now
                walkPending += Survey.snap(0f, 0f, true)
            }

            // Refresh the page in view: live pages every other second, the log when new events arrive
            val info = pages.firstOrNull { it.key == page }
            // Runs on even ticks only, so a live page is redrawn every two seconds. Pages marked
            // not live are left alone here.
            if (info != null && info.live && tickN % 2 == 0L) rebuild()
            // The Log is redrawn only when the number of site events changes. pageLog stores the
            // new count, so one change causes one redraw.
            if (page == "log" && Monitor.siteEvents().size != eventsSeen) rebuild()

            // Rescheduled after the work is done, so the period is one second plus however long
            // the tick took.
            handler.postDelayed(this, 1000)
        }
    }

    // ----- Platform glue -----

    private fun applyKeepOn() {
        // Follows the keepScreenOn preference; prefListener calls this again when "keepOn"
        // changes.
        if (Prefs.keepScreenOn) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    private fun askPermissions() {
        if (Demo.on) return     // demo mode needs no permissions
        val need = ArrayList<String>()
        // Coarse is requested alongside fine: on Android 12 and later, a request for fine location
        // must include coarse.
        if (checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            need += android.Manifest.permission.ACCESS_FINE_LOCATION
            need += android.Manifest.permission.ACCESS_COARSE_LOCATION
        }
        // NEARBY_WIFI_DEVICES is a runtime permission only from API 33, so older versions skip it.
        if (Build.VERSION.SDK_INT >= 33 && checkSelfPermission("android.permission.NEARBY_WIFI_DEVICES") != PackageManager.PERMISSION_GRANTED) {
            need += "android.permission.NEARBY_WIFI_DEVICES"
        }
        // With nothing missing, no dialog is shown.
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
        // The flag is saved before the dialog is shown, so the explanation appears once even if
        // the user dismisses it. Demo mode never shows it.
        if (Prefs.throttleExplained || Demo.on) return
        Prefs.throttleExplained = true
        // "Open Developer options" starts the settings screen inside runCatching, so a phone
        // without that screen does nothing instead of crashing.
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

    /** The downloaded-but-not-yet-installed update file; committed by onStop (update and leave). */
    private var readyUpdate: java.io.File? = null

    private fun autoCheck() {
        // Check for updates when auto-update is on and the interval has passed; otherwise just refresh the icon.
        if (!Demo.on && Prefs.autoUpdate && System.currentTimeMillis() - Prefs.lastUpdateCheck >= Prefs.updateHours * 3_600_000L) {
            // Runs only outside demo mode, with auto-update on, once updateHours have passed since
            // the last check. For example, 24 hours means 86,400,000 ms after
            // Prefs.lastUpdateCheck.
            checkUpdates(manual = false)
        } else {
            // Without a check, the icon is still repainted, so its tooltip shows when the app last
            // checked.
            updateIcon()
        }
    }

    /**
     * With manual set, the user gets a toast now and a dialog with the outcome; an automatic check
     * only updates the banner and icon, and may download the update in the background.
     */
    private fun checkUpdates(manual: Boolean) {
        if (manual) Ui.toast(this, "Checking for updates...")
        // pendingUpdate is replaced by each result, so an empty answer (no update, or an error)
        // clears an earlier one and hides the banner.
        Updater.check(this) { update, error ->
            pendingUpdate = update
            showBanner()
            updateIcon()
            // The manual outcomes are tried in order: an update is offered, else an error is
            // explained, else the user is told the version is current.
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
                // The download runs on its own thread. Its result goes back through the handler,
                // so readyUpdate and the banner are changed only on the main thread.
                Thread {
                    val f = runCatching { Updater.download(this, update) }.getOrNull()
                    handler.post {
                        // A failed download stores null here, which also forgets any earlier file,
                        // so onStop installs nothing.
                        readyUpdate = f
                        if (f != null) {
                            // showBanner, which buildUi and the next check both call, writes the
                            // plain "is available" text over this one.
                            banner.text = "AP Scout ${update.version} is ready - it installs by itself when you leave AP Scout (or tap to install now)"
                        }
                    }
                }.start()
            }
        }
    }

    /** Draw edge to edge with transparent bars on Android 11+; older versions get bars in the page background. */
    private fun setupBars() {
        // Touching decorView makes the window install its decor before the bar settings below are
        // applied.
        window.decorView
        @Suppress("DEPRECATION")
        run {
            // Bars are set transparent on every version first; versions before 11 then give them a
            // solid colour below.
            window.statusBarColor = 0
            window.navigationBarColor = 0
            if (Build.VERSION.SDK_INT >= 30) {
                // With this off, content draws behind the bars. root's insets listener in buildUi
                // pads the content back out from under them.
                window.setDecorFitsSystemWindows(false)
                val lightBars = android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS or
                    android.view.WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
                // The mask covers both light-bar flags. The value sets both in a light theme and
                // neither in a dark one, so the bar icons stay readable on either background.
                window.insetsController?.setSystemBarsAppearance(
                    if (!Ui.dark) lightBars else 0,
                    lightBars
                )
            } else {
                window.statusBarColor = Ui.bg
                window.navigationBarColor = Ui.bg
                // The same light and dark choice, made through the older visibility flags for
                // versions below 11.
                window.decorView.systemUiVisibility =
                    if (!Ui.dark) View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR else 0
            }
        }
    }

    companion object {
        /**
         * The request code for the floor-plan picker; onActivityResult acts only on this code.
         */
        private const val PICK_PLAN = 7
        @Volatile var visible = false
    }

    // Flat navigation: a HorizontalScrollView of pill buttons. No app bar, no bottom bar;
    // reports/guides/controller live in the overflow menu.
    private lateinit var root: LinearLayout
    /**
     * rebuild saves and restores its scroll position, so a live refresh does not jump back to the
     * top.
     */
    private lateinit var scroll: ScrollView
    private lateinit var content: LinearLayout
    private lateinit var tabScroll: HorizontalScrollView
    private lateinit var tabs: LinearLayout
    /**
     * Decides which page builder rebuild runs; showPage is the only place that changes it.
     */
    private var page = "now"

    /**
     * Cached custom views, reused across rebuilds so they keep their state. buildUi sets them to
     * null because they belong to the view tree it replaces.
     */
    private var sigGraph: SignalGraph? = null
    private var pingGraph: PingGraph? = null
    private var surveyView: SurveyView? = null

    private lateinit var subtitle: TextView     // name of the active site, in the header
    private lateinit var updIcon: TextView      // up-arrow in the header
    private lateinit var banner: TextView       // update banner, shown on every page
    /**
     * Set by each update check. It drives the banner's visibility and text and the header icon's
     * colour and tooltip.
     */
    private var pendingUpdate: UpdateInfo? = null

    private fun buildUi() {
        // Run on every rebuild of the tree, because a theme change alters the bar appearance.
        setupBars()
        val c = this

        val r = LinearLayout(c); r.orientation = LinearLayout.VERTICAL
        r.setBackgroundColor(Ui.bg)
        // root is the only view given to setContentView, so its padding keeps everything out from
        // under the bars.
        root = r
        // Keep the UI out from under the status and nav bars (and the camera cutout).
        // We sit inside the safe area here, so the background still runs to the very top edges.
        root.setOnApplyWindowInsetsListener { v, ins ->
            if (Build.VERSION.SDK_INT >= 30) {
                // On API 30 and later, the system bars and the display cutout are combined, so the
                // padding clears whichever is larger on each side.
                val m = ins.getInsets(WindowInsets.Type.systemBars() or
                        WindowInsets.Type.displayCutout())
                v.setPadding(m.left, m.top, m.right, m.bottom)
            } else {
                @Suppress("DEPRECATION")
                v.setPadding(ins.systemWindowInsetLeft, ins.systemWindowInsetTop,
                    ins.systemWindowInsetRight, ins.systemWindowInsetBottom)
            }
            // The insets are returned unconsumed, so child views can still read them.
            ins
        }

        // header: wordmark + name of the active site + more menu; the site is reachable here
        val header = LinearLayout(c)
        header.orientation = LinearLayout.HORIZONTAL
        header.gravity = Gravity.CENTER_VERTICAL
        header.setPadding(Ui.dp(c, 16), Ui.dp(c, 8), Ui.dp(c, 4), Ui.dp(c, 4))
        val wordmark = LinearLayout(c)
        wordmark.orientation = LinearLayout.VERTICAL
        wordmark.isClickable = true
        wordmark.background = Ui.ripple(null)
        wordmark.tooltipText = "The site you're working at. Tap to switch sites, add one, or " +
            "set its network names. Each site keeps its own APs, labels, floor plans, " +
            "controller and log."
        // Tapping the site name opens the sites dialog, the same one the menu's "Sites" item
        // opens.
        wordmark.setOnClickListener { sitesDialog() }
        wordmark.addView(Ui.text(c, "AP Scout", 22f, Ui.fore, true))
        // Kept to one ellipsized line, so a long site name cannot push the icons off the header.
        subtitle = Ui.text(c, "", 13f, Ui.muted).also {
            it.maxLines = 1
            it.ellipsize = TextUtils.TruncateAt.END
        }
        wordmark.addView(subtitle)
        // Width 0 with weight 1 gives the wordmark all the space the icons leave, which keeps the
        // icons at the right edge.
        header.addView(wordmark, LinearLayout.LayoutParams(0,
            ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        // Starts with an empty tip; updateIcon fills in the real tooltip right after.
        updIcon = iconText("\u2b06", "", { checkUpdates(true) })
        header.addView(updIcon)
        header.addView(iconText("\u21ea", "Share: send a plain-text Wi-Fi report of this site " +
            "(verdict, findings, best-practice review, drops) by email, text, Teams or a " +
            "ticket. Menu > Documents makes the PDF versions.") {
            shareReport()
        })
        header.addView(iconText("\u22ee", "More: documents and reports, Wi-Fi fix guides, the " +
            "UniFi / Meraki controller, sites, Find, settings, check for updates, tell " +
            "someone about AP Scout, and About.") { v -> showMenu(v) })
        r.addView(header)
        // The isInitialized guards in updateSubtitle, updateIcon and showBanner make them do
        // nothing until these views exist. Here they exist, so both calls take effect.
        updateSubtitle()
        // Keep the header up-arrow honest from the very first screen: paint what we already
        // know ("checked N ago") now.
        updateIcon()

        // update banner: shown on every page while an update is waiting
        banner = Ui.text(c, "", 14f, Color.WHITE, true).apply {
            setPadding(Ui.dp(c, 16), Ui.dp(c, 10), Ui.dp(c, 16), Ui.dp(c, 10))
            background = GradientDrawable().apply {
                setColor(Ui.accent); cornerRadius = Ui.dpf(c, 10f)
            }
            // Hidden until showBanner finds a pending update.
            visibility = View.GONE
            tooltipText = "A newer AP Scout is on GitHub. Tap to see what's new and update. " +
                "Your sites, labels and settings are kept."
            // Does nothing when no update is pending.
            setOnClickListener { pendingUpdate?.let { Updater.offer(this@MainActivity, it) } }
        }
        r.addView(banner, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT).apply {
            setMargins(Ui.dp(c, 12), Ui.dp(c, 4), Ui.dp(c, 12), Ui.dp(c, 4))
        })
        // Applies the current pendingUpdate, so a rebuilt tree still shows a waiting update. It
        // also puts back the plain text in place of the "ready" text.
        showBanner()

        // tab strip (scrolls horizontally)
        tabScroll = HorizontalScrollView(c).apply { isHorizontalScrollBarEnabled = false }
        tabs = LinearLayout(c).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(Ui.dp(c, 10), Ui.dp(c, 4), Ui.dp(c, 10), Ui.dp(c, 8))
        }
        // One tab per entry in `pages`. The tag holds the page key, which is what highlightTabs
        // compares with `page`.
        for (p in pages) {
            val tv = Ui.text(c, p.title, 14f, Ui.fore).apply {
                tag = p.key
                setPadding(Ui.dp(c, 14), Ui.dp(c, 8), Ui.dp(c, 14), Ui.dp(c, 8))
                tooltipText = p.title + ": " + p.tip + (if (p.live) "\n\nUpdates live." else "")
                // Every tab goes through showPage, so a running walk is ended when the user leaves
                // the Survey tab.
                setOnClickListener { showPage(p.key) }
            }
            tabs.addView(tv, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { marginEnd = Ui.dp(c, 6) })
        }
        tabScroll.addView(tabs)
        r.addView(tabScroll)

        // content
        scroll = ScrollView(c).apply { isFillViewport = true }
        content = LinearLayout(c).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(Ui.dp(c, 12), Ui.dp(c, 4), Ui.dp(c, 12), Ui.dp(c, 28))
        }
        scroll.addView(content)
        // Height 0 with weight 1 lets the scroll view fill whatever the header, banner and tabs
        // leave.
        r.addView(scroll, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            0, 1f))

        // Replaces any earlier tree, so views from a previous buildUi are no longer on screen.
        setContentView(r)

        // Reset cached views.
        sigGraph = null; pingGraph = null; chanGraphs.clear(); surveyView = null
    }

    // One tappable glyph in the header: ripple feedback, tooltip, and a content
    // description (the tip up to its colon) for screen readers.
    private fun iconText(glyph: String, tip: String, click: (View) -> Unit): TextView =
        Ui.text(this, glyph, 22f, Ui.fore, true).apply {
            gravity = Gravity.CENTER
            setPadding(Ui.dp(context, 12), Ui.dp(context, 6),
                Ui.dp(context, 12), Ui.dp(context, 6))
            tooltipText = tip
            // The tooltip up to its first colon becomes the description; for example, "Share: send
            // a ..." gives "Share". A tip with no colon is used whole.
            contentDescription = tip.substringBefore(":")
            background = Ui.ripple(null)
            isClickable = true
            setOnClickListener { click(it) }
        }

    // The site line under the wordmark: active site name + a tappable affordance.
    private fun updateSubtitle() {
        // Returns early if called before buildUi has created the header, for example from a
        // preference change.
        if (!::subtitle.isInitialized) return
        // The suffix marks demo mode, so demo data is never mistaken for a real site.
        subtitle.text = Sites.active.name + (if (Demo.on) " · demo data" else "") + "  ▾"
    }

    // Refresh the header up-arrow's colour and tooltip.
    private fun updateIcon() {
        if (!::updIcon.isInitialized) return
        // Both the colour and the tooltip depend only on whether an update is waiting.
        val pending = pendingUpdate != null
        updIcon.setTextColor(if (pending) Ui.accent else Ui.muted)
        // When no update is waiting, the time of the last check is added only if
        // Prefs.lastUpdateCheck is above 0, that is, if a check has ever run.
        updIcon.tooltipText = if (pending)
            "AP Scout ${pendingUpdate!!.version} is available (you have " +
                "${Updater.currentVersion(this)}). Tap to update - your sites and " +
                "settings are kept."
        else "No new update: you have AP Scout ${Updater.currentVersion(this)}" +
            (if (Prefs.lastUpdateCheck > 0L)
                ", last checked ${Fmt.ago(Prefs.lastUpdateCheck)}" else "") +
            ". Tap to check GitHub for a newer version now."
    }

    // Show/hide the full-width banner (it appears on every page while an update waits).
    private fun showBanner() {
        if (!::banner.isInitialized) return
        val u = pendingUpdate
        // A null pendingUpdate hides the banner; the text is written only when there is a version
        // to show.
        banner.visibility = if (u != null) View.VISIBLE else View.GONE
        if (u != null) banner.text = "AP Scout ${u.version} is available - tap to update"
    }

    // Highlight the matching pill and scroll it into view.
    private fun highlightTabs() {
        for (i in 0 until tabs.childCount) {
            val tv = tabs.getChildAt(i) as TextView
            // The tag holds a page key, so exactly one tab matches the current page.
            val sel = tv.tag == page
            tv.background = GradientDrawable().apply {
                cornerRadius = Ui.dpf(this@MainActivity, 18f)
                setColor(if (sel) Ui.chipSel else Ui.chipBg)
            }
            tv.setTextColor(if (sel) (if (Ui.dark) Color.WHITE else Ui.accent)
                else Ui.fore)
            tv.typeface = if (sel) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
            // Posted, so the scroll happens after layout has set the tab's left edge. The 40 dp
            // offset shows part of the previous tab, and the position is clamped at 0 for the
            // first tab.
            if (sel) tabScroll.post {
                tabScroll.smoothScrollTo((tv.left - Ui.dp(this, 40)).coerceAtLeast(0), 0)
            }
        }
    }

    // One overflow menu for everything that isn't a tab.
    private fun showMenu(anchor: View) {
        // Each item's id is its index in the list below, so the list order and the numbers in the
        // when branches must stay in step.
        val m = PopupMenu(this, anchor)
        listOf("Documents & reports", "Wi-Fi fix guides", "Find an access point",
               "UniFi / Meraki controller", "Sites", "Settings",
               "Check for updates", "Tell someone about AP Scout",
               "User manual & video", "About")
            .forEachIndexed { i, t -> m.menu.add(0, i, i, t) }
        m.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                0 -> openDialog("doc")
                1 -> openDialog("guides")
                2 -> openDialog("find")
                3 -> openDialog("controller")
                4 -> openDialog("sites")
                5 -> startActivity(Intent(this, SettingsActivity::class.java))
                6 -> checkUpdates(manual = true)
                7 -> tellSomeone()
                // A phone with no app to open links throws here; the catch ignores it.
                8 -> try {
                    startActivity(Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://northwind.example/ap-scout")))
                } catch (e: Throwable) {
                    // no app to open the link with
                }
                9 -> about()
            }
            // Returning true marks the click as handled.
            true
        }
        m.show()
    }

    private fun openDialog(d: String) {
        when (d) {
            "find" -> {
                // Prefers the access point the phone is connected to; otherwise it takes the
                // strongest one in the last scan, and null when nothing has been heard.
                val b = if (Monitor.conn.connected) Monitor.conn.bssid
                        else Scanner.current().maxByOrNull { it.rssi }?.bssid
                if (b == null) Ui.explain(this, "Find",
                    "No access point heard yet. Wait for a scan, then pick one on the " +
                    "Access points page and tap Find.")
                else findDialog(b)
            }
            "guides" -> guidesDialog()
            "doc" -> docDialog()
            "controller" -> controllerDialog()
            "sites" -> sitesDialog()
        }
    }

    private fun about() {
        Ui.explain(this, "AP Scout for Android " + Updater.currentVersion(this),
            "Wi-Fi troubleshooting for techs: find the AP that's dropping people, check " +
            "roaming and channels, walk a site survey, audit UniFi and Meraki sites against " +
            "best practice and hand the customer a report.\n\n" +
            "© Northwind Labs. Built with Claude (Anthropic).\n" +
            "The Windows version and the manual: northwind.example/ap-scout")
    }

    private fun tellSomeone() {
        val text = "Check out AP Scout - a Wi-Fi troubleshooting tool for techs (Windows and " +
            "Android): finds the access point that's dropping people, site surveys, " +
            "UniFi / Meraki best-practice audits and customer reports.\n\n" +
            "Android: https://northwind.example/downloads/APScout.apk\n" +
            "More: https://northwind.example/ap-scout"
        startActivity(Intent.createChooser(
            Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, "AP Scout - Wi-Fi troubleshooting tool")
                .putExtra(Intent.EXTRA_TEXT, text),
            "Tell someone about AP Scout"))
    }

    // ---------- share ----------------------------------------------------

    private fun shareReport() {
        // Builds plain text in the same order as the Now page: verdict, checklist, findings, then
        // the audit and the drops.
        val findings = Diag.findings()
        val (verdict, _) = Diag.verdict(findings)
        val sb = StringBuilder()
        sb.append("Wi-Fi report: ${Sites.active.name} (${Fmt.dateTime(System.currentTimeMillis())})\n\n")
        sb.append("$verdict\n")
        for (s in Diag.checklist()) sb.append("  ${s.name}: ${s.detail}\n")
        if (findings.isNotEmpty()) {
            sb.append("\nFINDINGS\n")
            for (f in findings) {
                // Line breaks inside a detail are indented by two spaces, so each finding stays
                // visually grouped.
                sb.append("- ${f.title}\n  ${f.detail.replace("\n", "\n  ")}\n")
                f.tryThis.forEachIndexed { i, t -> sb.append("    ${i + 1}. $t\n") }
            }
        }
        // Runs a fresh audit rather than reading auditCache, so the report reflects the current
        // data even if the Best practices page was never opened.
        val audit = Audit.run()
        sb.append("\n").append(Audit.text(audit, Controller.current().kind))
        val drops = Monitor.drops()
        if (drops.isNotEmpty()) {
            sb.append("\n\nDROPS BY ACCESS POINT\n")
            for ((bssid, list) in drops.groupBy { it.bssid }.entries
                .sortedByDescending { it.value.size }) {
                // average() gives a Double, and toInt() cuts it toward zero. For example, drops at
                // -70 and -73 average -71.5 and are shown as -71.
                val avg = list.map { it.rssi }.average().toInt()
                sb.append("  ${Diag.label(bssid)}: ${list.size}, avg $avg dBm\n")
            }
        }
        sb.append("\n-- AP Scout for Android ${Updater.currentVersion(this)} · vendor.example/ap-scout")
        Docs.shareText(this, "Wi-Fi report - ${Sites.active.name}", sb.toString())
    }

    // ---------- UI plumbing ----------------------------------------------

    fun showPage(key: String) {
        // Leaving the Survey page ends a walk in progress.
        if (page == "survey" && key != "survey" && walkOn) finishWalk(null)
        // Set before highlightTabs, which reads it.
        page = key
        highlightTabs()
        // Scrolling to 0 first means rebuild saves and restores 0, so a newly chosen page always
        // opens at the top.
        scroll.scrollTo(0, 0)
        // Leaving Survey cancels a half-finished scale measurement.
        if (key != "survey") scaling = false
        rebuild()
    }

    /**
     * Redraws the current page from scratch. Callers on other threads are sent to the main thread,
     * and a builder error is shown on the page instead of crashing the app.
     */
    private fun rebuild() {
        // Called before buildUi has run, for example by a scan or sync callback, it does nothing.
        if (!::content.isInitialized) return
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // Scan and sync callbacks may call this off the main thread; reposting runs the real
            // rebuild on the main thread.
            handler.post { rebuild() }
            return
        }
        // Saved before the views are removed, so a live refresh keeps the reader's place.
        val savedScroll = scroll.scrollY
        content.removeAllViews()
        try {
            when (page) {
                "survey" -> pageSurvey()
                "now" -> pageNow()
                "ping" -> pagePing()
                "audit" -> pageAudit()
                "channels" -> pageChannels()
                "aps" -> pageAps()
                "log" -> pageLog()
            }
        } catch (t: Throwable) {
            // Show the error on the page instead of crashing.
            content.addView(Ui.text(this, "Something went wrong building this page: " +
                "${t.javaClass.simpleName}: ${t.message}", 14f, Ui.bad))
        }
        // Posted, so the scroll is restored after the new content has been laid out and is tall
        // enough to scroll.
        scroll.post { scroll.scrollTo(0, savedScroll) }
    }

    /**
     * Every page builder goes through this, with a default 10 bottom margin between blocks.
     */
    private fun add(v: View, bottom: Int = 10) =
        content.addView(v, Ui.lp(bottom = bottom, c = this))

    /**
     * A cached view must leave its old parent before it is added again; addView throws
     * IllegalStateException for a child that still has a parent.
     */
    private fun detach(v: View) { (v.parent as? ViewGroup)?.removeView(v) }

    private fun pageNow() {
        val c = Monitor.conn
        val findings = Diag.findings()
        // The second value is the verdict's status. It colours the verdict and sets the health of
        // the hero card.
        val (verdict, vst) = Diag.verdict(findings)

        // Hero
        val hero = SnakeCard(this).apply {
            background = Ui.cardBg(context)
            setPadding(Ui.dp(context, 16), Ui.dp(context, 14),
                Ui.dp(context, 16), Ui.dp(context, 12))
            // A verdict with no status still gives the border a colour, by using INFO.
            health = if (vst == St.NONE) St.INFO else vst
            tooltipText = "Your connection. The moving border is its health: green fine, amber worth a look, red a problem."
        }
        hero.addView(Ui.text(this, verdict, 15f, Ui.stColor(vst), bold = true)
            .apply { setPadding(0, 0, 0, Ui.dp(context, 6)) })
        // Three exclusive states: Wi-Fi off, not connected, or connected. Only the connected state
        // lists the details of the link.
        if (!c.wifiOn) {
            hero.addView(Ui.text(this, "Wi-Fi is off", 24f, Ui.fore, bold = true))
        } else if (!c.connected) {
            hero.addView(Ui.text(this, "Not connected to Wi-Fi", 24f, Ui.fore, bold = true))
        } else {
            hero.addView(Ui.text(this,
                c.ssid.ifEmpty { if (c.locationBlocked) "(network name hidden - allow Location)" else "(hidden network)" },
                24f, Ui.fore, bold = true))
            hero.addView(Ui.text(this,
                "${Fmt.dbm(c.rssi)} · ${Fmt.signalWord(c.rssi)} · ${Diag.label(c.bssid)}",
                15f, Ui.stColor(Fmt.signalSt(c.rssi)), bold = true))
            // This group is used only for its rows; they are added straight into the hero card
            // below, rather than shown as a separate card.
            val g = Group("")
            g.add("Access point", "${Diag.label(c.bssid)}\n${c.bssid.uppercase(Locale.US)}",
                "The access point (and its radio's MAC address, the BSSID) this phone is talking to. Name it with Label on the Access points page so drops and reports use your names.")
            // Width and Wi-Fi generation are added only when they are above 0. For example, width
            // 80 and gen 6 give "5 GHz · channel 36 · 80 MHz · Wi-Fi 6".
            g.add("Band / channel",
                "${c.band} GHz · channel ${c.channel}${if (c.width>0) " · ${c.width} MHz" else ""}${if (c.gen>0) " · Wi-Fi ${c.gen}" else ""}",
                "Which radio band and channel. 5 GHz (and 6 GHz) is faster and less crowded than 2.4 GHz; wider channels are faster but more likely to overlap with neighbors.")
            g.add("Link speed", "${c.txMbps} Mbps up / ${c.rxMbps} Mbps down",
                "The speed the phone and AP agreed on right now. It drops as the signal weakens. Real throughput is roughly half of this.")
            if (Prefs.showDistance) g.add("Distance (rough)", Fmt.distanceFt(c.rssi, c.freq),
                "A rough estimate from the signal strength. Walls, glass and people change it a lot - use Find to actually walk to the AP.")
            // A `since` of 0 means the connection start is unknown, so "-" is shown instead of a
            // duration.
            g.add("Connected for", if (c.since > 0) Fmt.duration(System.currentTimeMillis()-c.since) else "-",
                "How long the phone has stayed on this AP. Very short times with drops mean it is bouncing between APs or losing the signal.")
            // The row is marked BAD when there is no address or the address is flagged apipa.
            g.add("IP address", if (c.ip.isEmpty()) "none" else "${c.ip}/${c.prefix}",
                "The address the network (DHCP) gave this phone. 169.254.x.x or none means DHCP didn't answer.",
                if (c.ip.isEmpty() || c.apipa) St.BAD else St.NONE)
            g.add("Gateway", c.gateway.ifEmpty { "-" },
                "The router / firewall this network uses to reach the internet. AP Scout pings it constantly - see the Ping page.")
            g.add("DNS servers", c.dns.joinToString(", ").ifEmpty { "-" },
                "The servers that turn names (google.com) into addresses. If DNS fails, the internet seems down even though it isn't.")
            // The DHCP server row appears only when the server is known.
            if (c.dhcpServer.isNotEmpty())
                g.add("DHCP server", c.dhcpServer, "The device that hands out IP addresses on this network.")
            // Where the controller says this phone landed.
            Controller.current().meVlan?.let { v ->
                val meNetwork = Controller.current().meNetwork
                // Appears only when the controller reports a VLAN for this phone; the network name
                // is added when it is known.
                g.add("VLAN (controller)", "$v${if (meNetwork.isNotEmpty()) " · $meNetwork" else ""}",
                    "The network / VLAN the controller says this phone landed on.")
            }
            g.rows.forEach { hero.addView(Ui.row(this, it)) }
        }
        add(hero)

        // Signal history graph
        val graph = sigGraph ?: SignalGraph(this).also { sigGraph = it }
        // The first build creates and caches the graph; later builds move the same view into the
        // new card and invalidate it so it redraws.
        detach(graph); graph.invalidate()
        add(Ui.card(this, "Signal history",
            "This phone's signal over the last ${Prefs.historyMin} minutes (Settings > Signal history length). The dashed line is the voice-grade level (${Prefs.goodDbm} dBm). Red bars mark moments the Wi-Fi was down.").apply {
            addView(graph)
        })

        // Step-by-step checklist
        add(Ui.card(this, "Check, step by step",
            "Wi-Fi > IP address > gateway > internet > DNS. The first red step is where the problem is; everything after it fails because of it.").apply {
            val wrap = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
            // One cell per checklist step, in the order the checklist returns them.
            for (s in Diag.checklist()) {
                val cell = LinearLayout(context).apply {
                    orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
                    background = Ui.ripple(null); isClickable = true
                    tooltipText = "${s.name}: ${s.detail}\n\n${s.tip}"
                    setOnClickListener {
                        Ui.explain(this@MainActivity, s.name, "${s.detail}\n\n${s.tip}")
                    }
                }
                val dot = View(context).apply {
                    background = GradientDrawable().apply {
                        shape = GradientDrawable.OVAL
                        // No status is drawn in the neutral track color rather than a status color.
                        setColor(if (s.status == St.NONE) Ui.track else Ui.stColor(s.status))
                    }
                }
                // A fixed 16 dp dot, so every step's status marker is the same size.
                cell.addView(dot, LinearLayout.LayoutParams(Ui.dp(context, 16), Ui.dp(context, 16)))
                cell.addView(Ui.text(context, s.name, 12f, Ui.fore, bold = true).apply { gravity = Gravity.CENTER })
                // Step details are capped at two lines, so one long detail cannot stretch the
                // whole row.
                cell.addView(Ui.text(context, s.detail, 11f, Ui.muted).apply { gravity = Gravity.CENTER; maxLines = 2 })
                // Width 0 with weight 1 gives every step an equal share of the row.
                wrap.addView(cell, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            }
            addView(wrap)
        })

        // Findings
        for (f in findings) {
            // Each finding becomes its own card, with its severity and its "learn" text as the
            // card's tip.
            add(Ui.card(this, f.title, f.learn, f.sev).apply {
                addView(Ui.text(context, f.detail, 14f, Ui.fore))
                if (f.tryThis.isNotEmpty()) {
                    addView(Ui.text(context, "Try this:", 13f, Ui.muted, bold = true)
                        .apply { setPadding(0, Ui.dp(context, 6), 0, 0) })
                    // "Try this" steps are numbered from 1.
                    f.tryThis.forEachIndexed { i, t ->
                        addView(Ui.text(context, "${i + 1}. $t", 14f, Ui.fore))
                    }
                }
                if (f.learn.isNotEmpty()) addView(Ui.text(context, "Why: ${f.learn}", 13f, Ui.muted)
                    .apply { setPadding(0, Ui.dp(context, 6), 0, 0) })
            })
        }

        // Drops by access point since the list was last cleared.
        val drops = Monitor.drops()
        // Drops are grouped by BSSID and listed by drop count, highest first.
        Group("Drops by access point",
            "Every time the Wi-Fi dropped at this site since you last cleared the list, grouped by the AP the phone was on. One AP with many drops (especially at good signal) is the one to look at. Settings > Keep history for decides how long.").also { g ->
            if (drops.isEmpty()) {
                // The wording depends on whether drops make the phone vibrate.
                g.add("No drops", if (Prefs.dropVibrate) "AP Scout buzzes when the Wi-Fi drops." else "Recorded while AP Scout is open.",
                    "Leave AP Scout open (screen on) where people complain; each drop is logged with the AP and signal.")
            } else {
                for ((bssid, events) in drops.groupBy { it.bssid }.entries
                    .sortedByDescending { it.value.size }) {
                    val avg = events.map { it.rssi }.average().toInt()
                    // The row turns WARN at three or more drops. The tip compares the average
                    // signal with the "good" level: with that level at -67, an average of -60
                    // points at the AP itself, while -78 points at coverage.
                    g.addAction(Diag.label(bssid),
                        "${events.size} drop(s) · avg $avg dBm · last ${Fmt.ago(events.maxOf { it.t })}",
                        "Drops while on this AP. Average signal at the drop: $avg dBm. " +
                            if (avg >= Prefs.goodDbm) "The signal was good, so suspect the AP itself (firmware, overheating, PoE, interference) rather than coverage."
                            else "The signal was weak - this is a coverage / roaming issue.",
                        "Find it", if (events.size >= 3) St.WARN else St.NONE) { findDialog(bssid) }
                }
            }
            // The clear action appears only when there is something to clear.
            if (drops.isNotEmpty()) g.addAction("Clear the list", "Start counting again",
                "Clears this site's drop list (the Log keeps the history).", "Clear", direct = true) {
                // Only the drop list is cleared; the Log keeps its events.
                Monitor.clearDrops(); rebuild()
            }
            add(Ui.group(this, g))
        }
    }

    // ── Access points ───────────────────────────────────────────────────

    private fun pageAps() {
        val conn = Monitor.conn
        val chips = arrayListOf<View>()
        // The chips only write preferences. The page is redrawn by prefListener's catch-all branch
        // when each change arrives.
        listOf("all" to "All bands", "2.4" to "2.4 GHz", "5" to "5 GHz", "6" to "6 GHz").forEach { (k, lab) ->
            chips += Ui.chip(this, lab, Prefs.band == k,
                "Show access points on $lab.") {
                Prefs.band = k
            }
        }
        chips += Ui.chip(this, "This site only", Prefs.onlyMine,
            "Show only this site's networks (Sites > network names), hiding the neighbors.") { Prefs.onlyMine = !Prefs.onlyMine }
        chips += Ui.chip(this, "Group by AP", Prefs.groupByAp,
            "One card per physical access point, with all of its radios / networks under it. Off: one line per radio (BSSID).") { Prefs.groupByAp = !Prefs.groupByAp }
        chips += Ui.chip(this, "Hide hidden", Prefs.hideHidden,
            "Hide networks that don't broadcast a name.") { Prefs.hideHidden = !Prefs.hideHidden }
        add(Ui.flow(this, chips))

        // A radio is hidden if any active filter rejects it: the wrong band, not one of this
        // site's SSIDs, or hidden while hidden networks are excluded.
        val list = Scanner.current()
            .filterNot {
                (Prefs.band != "all" && it.band != Prefs.band) ||
                (Prefs.onlyMine && !Sites.isSiteSsid(it)) ||
                (Prefs.hideHidden && it.hidden)
            }
        // Scanner.lastResults of 0 means no scan has returned yet.
        val freshness = if (Scanner.lastResults > 0)
            "last scan ${Fmt.ago(Scanner.lastResults)}" else "waiting for the first scan"
        // The count is of the filtered radios, so it matches what is listed below.
        add(Ui.text(this, "${list.size} radio(s) heard · $freshness${
            if (!Scanner.lastRequestOk) " · Android is limiting scans" else ""}",
            13f, Ui.muted).apply {
            tooltipText = "AP Scout asks Android for a scan every ${Prefs.scanSec} seconds " +
                "(Settings > Scan every). Android may limit apps to 4 scans per 2 minutes " +
                "- Developer options > Wi-Fi scan throttling turns that off."
        })

        if (list.isEmpty()) {
            val g = Group("Nothing heard yet", "")
            // The Location prompt is shown only outside demo mode, since demo data needs no
            // permission.
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED && !Demo.on) {
                g.addAction("Location is off for AP Scout",
                    "Allow it", "Android only shows Wi-Fi scans to apps with Location permission.",
                    "Allow", St.BAD) { askPermissions() }
            } else {
                g.add("Scanning", "Results appear in a few seconds.",
                    "If nothing shows, check that Wi-Fi and Location (the phone's main switch) are on.")
            }
            // Returns early, so neither the grouped nor the flat list is built.
            add(Ui.group(this, g)); return
        }
        // Sorted strongest first. Both layouts rely on this order.
        val ordered = list.sortedByDescending { it.rssi }
        if (Prefs.groupByAp) {
            // One physical AP per radioKey.
            val byAp = java.util.LinkedHashMap<String, MutableList<Ap>>()
            // A LinkedHashMap keeps insertion order, so the radios inside each group stay
            // strongest first.
            ordered.forEach { ap ->
                byAp.getOrPut(ap.radioKey) { mutableListOf() }.add(ap)
            }
            // Each card is ranked by its strongest radio.
            byAp.entries.sortedByDescending { (_, v) ->
                v.maxOf { r -> r.rssi }
            }.forEach { (_, radios) ->
                val best = radios.maxByOrNull { it.rssi }!!
                // The card is marked with a dot and GOOD status when any of its radios is the one
                // the phone is connected to.
                val mine = radios.any { it.bssid == conn.bssid }
                val name = Diag.label(best.bssid)
                val c = Ui.card(this, (if (mine) "● " else "") + name,
                    "One physical access point (its radios share most of their MAC address). " +
                    (if (Sites.isOurs(best)) "Known to be one of this site's APs." else "") +
                    " Tap a radio for details, Find and Label.",
                    if (mine) St.GOOD else St.NONE)
                // Each part is left out when it does not apply; for example, an unknown vendor
                // gives an empty name, which becomes null. The line is shown only if something is
                // left.
                val who = listOfNotNull(
                    Oui.short(best.vendor).ifEmpty { null },
                    if (Sites.isOurs(best)) "this site"
                    else if (Sites.isSiteSsid(best)) "site network, not confirmed ours" else null
                ).joinToString(" · ")
                if (who.isNotEmpty()) c.addView(Ui.text(this, who, 12f, Ui.muted))
                // Within a card, radios are sorted by the band string, then by SSID. As strings,
                // "2.4" < "5" < "6", so the bands appear in frequency order.
                radios.sortedWith(compareBy<Ap>({ it.band }, { it.ssid }))
                    .forEach { c.addView(apRow(it)) }
                add(c, 8)
            }
        } else {
        val c = Ui.card(this, null)
        // A 1-pixel divider goes before every row except the first.
        ordered.forEachIndexed { i, a ->
            if (i > 0) c.addView(View(this).apply { setBackgroundColor(Ui.line) },
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1))
            c.addView(apRow(a, true))
        }
        add(c)
        }
    }

    /** One network (BSSID) line: signal + band + who it is. withName adds the
     *  physical-AP label, for flat lists where the name is not heading a card. */
    private fun apRow(a: Ap, withName: Boolean = false): View {
        // The row text is bold for the radio the phone is connected to.
        val mine = a.bssid == Monitor.conn.bssid
        val r = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(0, Ui.dp(this@MainActivity, 7), 0, Ui.dp(this@MainActivity, 7))
            background = Ui.ripple(null)
            isClickable = true
        }
        val mid = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        // The AP name goes before the SSID only in the flat list, where no card heading shows it.
        mid.addView(Ui.text(this, (if (withName) "${Diag.label(a.bssid)} · " else "") +
                (a.ssid.ifEmpty { "(hidden)" }), 15f, Ui.fore, mine).apply {
                maxLines = 1; ellipsize = TextUtils.TruncateAt.END })
        val tags = buildList {
            add("${a.band} GHz ch ${a.channel}/${a.width}")
            if (a.gen > 0) add("Wi-Fi ${a.gen}")
            add(if (a.security.isEmpty()) "?" else a.security)
            // Each roaming feature adds a letter. For example, a radio with ft and btm but no rrm
            // shows "802.11r/v"; with none, the tag is left out.
            val roam = listOfNotNull(if (a.ft) "r" else null, if (a.rrm) "k" else null,
                if (a.btm) "v" else null)
            if (roam.isNotEmpty()) add("802.11" + roam.joinToString("/"))
            // Negative clients or utilisation values are not shown.
            if (a.clients >= 0) add("${a.clients} clients")
            if (a.util >= 0) add("${a.util}% busy")
        }
        // The tag line turns to the warning colour when the radio's busy percentage reaches the
        // busyPct setting.
        mid.addView(Ui.text(this, tags.joinToString(" · "), 12f,
            if (a.util >= Prefs.busyPct) Ui.warn else Ui.muted).apply { maxLines = 2 })
        r.addView(mid, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        r.addView(Ui.text(this, "${a.rssi}", 18f,
            Ui.stColor(Fmt.signalSt(a.rssi)), true).apply {
            gravity = Gravity.END; setPadding(Ui.dp(this@MainActivity, 8), 0, 0, 0)
        })
        r.tooltipText = "${a.ssid.ifEmpty { "(hidden)" }} on ${Diag.label(a.bssid)}\n" +
            "${a.bssid.uppercase(Locale.US)}\nSignal ${a.rssi} dBm " +
            "(${Fmt.signalWord(a.rssi)}). Tap for details, Find and Label."
        // Each row opens its own detail dialog for the radio it shows.
        r.setOnClickListener { apDialog(a) }
        return r
    }

    private fun apDialog(a: Ap) {
        val g = Group(a.ssid.ifEmpty { "(hidden network)" })
        g.add("Access point", Diag.label(a.bssid),
            "Your label, the controller's name, or the name the AP broadcasts.")
        g.add("MAC (BSSID)", a.bssid.uppercase(Locale.US),
            "The radio's MAC address. Each network on each band of an AP has its own.")
        // The "(virtual MAC)" note is added only for radios flagged virtual.
        g.add("Maker", Oui.short(a.vendor).ifEmpty { "unknown" } +
                (if (a.virtual) " (virtual MAC)" else ""),
            "From the first half of the MAC address. 'Virtual' means the AP made up extra " +
            "MACs for its extra networks.")
        g.add("Signal", "${a.rssi} dBm · " + Fmt.signalWord(a.rssi) +
                (if (Prefs.showDistance) " · ${Fmt.distanceFt(a.rssi, a.freq)}" else ""),
            "-67 or better is voice-grade; -75 and below is weak.", Fmt.signalSt(a.rssi))
        g.add("Channel", "${a.band} GHz · ${a.channel} · ${a.width} MHz (${a.freq} MHz)",
            "Where it transmits. See the Channels page for who else is there.")
        g.add("Wi-Fi generation", if (a.gen > 0) "Wi-Fi ${a.gen}" else "Wi-Fi 4 or older",
            "Wi-Fi 6/6E/7 handle many devices much better.")
        // PMF 2 reads "required", 1 "optional", and any other value "off".
        g.add("Security", a.security.ifEmpty { "unknown" } + " · PMF " +
                when (a.pmf) { 2 -> "required"; 1 -> "optional"; else -> "off" },
            "WPA3 or WPA2 with PMF (protected management frames) is best practice.")
        g.add("Fast roaming",
            "802.11r ${Fmt.yn(a.ft)} · 802.11k ${Fmt.yn(a.rrm)} · 802.11v ${Fmt.yn(a.btm)}",
            "r: hand-off without re-authenticating. k: AP tells devices about neighbors. " +
            "v: AP can nudge devices to a better AP. All three help phones and handhelds " +
            "roam without dropping calls.")
        // Shown only when the AP reports at least one load figure. For example, 12 clients and 40%
        // give "12 devices · channel 40% busy".
        if (a.clients >= 0 || a.util >= 0) {
            g.add("Load",
                (if (a.clients >= 0) "${a.clients} devices" else "") +
                (if (a.util >= 0) " · channel ${a.util}% busy" else ""),
                "What the AP announces about itself. Over ${Prefs.busyPct}% busy (Settings) the channel is congested.",
                if (a.util >= Prefs.busyPct) St.WARN else St.NONE)
        }
        g.add("Last heard", Fmt.ago(a.lastSeen), "When a scan last heard this radio.")
        val v = ScrollView(this).apply {
            addView(Ui.group(this@MainActivity, g))
            setPadding(Ui.dp(this@MainActivity, 12), Ui.dp(this@MainActivity, 8),
                Ui.dp(this@MainActivity, 12), 0)
        }
        // The action buttons are added under the detail rows, inside the same scroll view.
        val actions = Ui.flow(this, listOf(
            Ui.button(this, "Find", "Walk toward this AP with a big warmer / colder meter.", true) {
                findDialog(a.bssid) },
            Ui.button(this, "Label", "Give this AP a name (all of its radios get it). Labels show everywhere: drops, survey, reports.") {
                labelDialog(a.bssid) },
            Ui.button(this, if (a.bssid in Sites.active.known) "Not ours" else "Ours",
                "Mark this AP as one of this site's own (or not). Rogue / look-alike checks use this.") {
                // The tapped radio decides the direction. If it is known, every scanned radio with
                // the same radioKey is removed from the list; otherwise all of them are added, so
                // an AP's radios always flip together.
                val site = Sites.active
                val ours = a.bssid in site.known
                Scanner.current().filter { it.radioKey == a.radioKey }.forEach { r ->
                    if (ours) site.known.remove(r.bssid) else site.known.add(r.bssid)
                }
                // The site is saved, then the page is redrawn.
                Sites.save(); rebuild()
            },
            Ui.button(this, "Copy", "Copy these details.") {
                // Copies each row as "label: value", one per line.
                Ui.copy(this, g.rows.joinToString("\n") { "${it.label}: ${it.value}" },
                    "the details") }))
        (v.getChildAt(0) as LinearLayout).addView(actions)
        AlertDialog.Builder(this).setView(v)
            .setPositiveButton("Close", null).show()
    }

    private fun labelDialog(bssid: String) {
        // Starts from the current name, so Save without any edit keeps it.
        val f = edit(Sites.apName(bssid), "e.g. Showroom front, Service drive")
        AlertDialog.Builder(this).setTitle("Label this access point")
            .setMessage(bssid.uppercase(Locale.US)).setView(pad(f))
            .setPositiveButton("Save") { _, _ ->
                Sites.setLabel(bssid, f.text.toString()); rebuild()
            }
            .setNeutralButton("Remove label") { _, _ ->
                Sites.setLabel(bssid, ""); rebuild()
            }
            .setNegativeButton("Cancel", null).show()
    }

    // View cache - the channel graphs are built once, then detached and re-added
    // on every page build instead of being recreated.
    private val chanGraphs = HashMap<String, ChannelGraph>()

    private fun findDialog(bssid: String) {
        val box = LinearLayout(this)
        box.orientation = LinearLayout.VERTICAL
        box.setPadding(Ui.dp(this, 16), Ui.dp(this, 8), Ui.dp(this, 16), 0)
        val title = Ui.text(this, Diag.label(bssid), 18f, Ui.fore, true)
        title.gravity = Gravity.CENTER
        box.addView(title)
        // Empty when this BSSID is not in the scanned AP map.
        val ssid = Scanner.aps[bssid]?.ssid ?: ""
        val sub = Ui.text(this, "$ssid · ${bssid.uppercase(Locale.US)}", 12f, Ui.muted)
        sub.gravity = Gravity.CENTER
        box.addView(sub)
        // The meter is told which BSSID to track.
        val meter = FindMeter(this)
        meter.bssid = bssid
        meter.tooltipText = "Walk around: the number goes up (warmer) as you get closer. The strongest spot is usually right under the AP. Turn slowly - your body blocks the signal."
        box.addView(meter)
        box.addView(Ui.text(this,
            "Tip: Android may only scan every 30 seconds unless Developer options > Wi-Fi scan throttling is off. When the phone is connected to this AP, it updates every second.",
            12f, Ui.muted))

        // Keeps the meter updating while the dialog is open.
        val fast = object : Runnable {
            // Forces a redraw every second while the dialog is open, even between scans.
            override fun run() {
                meter.invalidate()
                handler.postDelayed(this, 1000)
            }
        }
        val dialog = AlertDialog.Builder(this).setTitle("Find").setView(box)
            .setPositiveButton("Done", null)
            .setNeutralButton("Label") { _, _ -> labelDialog(bssid) }
            .create()
        // The redraw loop starts 500 ms after the dialog appears.
        dialog.setOnShowListener { handler.postDelayed(fast, 500); handler.post(FastScanRunnable(meter, this)) }
        // Removing the runnable on dismiss ends the redraw loop, which would otherwise go on
        // forever.
        dialog.setOnDismissListener { handler.removeCallbacks(fast) }
        dialog.show()
    }

    private fun pageChannels() {
        add(Ui.flow(this, listOf(
            Ui.chip(this, "This site only", Prefs.onlyMine,
                "Draw only this site's networks (blue) and hide the neighbors (gray).",
            ) { Prefs.onlyMine = !Prefs.onlyMine })))

        // The scan list is read once, so all band cards come from the same snapshot.
        val cur = Scanner.current()
        for (band in listOf("2.4", "5", "6")) {
            val bandAps = cur.filter { it.band == band }
            if (band == "6" && bandAps.isEmpty()) continue   // 6 GHz card only when something is heard there

            // One graph per band is created once. Its lambdas read the band and Prefs.onlyMine
            // each time it draws, so a cached graph follows the preference.
            val graph = chanGraphs.getOrPut(band) {
                ChannelGraph(this, { band }, { Prefs.onlyMine })
            }
            // Moved out of the old card and redrawn before being added to the new one.
            detach(graph); graph.invalidate()

            val explain = when (band) {
                "2.4" -> "2.4 GHz: only channels 1, 6 and 11 don't overlap. Anything on " +
                        "2-5 or 7-10 interferes with two channels at once. Your connection " +
                        "is teal, this site's APs blue, neighbors gray."
                "5" -> "5 GHz: many more channels. 20 or 40 MHz widths leave room for " +
                        "every AP; 80 MHz is fine in a small building with few neighbors."
                else -> "6 GHz (Wi-Fi 6E/7): clean, but only newer devices use it."
            }
            val card = Ui.card(this, "$band GHz", explain)
            // Fixed at 170 dp high and full width.
            card.addView(graph, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                Ui.dp(this, 170)))

            // Channel stats table, one row per channel.
            val byChan = bandAps.groupBy { it.channel }.toSortedMap()
            val chanGroup = Group("")
            // toSortedMap orders the channels ascending.
            for ((chan, aps) in byChan) {
                // Only non-negative utilisation values count. busyMax is null when no AP on the
                // channel reports one.
                val busyMax = aps.mapNotNull { if (it.util >= 0) it.util else null }.maxOrNull()
                // Levels are tried top to bottom, so a 2.4 GHz channel outside 1, 6 and 11 is WARN
                // even when it is idle.
                val level = when {
                    // 2.4 GHz channel outside 1, 6 and 11 overlaps its neighbors.
                    band == "2.4" && chan !in listOf(1, 6, 11) -> St.WARN
                    // Heavy contention on the channel.
                    busyMax != null && busyMax >= Prefs.busyPct -> St.WARN
                    else -> St.NONE
                }
                // Counts physical radios by radioKey, so one AP that broadcasts three SSIDs on a
                // channel counts once.
                val radios = aps.map { it.radioKey }.distinct().size
                // Counts only radios that broadcast one of this site's SSIDs.
                val mine = aps.filter { Sites.isSiteSsid(it) }.map { it.radioKey }.distinct().size
                val mineTag = if (mine > 0) ", $mine of this site" else ""
                val busyTag = if (busyMax != null) " · up to $busyMax% busy" else ""
                // Lists the four strongest SSIDs on the channel with their signal levels.
                chanGroup.add("Channel $chan",
                    "$radios AP(s)$mineTag$busyTag\n" +
                    aps.sortedByDescending { it.rssi }.take(4).joinToString(", ") {
                        "${it.ssid.ifEmpty { "hidden" }} ${it.rssi}" },
                    when {
                        // This must match the first St.WARN condition above, so the advice agrees
                        // with the level.
                        band == "2.4" && chan !in listOf(1, 6, 11) ->
                            "Channel $chan overlaps both of its neighbors. Move these APs to 1, 6 or 11."
                        else -> "APs on the same channel take turns talking. Fewer, and weaker, is better."
                    },
                    level)
            }
            for (r in chanGroup.rows) card.addView(Ui.row(this, r))
            add(card)
        }
    }

    // ---- SiteSurvey tab -----------------------------------------------------------------
    private var scaling = false
    /**
     * On while walk mode is active. finishWalk without keepWalking turns it off.
     */
    private var walkOn = false
    /**
     * The tapped corners of the walk, as fractions of the plan's width and height; surveyTap
     * multiplies such values by the image size.
     */
    private val walkPts = arrayListOf<Pair<Float, Float>>()
    /**
     * Readings taken since the last tap, not yet placed on the plan.
     */
    private val walkPending = arrayListOf<Reading>()
    /**
     * When the tick last took a walk reading. A new walk start resets it, so the first timed
     * reading comes one interval after the start tap.
     */
    private var walkLastSnap = 0L

    /** Floor chips, plan tools, goal and layer chips, the plan view and the result card. */
    private fun pageSurvey() {
        // Called before any floor or reading is read.
        Survey.ensure()
        val s = Sites.active

        // Floor row + add a floor
        add(Ui.flow(this, s.floors.map { f ->
            Ui.chip(this, f.name, f.id == Survey.floorId, "Floor: ${f.name}. Tap to show it; long-press to rename or delete.") {
                // Switching floors ends a running walk first, which discards the readings still
                // pending.
                if (walkOn) finishWalk(); Survey.select(f.id); rebuild()
            }.also { b -> b.setOnLongClickListener { floorDialog(f); true } }
        } + Ui.chip(this, "+ Floor", false, "Add another floor or building (each has its own plan and readings).") {
            // The default name is "Floor" plus the floor count plus one, for example "Floor 3"
            // when two floors exist. The new floor's id is "f" followed by the current time in
            // base 36.
            val e = edit("Floor ${s.floors.size + 1}", "Floor name")
            AlertDialog.Builder(this).setTitle("Add a floor").setView(pad(e))
                .setPositiveButton("Add") { _, _ ->
                    val nf = Floor("f" + System.currentTimeMillis().toString(36),
                        e.text.toString().ifBlank { "Floor ${s.floors.size + 1}" })
                    // The new floor is saved and selected, so it shows straight away.
                    s.floors.add(nf); Sites.save(); Survey.select(nf.id); rebuild()
                }.setNegativeButton("Cancel", null).show()
        }))

        // Plan tools
        add(Ui.flow(this, listOf(
            Ui.button(this, if (Survey.image == null) "Load floor plan" else "Change plan",
                "Pick a picture of the floor plan (PNG / JPG, a photo of the fire-escape map works). Without one, you survey on a grid.") {
                // The result arrives in onActivityResult under PICK_PLAN.
                startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*"), PICK_PLAN) },
            Ui.button(this, if (scaling) "Cancel scale" else "Set scale",
                "Tap two points on the plan whose distance you know (a wall, a doorway), then type the distance in feet. Distances and the coverage radius are then in real feet.", scaling) {
                // Clearing the first point means each time Set scale is turned on, the measurement
                // starts over.
                scaling = !scaling; surveyView?.scaleFirst = null; rebuild() },
            Ui.button(this, if (walkOn) "Stop walk" else "Walk mode",
                "Walk mode: tap where you start, walk at a steady pace and tap at each turn and at the end. AP Scout records a reading every ${Prefs.walkMs} ms (Settings) and spreads them along your path. Off: tap the spot where you stand for a single reading.", walkOn) {
                // Starting a walk clears the corners, the pending readings and the drawn path.
                if (walkOn) finishWalk() else { walkOn = true; walkPts.clear(); walkPending.clear(); surveyView?.walkPath = emptyList(); rebuild() } },
            Ui.button(this, "Undo",
                "Remove the last reading (or the last walked stretch).") {
                // If the last reading came from a walk, the whole trailing run of walk readings is
                // removed; otherwise only one. For example, [tap, walk, walk, walk] becomes [tap].
                if (Survey.readings.isNotEmpty()) {
                    if (Survey.readings.last().walk) while (Survey.readings.isNotEmpty() && Survey.readings.last().walk) Survey.readings.removeAt(Survey.readings.size - 1)
                    else Survey.readings.removeAt(Survey.readings.size - 1)
                    Survey.save(); rebuild()
                } },
            Ui.button(this, "Clear floor", "Delete every reading on this floor (the plan and scale are kept).") {
                // Asks for confirmation first, giving the number of readings and the floor name.
                AlertDialog.Builder(this).setTitle("Clear this floor's readings?")
                    .setMessage("${Survey.readings.size} readings on ${Survey.floor().name} will be deleted. This can't be undone.")
                    .setPositiveButton("Clear") { _, _ -> Survey.readings.clear(); Survey.save(); rebuild() }
                    .setNegativeButton("Cancel", null).show() }
        )))

        // Goal chips
        val g = Goals.current()
        // Picking a goal only writes Prefs.surveyGoal; prefListener then redraws the map and this
        // page.
        add(Ui.flow(this, Goals.all.map { goal ->
            Ui.chip(this, goal.name, goal.key == g.key,
                "Grade for ${goal.name}: strongest AP ${goal.pri} dBm or better" +
                    (if (goal.sec != null) ", a second AP at ${goal.sec} dBm or better (so devices can roam)" else "") +
                    ", ping under ${goal.ping} ms, loss under ${goal.loss}%. ${goal.use}") { Prefs.surveyGoal = goal.key }
        }))

        // Heatmap layer chips: the fixed layers plus one per AP heard (up to 12)
        val layers = mutableListOf("pass" to "Pass / fail", "signal" to "Signal", "best" to "Best AP",
            "second" to "Second AP", "zones" to "Which AP", "ping" to "Ping")
        val why = mapOf(
            "pass" to "Green passes the goal; red signal too weak; yellow no second AP to roam to; purple slow or losing packets.",
            "signal" to "The signal of the AP the phone was actually connected to.",
            "best" to "The strongest AP heard at each spot (what coverage could be).",
            "second" to "The second-strongest AP: roaming needs one good backup.",
            "zones" to "Which AP is strongest where - each AP its own color.",
            "ping" to "Gateway ping at each spot.")
        // Keys of 14 characters or more are cut to characters 3–13, so keys that agree in that
        // range share one layer. Shorter keys are kept whole.
        val bssids = Survey.readings.flatMap { it.aps.keys }.map { if (it.length >= 14) it.substring(3, 14) else it }.distinct()
        // associateBy keeps the last full key for each shortened key; that key is used for the
        // layer's label.
        val longBy = Survey.readings.flatMap { it.aps.keys }
            .associateBy { if (it.length >= 14) it.substring(3, 14) else it }
        // At most 12 per-AP layers are offered, in the order the keys were first seen.
        bssids.take(12).forEach { layers.add("ap:$it" to Diag.label(longBy[it] ?: it)) }
        // Layers not in `why`, such as the per-AP ones, get a generic coverage tooltip.
        add(Ui.flow(this, layers.map { (k, l) -> Ui.chip(this, l, Prefs.surveyLayer == k, why[k] ?: "Coverage of $l alone: where it reaches and how strong.") { Prefs.surveyLayer = k } }))

        // Created once and reused. The tap callback sends every tap on the plan to surveyTap.
        surveyView = (surveyView ?: SurveyView(this) { nx, ny -> surveyTap(nx, ny) }).also { sv ->
            detach(sv)
            // Scaling takes precedence over walk mode. With neither on, the banner is empty.
            sv.banner = when {
                scaling -> if (sv.scaleFirst == null) "Scale: tap the first point" else "Scale: tap the second point"
                walkOn -> if (walkPts.isEmpty()) "Walk: tap where you start" else "Walking: tap at each turn and at the end"
                else -> ""
            }
            sv.invalidate(); add(sv)
        }

        // Graded against the goal currently chosen.
        val r = Goals.stats(Survey.readings)
        val card = Group("Result: ${r.pct}% pass (${r.n} readings)",
            "Graded for ${g.name}. 95% or more is a good site.")
        // No readings yet gives no status; 95% or more pass is good, 80–94% a warning, below 80% bad.
        card.status = when { r.n == 0 -> St.NONE; r.pct >= 95 -> St.GOOD; r.pct >= 80 -> St.WARN; else -> St.BAD }
        // The four result counts, in a fixed order; a missing count shows 0.
        listOf("pass", "weak", "noroam", "slow").forEach { c ->
            card.add(Goals.names[c] ?: c, (r.counts[c] ?: 0).toString(), Goals.why[c] ?: "")
        }
        // A scale counts as set only when ftPerPx is above 0.
        val scaleKnown = Survey.ftPerPx() > 0
        card.add("Scale", if (scaleKnown) "set" else "not set - tap Set scale",
            "With a scale, the heatmap spreads each reading about ${Prefs.surveyRadiusFt} ft (Settings > Survey radius).",
            if (scaleKnown) St.NONE else St.INFO)
        add(Ui.group(this, card))
    }

    private fun floorDialog(f: Floor) {
        val e = edit(f.name, "Floor name")
        val b = AlertDialog.Builder(this).setTitle("Floor").setView(pad(e))
            .setPositiveButton("Rename") { _, _ -> f.name = e.text.toString().ifBlank { f.name }; Sites.save(); rebuild() }
            .setNegativeButton("Cancel", null)
        // Delete is offered only when the site has more than one floor, so the floors.first() call
        // below always finds a floor.
        if (Sites.active.floors.size > 1) b.setNeutralButton("Delete floor") { _, _ ->
            AlertDialog.Builder(this).setTitle("Delete ${f.name}?")
                .setMessage("Its plan and readings are deleted. This can't be undone.")
                .setPositiveButton("Delete") { _, _ ->
                    Sites.active.floors.remove(f)
                    // A floor's data lives in files named after the site id and floor id, joined
                    // by "__", in Sites.dir. Both files are deleted along with the floor.
                    File(Sites.dir, "${Sites.active.id}__${f.id}.json").delete()
                    File(Sites.dir, "${Sites.active.id}__${f.id}.img").delete()
                    // The first remaining floor becomes the shown one.
                    Sites.save(); Survey.select(Sites.active.floors.first().id); rebuild()
                }.setNegativeButton("Cancel", null).show()
        }
        b.show()
    }

    private fun surveyTap(nx: Float, ny: Float) {
        val sv = surveyView ?: return
        if (scaling) {
            // The first tap only stores the point; the second tap computes the distance between
            // the two.
            val a = sv.scaleFirst
            if (a == null) { sv.scaleFirst = nx to ny; rebuild(); return }
            val img = Survey.image
            // Without an image, the width is taken as 1000 and the height follows the view box's
            // aspect. For example, an 800×600 box gives 1000×750.
            val w = img?.width ?: 1000
            val h = img?.height ?: (1000 * sv.box.height() / sv.box.width()).toInt()
            // Distance in plan pixels. For example, on 1000×750, taps at (0.1, 0.1) and (0.4, 0.5)
            // are 300 px apart across and 300 px down, which gives about 424.3 px.
            val px = Math.hypot(((nx - a.first) * w).toDouble(), ((ny - a.second) * h).toDouble())
            // Accepts a decimal number.
            val e = edit("", "Distance in feet"); e.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
            AlertDialog.Builder(this).setTitle("How far apart are those two points?").setView(pad(e))
                .setPositiveButton("Set") { _, _ ->
                    val ft = e.text.toString().toDoubleOrNull()
                    // The scale is set only for a positive distance over more than 2 pixels, so
                    // two taps on almost the same spot set nothing.
                    if (ft != null && ft > 0 && px > 2) {
                        // ftPerPx is feet divided by pixels; for example, 30 ft over 424.3 px
                        // gives about 0.0707. The width used is stored with it as refW.
                        Survey.floor().ftPerPx = ft / px; Survey.floor().refW = w; Sites.save(); Survey.version++
                        Ui.toast(this, "Scale set")
                    }
                    // Set or Cancel, the scaling mode and the first point are both cleared.
                    scaling = false; sv.scaleFirst = null; rebuild()
                }.setNegativeButton("Cancel") { _, _ -> scaling = false; sv.scaleFirst = null; rebuild() }.show()
            return
        }
        if (walkOn) {
            // The first tap of a walk marks the start, restarts the snapshot clock and records a
            // reading right there.
            if (walkPts.isEmpty()) { walkPts += (nx to ny); walkPending.clear(); walkLastSnap = System.currentTimeMillis()
                // Every later tap closes the current stretch at that point and keeps the walk
                // going.
                walkPending += Survey.snap(nx, ny, walk = true) }
            else finishWalk(nx to ny, keepWalking = true)
            sv.walkPath = walkPts.toList(); rebuild(); return
        }
        // The reading is still recorded, as no signal.
        if (!Monitor.conn.connected && !Demo.on) Ui.toast(this, "Not connected: recorded as no signal")
        // A single reading at the tapped spot, saved at once.
        Survey.readings += Survey.snap(nx, ny, false); Survey.save(); sv.invalidate(); rebuild()
    }

    /**
     * Places the pending readings along the stretch from the last corner to `to`. With keepWalking
     * false, it also ends walk mode.
     */
    private fun finishWalk(to: Pair<Float, Float>? = null, keepWalking: Boolean = false) {
        val a = walkPts.lastOrNull()
        // Nothing is placed unless there is a start corner, an end point and at least one pending
        // reading.
        if (a != null && to != null && walkPending.isNotEmpty()) {
            val n = walkPending.size
            // Readings are spread evenly at fractions i/(n-1). For example, three readings from
            // (0,0) to (1,0) land at x = 0, 0.5 and 1; a single reading lands at the end point.
            walkPending.forEachIndexed { i, rd ->
                val f = if (n == 1) 1f else i.toFloat() / (n - 1)
                Survey.readings += rd.at(a.first + (to.first - a.first) * f,
                    a.second + (to.second - a.second) * f)
            }
            Survey.save()
        }
        // Cleared in every case; called with no end point, the pending readings are thrown away.
        walkPending.clear()
        // The end point becomes the next stretch's start corner.
        if (to != null) walkPts += to
        if (!keepWalking) { walkOn = false; walkPts.clear(); surveyView?.walkPath = emptyList()
            // Redraws only on the Survey page, since this is also reached from onPause and page
            // switches.
            if (page == "survey") rebuild() }
    }

    // ---- Pages ----
    /** Audit summary by severity, then the checks grouped by area. */
    private fun pageAudit() {
        // Uses the cached result when there is one; otherwise the audit runs once and the result
        // is kept.
        val items = auditCache ?: Audit.run().also { auditCache = it }
        val kind = Controller.current().kind
        val fail = items.count { it.sev == St.BAD }
        val warn = items.count { it.sev == St.WARN }
        add(
            Ui.flow(
                this,
                listOf(
                    Ui.button(this, "Re-check","Run every check again with the latest scan and controller data.", true) { auditCache = null
                        // With a controller configured outside demo mode, a fresh sync also runs.
                        // Its callback clears the cache again, so its data replaces the result
                        // shown right away.
                        if (!Demo.on && Sites.active.ctl.kind.isNotEmpty())
                            Controller.sync { auditCache = null; rebuild() }
                        // Redraws at once with the current data, without waiting for the sync.
                        rebuild() },
                    Ui.button(this, "Copy all","Copy the whole audit with fix steps (for a ticket or email).") { Ui.copy(this, Audit.text(items, kind), "the audit") },
                    Ui.button(this, "Fix guides","Step-by-step guides for UniFi and Meraki: channels, widths, fast roaming, minimum data rates, guest isolation and more.") { guidesDialog() },
                    Ui.button(this, "Controller","Connect the UniFi or Meraki controller so the audit checks its settings too (read-only).") { controllerDialog() },
                )
            )
        )
        // Ends with when the controller was last read, or with a prompt to connect one.
        add(
            Ui.text(
                this,
                "${fail} to fix · ${warn} should fix · ${items.count { it.sev == St.GOOD }} pass" +
                    (if (Controller.current().ok) " · ${if (kind == "meraki") "Meraki" else "UniFi"} read ${Fmt.ago(Controller.current().synced)}"
                    else " · connect the controller for the full audit"),
                13f, Ui.muted
            )
        )
        // Groups without a label here get their key with the first letter capitalised.
        val labels = mapOf("air" to "Over the air (what the phone hears)", "ctrl" to "Controller settings")
        // groupBy keeps the order in which groups first appear in the items.
        for ((grp, gi) in items.groupBy { it.group }) {
            val title = labels[grp] ?: grp.replaceFirstChar { it.uppercase() }
            // Any group other than "air" gets the controller description.
            val sub = if (grp == "air")
                "Checked from what this phone hears: channels, widths, roaming and security of this site's networks."
            else
                "Checked from the controller's own settings (read-only; AP Scout never changes anything)."
            val g = Group(title, sub)
            // Seeded with St.NONE (no data), so the group takes the worst severity among its items.
            // groupBy never yields an empty list here.
            g.status = gi.map { it.sev }.fold(St.NONE) { worst, sev -> St.worst(worst, sev) }
            // "How to fix" is shown only on issue rows (warn/fail), not on passing checks.
            for (item in gi.sortedWith(AuditSeverityOrder())) {
                // A row gets a "How to fix" action only when a guide exists for the check and the
                // check did not pass.
                val g0 = Guides.forAudit(item.id)
                if (g0 != null && item.sev != St.GOOD)
                    g.addAction(item.title, "${Audit.sevName(item.sev)}${if (item.detail.isBlank()) "" else " · ${item.detail}"}",
                        "Why: ${item.why}", "How to fix", item.sev) { guideDialog(g0) }
                else
                    g.add(item.title, "${Audit.sevName(item.sev)}${if (item.detail.isBlank()) "" else " · ${item.detail}"}",
                        "Why: ${item.why}", item.sev)
            }
            add(Ui.group(this, g))
        }
    }

    // ---- Fix guides (menu + per-finding) ----
    private fun guidesDialog() {
        val pad = Ui.dp(this, 16)
        val v = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(pad, Ui.dp(this@MainActivity, 8), pad, 0) }
        // Guides are grouped by category, in the order each category first appears.
        val groups = Guides.all.groupBy { it.cat }
        for ((cat, items) in groups) {
            v.addView(Ui.text(this, cat, 13f, Ui.muted, true).apply { setPadding(0, Ui.dp(context, 10), 0, Ui.dp(context, 2)) })
            for (gd in items) v.addView(Ui.text(this, gd.title, 15f, Ui.accent).apply {
                setPadding(0, Ui.dp(context, 7), 0, Ui.dp(context, 7)); background = Ui.ripple(null)
                // The "why" text is stripped of markup for use as a tooltip.
                isClickable = true; tooltipText = Html.strip(gd.why)
                setOnClickListener { guideDialog(gd) }
            })
        }
        // Shown when no guides are loaded.
        if (Guides.all.isEmpty())
            v.addView(Ui.text(this, "The guides couldn't be loaded.", 14f, Ui.bad))
        AlertDialog.Builder(this).setTitle("Wi-Fi fix guides")
            .setView(ScrollView(this).apply { addView(v) })
            .setPositiveButton("Close", null).show()
    }

    private fun guideDialog(gd: Guide) {
        // Default to the connected controller's vendor.
        var brand = Controller.current().kind.ifEmpty { "unifi" }
        // Selectable, so the user can copy part of the steps.
        val msg = Ui.text(this, buildGuideText(gd, brand), 14f, Ui.fore).apply { setPadding(Ui.dp(context, 20), Ui.dp(context, 8), Ui.dp(context, 20), 0) }
        msg.setTextIsSelectable(true)
        val dlg = AlertDialog.Builder(this).setTitle(gd.title)
            .setView(ScrollView(this).apply { addView(msg) })
            .setPositiveButton("Close", null)
            .setNeutralButton(if (brand == "meraki") "Show UniFi" else "Show Meraki", null)
            .setNegativeButton("Copy", null)
            .create()
        // The click listeners are set after the dialog is shown. This replaces the builder's
        // default, so the neutral and negative buttons do not close the dialog.
        dlg.setOnShowListener {
            dlg.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener {
                // Switches between the two kinds, redraws the text and relabels the button to
                // offer the other kind.
                brand = if (brand == "meraki") "unifi" else "meraki"
                msg.text = buildGuideText(gd, brand)
                (it as TextView).text = if (brand == "meraki") "Show UniFi" else "Show Meraki"
            }
            // Copies the text currently shown, which is for the kind now selected.
            dlg.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener { Ui.copy(this@MainActivity, "${gd.title}\n\n${msg.text}", "the guide") }
        }
        dlg.show()
    }

    private fun buildGuideText(gd: Guide, brand: String): CharSequence {
        // Any kind other than "meraki" gets the "unifi" steps.
        val steps = if (brand == "meraki") gd.meraki else gd.unifi
        val sb = StringBuilder()
        sb.append("<b>Why:</b> ").append(gd.why).append("<br><br>")
        sb.append("<b>").append(if (brand == "meraki") "Meraki dashboard" else "UniFi Network").append(":</b><br>")
        steps.forEachIndexed { i, s -> sb.append("${i + 1}. $s<br>") }
        val note = if (brand == "meraki") Guides.noteMeraki else Guides.noteUnifi
        // The note is added only when it is not blank.
        if (note.isNotBlank()) sb.append("<br><i>").append(note).append("</i><br>")
        if (gd.verify.isNotEmpty()) {
            sb.append("<br><b>Check it worked:</b><br>")
            gd.verify.forEach { sb.append("• ").append(it).append("<br>") }
        }
        if (gd.test.isNotBlank())
            sb.append("<br><b>Test with AP Scout:</b> ").append(gd.test)
        // Built as HTML, then converted into styled text.
        return Html.spanned(sb.toString())
    }

    // ---- Ping graph ----
    private fun pagePing() {
        // Reused like the signal graph: made once, then moved to the new card on each rebuild.
        val g = pingGraph ?: PingGraph(this).also { pingGraph = it }
        detach(g); g.invalidate()
        add(Ui.card(this, "Ping", "Teal: the gateway (your router - tests the Wi-Fi and the local network). " +
            "Blue: ${Prefs.internetHost} (Settings) - tests the internet. Red ticks: no reply. " +
            "Every ${Prefs.pingMs} ms (Settings > Ping every).").apply {
            // The graph fills the card's width at a fixed 160 dp height.
            addView(g, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(context, 160)))
        })
        // "-" stands in the label when there is no gateway.
        val gw = Monitor.conn.gateway.ifEmpty { "-" }
        for ((key, name, host) in listOf(Triple("gw", "Gateway", gw), Triple("inet", "Internet", Prefs.internetHost))) {
            // Statistics over the last 60,000 ms.
            val st = Monitor.stats(key, 60_000L)
            val m = Monitor.mos(st)
            add(Ui.group(this, Group("$name ($host)",
                if (key == "gw") "Ping to the router across the Wi-Fi. Should be under 10 ms with no loss; anything worse is the Wi-Fi or the local network."
                else "Ping to the internet. If the gateway is fine but this isn't, the problem is the internet connection or the firewall, not the Wi-Fi.").apply {
                    // Rules are tried top to bottom. For example, 35 ms with no loss is WARN for
                    // the gateway (limit 30) but GOOD for the internet (limit 120). A negative
                    // average or 10% loss is BAD.
                    status = when {
                        st.n == 0 -> St.NONE
                        st.avg < 0 || st.loss >= 10 -> St.BAD
                        st.loss >= 2 || st.avg > (if (key == "gw") 30.0 else 120.0) -> St.WARN
                        else -> St.GOOD
                    }
                    add("Average (last minute)", Fmt.ms(st.avg), "How long a reply takes.")
                    // Loss shows "-" before any sample exists.
                    add("Packet loss", if (st.n == 0) "-" else Fmt.pct(st.loss),
                        "Replies that never came back. Calls stutter above 1-2%.",
                        if (st.loss >= 2) St.WARN else St.NONE)
                    add("Jitter", Fmt.ms(st.jitter), "How much the delay varies. Voice needs under 30 ms.",
                        if (st.jitter > 30) St.WARN else St.NONE)
                    // No MOS is shown when there are no samples or the average is negative.
                    // Otherwise, 4.0 or more reads "excellent", 3.6 "good", 3.1 "fair", and
                    // anything lower "poor"; for example, 3.7 shows "3.7 of 4.4 · good".
                    add("Call quality (MOS)", if (st.n == 0 || st.avg < 0) "-" else
                            "%.1f of 4.4 · %s".format(Locale.US, m, when { m >= 4.0 -> "excellent"; m >= 3.6 -> "good"; m >= 3.1 -> "fair"; else -> "poor" }),
                        "Mean Opinion Score estimated from delay, jitter and loss (E-model). 4.0+ is a clear phone call; under 3.6 people notice.",
                        if (st.n > 0 && m < 3.6) St.WARN else St.NONE)
                    add("Samples", "${st.n}", "Pings in the last minute.")
                }))
        }
        add(Ui.group(this, Group("DNS (${Prefs.dnsName})",
            "AP Scout looks up ${Prefs.dnsName} (Settings) every 10 seconds. If DNS fails, websites don't load even though ping works.").apply {
            // No status while the first lookup is pending. A working lookup slower than 300 ms
            // is a warning.
            add("Result", when (Monitor.dnsOk) { null -> "checking..."; true -> "works · ${Fmt.ms(Monitor.dnsMs)}"; false -> "FAILING" },
                "Checked ${if (Monitor.dnsAt > 0) Fmt.ago(Monitor.dnsAt) else "-"}.",
                when (Monitor.dnsOk) { false -> St.BAD; true -> if (Monitor.dnsMs > 300) St.WARN else St.GOOD; null -> St.NONE })
        }))
    }

    // ---- PAGES ----
    private fun pageLog() {
        // Newest first.
        val events = Monitor.siteEvents().sortedByDescending { it.t }
        // Records the count the tick compares against, so this build is not repeated until an
        // event is added.
        eventsSeen = Monitor.siteEvents().size
        val card = Ui.card(this, "Site notes",
            "Your notes for ${Sites.active.name}: closet locations, the ISP, door codes, who to call. They go into the site documentation if you choose. Saved as you type.")
        val e = edit(Sites.active.notes, "Notes for this site").apply {
            minLines = 3; gravity = android.view.Gravity.TOP
            addTextChangedListener(NotesTextWatcher(this, this@MainActivity))
        }
        card.addView(e)
        add(card)
        val g = Group("Connects, roams and drops (${events.size})",
            "What happened to the Wi-Fi at this site while AP Scout was open, newest first. Kept for ${Prefs.keepDays} days (Settings).")
        if (events.isEmpty()) g.add("Nothing yet", "Events appear here as they happen.", "")
        // Only the 300 newest events are listed, while the heading shows the full count.
        for (ev in events.take(300)) {
            // Any type other than roam, drop, fail or off, including an unknown one, is listed as
            // "Connected", in the good colour.
            val (title, t) = when (ev.type) {
                "roam" -> "Roamed" to St.INFO
                "drop" -> "Dropped" to St.BAD
                "fail" -> "Failed to connect" to St.WARN
                "off" -> "Wi-Fi off" to St.NONE
                else -> "Connected" to St.GOOD
            }
            // Roams show the AP left and the AP joined; drops show how long the phone stayed
            // offline when that is known.
            val detail = when (ev.type) {
                "roam" -> "${Diag.label(ev.from)} → ${Diag.label(ev.bssid)} · ${ev.rssi} dBm"
                "drop" -> "${Diag.label(ev.bssid)} at ${ev.rssi} dBm" +
                    (if (ev.offlineMs > 0) " · offline ${Fmt.duration(ev.offlineMs)}" else "")
                else -> "${ev.ssid} · ${Diag.label(ev.bssid)} · ${ev.rssi} dBm"
            }
            // The timestamp and type form the label, and any note is added under the detail.
            g.add("${Fmt.dateTime(ev.t)}\n$title", detail + (if (ev.note.isNotEmpty()) "\n"+ev.note else ""),
                "${ev.ssid}\n${ev.bssid.uppercase(Locale.US)}", t)
        }
        add(Ui.group(this, g))
    }

    // ---- DOCUMENTS & REPORTS ----
    private fun docDialog() {
        // Each checkbox writes its field as it changes. Make report PDF reads the options when
        // tapped, so it uses the boxes as they stand at that moment.
        val r = Docs.ReportOpts()
        val view = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(Ui.dp(this@MainActivity, 20), Ui.dp(this@MainActivity, 8), Ui.dp(this@MainActivity, 20), 0)
        }
        view.addView(Ui.text(this, "Client report", 16f, Ui.fore, true))
        view.addView(Ui.text(this,
            "A PDF for the customer: verdict, findings, the survey with pass / fail maps, the best-practice review and drops. On the print screen choose \"Save as PDF\" (or a printer).",
            13f, Ui.muted))
        // A local helper: each box starts from an option's value and writes changes back through
        // `set`.
        fun cb(t: String, on: Boolean, tip: String, set: (Boolean) -> Unit) =
            CheckBox(this).apply {
                text = t; isChecked = on; setTextColor(Ui.fore); tooltipText = tip
                setOnCheckedChangeListener { _, c -> set(c) }
            }
        view.addView(cb("Site survey result", r.survey, "The survey grade and its pass / fail map for each floor.") { r.survey = it })
        view.addView(cb("Coverage maps", r.maps, "A coverage heatmap of each walked floor.") { r.maps = it })
        view.addView(cb("Best-practice review", r.audit, "What doesn't follow best practice, and why it matters.") { r.audit = it })
        view.addView(cb("Wi-Fi drops", r.drops, "Drops by access point since the list was last cleared.") { r.drops = it })
        view.addView(cb("\"Why it matters\" notes", r.learn, "Short plain-English explanations for the customer.") { r.learn = it })
        view.addView(cb("Site documentation", r.doc, "Adds the IP plan, Wi-Fi networks and AP inventory.") { r.doc = it })
        view.addView(cb("Site notes", r.notes, "Your private notes - usually leave this off for customers.") { r.notes = it })
        view.addView(Ui.flow(this, listOf(
            Ui.button(this, "Make report PDF", "Opens Android's print screen with the report; choose Save as PDF.", true) {
                Docs.print(this, Docs.reportHtml(this, r), "Wi-Fi report - ${Sites.active.name}")
            })))
        view.addView(Ui.text(this, "Site documentation", 16f, Ui.fore, true).apply { setPadding(0, Ui.dp(this@MainActivity, 16), 0, 0) })
        view.addView(Ui.text(this,
            "For you and the next tech: networks and VLANs, every SSID's settings, every AP with model, IP, MAC, serial, firmware and switch port. Passwords are never included." +
                (if (!Controller.current().ok) " Connect the controller for the full version." else ""),
            13f, Ui.muted))
        // A local var captured by the lambdas, so all three site-documentation buttons use the
        // current state of the box.
        var docNotes = false
        view.addView(cb("Include site notes", false, "Adds your notes for this site.") { docNotes = it })
        view.addView(Ui.flow(this, listOf(
            Ui.button(this, "Make PDF", "Opens Android's print screen with the documentation (landscape); choose Save as PDF.", true) {
                Docs.print(this, Docs.siteDocHtml(docNotes), "Site documentation - ${Sites.active.name}")
            },
            Ui.button(this, "Share as text", "Send it as plain text (email, Teams, a ticket).") {
                Docs.shareText(this, "Site documentation - ${Sites.active.name}", Docs.siteDocText(docNotes))
            },
            Ui.button(this, "Copy", "Copy it as plain text.") {
                Ui.copy(this, Docs.siteDocText(docNotes), "the documentation")
            })))
        view.addView(Ui.text(this,
            "Prepared by: " + Prefs.preparedBy.ifBlank { "(Settings > Prepared by)" },
            12f, Ui.muted).apply { setPadding(0, Ui.dp(this@MainActivity, 12), 0, 0) })
        AlertDialog.Builder(this).setTitle("Documents & reports")
            .setView(ScrollView(this).apply { addView(view) })
            .setPositiveButton("Close", null).show()
    }

    // ---- CONTROLLER SETUP ----
    private fun controllerDialog() {
        val site = Sites.active
        val cur = site.ctl
        // controller type, shared with showKind
        val kind = Ref.ObjectRef<String>()
        // A shared mutable reference, so the kind chips and the save code see the same choice. An
        // unconfigured site starts at "unifi".
        kind.element = cur.kind.ifEmpty { "unifi" }
        val view = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(Ui.dp(this@MainActivity, 20), Ui.dp(this@MainActivity, 8), Ui.dp(this@MainActivity, 20), 0)
        }
        val st = Controller.current()
        // Connected, failed and not connected each get their own text and colour.
        view.addView(Ui.text(this,
            when {
                st.ok -> "Connected: ${if (st.kind == "meraki") "Meraki" else "UniFi"} ${st.siteLabel} · ${st.aps.size} APs · read ${Fmt.ago(st.synced)}"
                st.error.isNotEmpty() -> "Last try failed: ${st.error}"
                else -> "Not connected"
            }, 13f, if (st.ok) Ui.good else if (st.error.isNotEmpty()) Ui.bad else Ui.muted))
        view.addView(Ui.text(this,
            "Read-only: AP Scout reads AP names, channels, settings and clients for ${site.name}. It never changes anything. Passwords and keys are encrypted on this phone.",
            12f, Ui.muted))

        val unifiBox = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val merakiBox = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }

        // The fields start from the site's saved controller settings.
        val uUrl = edit(cur.url, "Console address, e.g. https://192.168.1.1")
            .apply { inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
                tooltipText = "UniFi OS console (UDM, UCG, Cloud Key Gen2+): https://its-IP. A classic self-hosted controller: https://its-IP:8443." }
        val uUser = edit(cur.user, "Username (a read-only local admin is best)")
        val uPass = edit(cur.pass, "Password").apply { inputType = InputType.TYPE_CLASS_TEXT or
            InputType.TYPE_TEXT_VARIATION_PASSWORD }
        val uSite = edit(cur.uniSite, "Site (default)")
            .apply { tooltipText = "The UniFi site's short name ('default' for the first site). Pick sites fills it in." }
        val uSelf = CheckBox(this).apply { text = "Trust the console's own certificate"; isChecked = cur.selfSigned
            setTextColor(Ui.fore)
            tooltipText = "UniFi consoles use a self-signed certificate; leave this on unless yours has a real one." }
        listOf(uUrl, uUser, uPass, uSite, uSelf).forEach { unifiBox.addView(it) }

        val mKey = edit(cur.apiKey, "Meraki API key")
            .apply { inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                tooltipText = "Dashboard > your profile > API access > Generate API key. A read-only admin's key is best." }
        val mStatus = Ui.text(this,
            if (cur.net.isNotEmpty()) "Network: ${cur.netName}" else "Network: not chosen", 14f, Ui.fore)
        // Meraki organization and network, chosen from the API
        val mOrg = Ref.ObjectRef<String>().apply { element = cur.org }
        // Also shared references: the organisation/network pickers write them, and collect() reads
        // them.
        val mNet = Ref.ObjectRef<String>().apply { element = cur.net }
        val mNetName = Ref.ObjectRef<String>().apply { element = cur.netName }
        merakiBox.addView(mKey)
        merakiBox.addView(mStatus)

        // the settings as entered in the dialog
        fun collect() = controllerDialogCollect(kind, uUrl, uUser, uPass, uSite, uSelf, mKey, mOrg, mNet, mNetName)

        // pickers
        unifiBox.addView(Ui.flow(this, listOf(Ui.button(this, "Pick site", "Log in and list the console's sites.") {
            // The picker logs in with the values currently typed in the dialog, not the saved
            // ones. The list shows each pair's second value and writes the first into the site
            // field.
            runInBackground({
                Controller.UniFi(collect()).sites()
            }, { list ->
                if (list.isEmpty()) Ui.toast(this, "No sites found") else
                    AlertDialog.Builder(this).setTitle("UniFi sites")
                        .setItems(list.map { it.second }.toTypedArray()) { _, i -> uSite.setText(list[i].first) }
                        .show()
            })
        })))
        // Two steps: pick an organisation, then one of its networks. mOrg is set before the second
        // request, so collect() passes that organisation.
        merakiBox.addView(Ui.flow(this, listOf(Ui.button(this, "Pick network", "List your organizations and networks.") {
            runInBackground({
                Controller.Meraki(collect()).orgs()
            }, { orgs ->
                if (orgs.isEmpty()) Ui.toast(this, "No organizations for this key") else
                    AlertDialog.Builder(this).setTitle("Organization")
                        .setItems(orgs.map { it.second }.toTypedArray()) { _, i ->
                            mOrg.element = orgs[i].first
                            // then list the organization's networks
                            runInBackground({ Controller.Meraki(collect()).networks(mOrg.element) }, { nets ->
                                if (nets.isEmpty()) Ui.toast(this, "No networks for this organization") else
                                    AlertDialog.Builder(this).setTitle("Network")
                                        .setItems(nets.map { it.second }.toTypedArray()) { _, j ->
                                            mNet.element = nets[j].first; mNetName.element = nets[j].second
                                            // Shows the chosen network without saving; saving
                                            // happens in the positive button.
                                            mStatus.text = "Network: ${mNetName.element}"
                                        }.show()
                            })
                        }.show()
            })
        })))

        val kindRow = LinearLayout(this)
        view.addView(kindRow)
        view.addView(unifiBox); view.addView(merakiBox)
        // Shows the saved kind's fields and draws the chips once; each chip click redraws them.
        showKind(unifiBox, kind, merakiBox, kindRow)
        val builder = AlertDialog.Builder(this).setTitle("Controller for ${site.name}")
            .setView(ScrollView(this).apply { addView(view) })
            .setPositiveButton("Save & connect", SiteSaveListener(this, site, kind, uUrl, uUser, uPass, uSite, uSelf, mKey, mOrg, mNet, mNetName))
            .setNegativeButton("Cancel", null)
        // Disconnect is offered only when a controller is configured.
        if (cur.kind.isNotEmpty()) {
            builder.setNeutralButton("Disconnect") { _, _ ->
                if (!Demo.on) {
                    // Resets to an empty controller and clears the status and the audit cache.
                    // Demo mode changes nothing.
                    site.ctl = Ctl()
                    Sites.save(); Controller.status = CStatus(); auditCache = null; rebuild()
                }
            }
        }
        builder.show()
    }

    //region Controller settings

    /** The controller settings as entered in the dialog. */
    private fun controllerDialogCollect(
        kind: Ref.ObjectRef<String>, uUrl: EditText, uUser: EditText, uPass: EditText, uSite: EditText,
        uSelf: CheckBox, mKey: EditText, mOrg: Ref.ObjectRef<String>, mNet: Ref.ObjectRef<String>,
        mNetName: Ref.ObjectRef<String>,
    ): Ctl {
        // Builds a fresh settings object from the dialog's current values, for the pickers and for
        // saving alike.
        val ctl = Ctl()
        // The type comes from the reference shared with showKind, so whatever
        // it last selected is what gets saved.
        ctl.kind = kind.element
        // URL, user, site and API key are trimmed.
        ctl.url = uUrl.text.toString().trim()
        ctl.user = uUser.text.toString().trim()
        // The password is not trimmed, so leading and trailing spaces stay part of it.
        ctl.pass = uPass.text.toString()
        // A blank site becomes "default".
        ctl.uniSite = uSite.text.toString().trim().ifEmpty { "default" }
        ctl.selfSigned = uSelf.isChecked
        ctl.apiKey = mKey.text.toString().trim()
        ctl.org = mOrg.element
        ctl.net = mNet.element
        ctl.netName = mNetName.element
        return ctl
    }

    /** Runs [work] on a background thread and hands its result to [done] on the main thread. */
    private fun runInBackground(
        work: () -> List<Pair<String, String>>,
        done: (List<Pair<String, String>>) -> Unit,
    ) {
        // The toast shows before the thread starts, so the user sees a reaction at once.
        Ui.toast(this, "Connecting...")
        Thread {
            // runCatching turns any exception from work into a failure result instead of killing
            // the thread.
            runCatching { work() }.also { r ->
                handler.post {
                    // Both outcomes are handled on the main thread, which the dialogs need. A
                    // failure shows its message, or the exception's class name when there is no
                    // message.
                    r.onSuccess(done).onFailure {
                        Ui.explain(this, "Couldn't connect", it.message ?: it.javaClass.simpleName)
                    }
                }
            }
        }.start()
    }

    private fun setTextFromPair(field: EditText, src: List<Pair<String, String>>, d: android.content.DialogInterface, i: Int) {
        // Writes the first value of the chosen pair into the field.
        field.setText(src[i].first)
    }

    internal fun onControllerPicked(
        orgRef: Ref.ObjectRef<String>,
        orgs: List<Pair<String, String>>,
        kindRef: Ref.ObjectRef<String>,
        url: EditText, user: EditText, pass: EditText, site: EditText,
        selfSigned: CheckBox, apiKey: EditText,
        netIdRef: Ref.ObjectRef<String>,
        netNameRef: Ref.ObjectRef<String>,
        netLabel: TextView,
        d: DialogInterface,
        i: Int,
    ) {
        // The organisation is stored before the network request, so the request is made for it.
        orgRef.element = orgs[i].first
        runInBackground(
            { Controller.Meraki(controllerDialogCollect(kindRef, url, user, pass, site, selfSigned, apiKey, orgRef, netIdRef, netNameRef)).networks(orgRef.element) },
            { nets ->
                AlertDialog.Builder(this).setTitle("Network")
                    .setItems(nets.map { it.second }.toTypedArray()) { _, k ->
                        netIdRef.element = nets[k].first
                        netNameRef.element = nets[k].second
                        // Only the dialog's state and label change; nothing is saved until the
                        // positive button.
                        netLabel.text = "Network: " + netNameRef.element
                    }.show()
            })
    }

    /** Shows the fields of the chosen controller kind (UniFi or Meraki) and redraws the kind chips. */
    private fun showKind(
        unifi: LinearLayout,
        kindRef: Ref.ObjectRef<String>,
        meraki: LinearLayout,
        kindChips: LinearLayout,
    ) {
        // Only the chosen kind's fields are shown.
        unifi.visibility = if (kindRef.element == "unifi") View.VISIBLE else View.GONE
        meraki.visibility = if (kindRef.element == "meraki") View.VISIBLE else View.GONE
        kindChips.removeAllViews()
        // Each chip writes the kind first, then calls showKind again to redraw the fields and the
        // chip selection.
        kindChips.addView(Ui.flow(this, listOf(
            Ui.chip(this, "UniFi", kindRef.element == "unifi",
                "Ubiquiti UniFi Network (UniFi OS console or classic controller).") { kindRef.element = "unifi"; showKind(unifi, kindRef, meraki, kindChips) },
            Ui.chip(this, "Meraki", kindRef.element == "meraki", "Cisco Meraki dashboard (cloud API).") { kindRef.element = "meraki"; showKind(unifi, kindRef, meraki, kindChips) })))
    }

    internal fun saveController(
        target: Site,
        kindRef: Ref.ObjectRef<String>,
        url: EditText, user: EditText, pass: EditText, site: EditText,
        selfSigned: CheckBox, apiKey: EditText,
        orgRef: Ref.ObjectRef<String>,
        netIdRef: Ref.ObjectRef<String>,
        netNameRef: Ref.ObjectRef<String>,
        d: DialogInterface,
        i: Int,
    ) {
        // Demo mode never changes the controller.
        if (Demo.on) {
            Ui.toast(this, "Demo data: the controller isn't changed")
            return
        }
        // The values as entered replace the site's controller settings.
        target.ctl = controllerDialogCollect(kindRef, url, user, pass, site, selfSigned, apiKey, orgRef, netIdRef, netNameRef)
        Sites.save()
        // Stamped now, so the tick does not start a second sync on top of this one.
        lastSync = System.currentTimeMillis()
        // The sync answers on its own thread; the toast needs the main one.
        Controller.sync { r -> handler.post {
            // Clearing the cache makes the audit use the new controller's data.
            auditCache = null
            rebuild()
            Ui.toast(this, if (r.ok) "Connected: " + r.aps.size + " access points" else "Couldn't connect: " + r.error)
        } }
    }

    //endregion

    //region Site picker, helpers

    private fun sitesDialog() {
        // The site list is not offered in demo mode.
        if (Demo.on) {
            Ui.explain(this, "Sites", "You're looking at demo data (Riverside Motors). Open AP Scout normally to manage your own sites.")
            return
        }
        // The active site is marked and each site's SSIDs are listed after its name.
        val items = Sites.list.map { (if (it.id == Sites.active.id) "\u25cf " else "   ") + it.name + (if (it.ssids.isNotEmpty()) "  (" + it.ssids.joinToString(", ") + ")" else "") }
        // Picking a site only sets Prefs.activeSite; prefListener does the switch.
        AlertDialog.Builder(this).setTitle("Sites")
            .setItems(items.toTypedArray()) { _, i ->
                Prefs.activeSite = Sites.list[i].id
            }
            .setPositiveButton("Add a site") { _, _ ->
                siteEdit(null)
            }
            .setNeutralButton("Edit this site") { _, _ ->
                siteEdit(Sites.active)
            }
            .setNegativeButton("Close", null).show()
    }

    private fun siteEdit(target: Site?) {
        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL
        layout.setPadding(Ui.dp(this, 20), Ui.dp(this, 8), Ui.dp(this, 20), 0)
        val name = edit(target?.name ?: "", "Site name, e.g. Riverside Honda")
        val conn = Monitor.conn
        // A new site starts with the connected SSID filled in, when there is one.
        val ssids = edit(target?.ssids?.joinToString(", ") ?: if (conn.connected) conn.ssid else "", "Network names, comma-separated").apply {
            tooltipText = "This site's own Wi-Fi network names (SSIDs). AP Scout uses them to tell the customer's APs from the neighbors'."
        }
        layout.addView(name)
        layout.addView(ssids)
        if (target != null) {
            // Counts for an existing site, so the user sees what the site holds.
            layout.addView(Ui.text(this, target.known.size.toString() + " known APs \u00b7 " + target.labels.size + " labels \u00b7 " + target.floors.size + " floor(s)", 12f, Ui.muted))
        }
        val b = AlertDialog.Builder(this).setTitle(if (target == null) "Add a site" else "Edit " + target.name).setView(layout)
            .setPositiveButton("Save") { _, _ ->
                val list = ssids.text.toString().split(",").map { it.trim() }.filter { it.isNotEmpty() }
                // A new site becomes active through Prefs, and prefListener then redraws
                // everything. Editing keeps the same active site, so that branch saves and redraws
                // here itself.
                if (target == null) {
                    val s = Sites.add(name.text.toString(), list)
                    Prefs.activeSite = s.id
                } else {
                    // A blank name keeps the old one.
                    target.name = name.text.toString().ifBlank { target.name }
                    // The SSID list is replaced, not added to. Empty entries between commas are
                    // dropped.
                    target.ssids.clear()
                    target.ssids.addAll(list)
                    Sites.save()
                    updateSubtitle()
                    rebuild()
                }
            }.setNegativeButton("Cancel", null)
        if (target != null) {
            // The "default" site cannot be deleted, so its menu offers only learning and
            // forgetting APs.
            b.setNeutralButton(if (target.id == "default") "Learn APs" else "More") { _, _ ->
                val items = mutableListOf("Learn the APs heard now", "Forget known APs")
                if (target.id != "default") items.add("Delete this site")
                AlertDialog.Builder(this).setItems(items.toTypedArray()) { _, i ->
                    when (i) {
                        // Sites.learn returns the number of APs added, which the toast shows.
                        0 -> Ui.toast(this, "Added " + Sites.learn() + " access point(s) to " + target.name)
                        // Clears the site's known APs.
                        1 -> { target.known.clear(); Sites.save() }
                        2 -> AlertDialog.Builder(this).setTitle("Delete " + target.name + "?")
                            .setMessage("Its labels, floor plans and readings are deleted; its log entries move to the default site. This can't be undone.")
                            .setPositiveButton("Delete") { _, _ -> Sites.remove(target); updateSubtitle(); rebuild() }
                            .setNegativeButton("Cancel", null).show()
                    }
                    // Runs after any item, including right after the delete confirmation is opened
                    // and before it is answered.
                    rebuild()
                }.show()
            }
        }
        b.show()
    }

    /**
     * A multi-line field whose hint also serves as its tooltip.
     */
    private fun edit(v: String, hint: String) = EditText(this).apply {
        setText(v)
        this.hint = hint
        setTextColor(Ui.fore)
        setHintTextColor(Ui.muted)
        isSingleLine = false
        tooltipText = hint
    }

    /**
     * Wraps a view with 20 dp side margins, so dialog fields do not touch the dialog edges.
     */
    private fun pad(v: View): View {
        val l = LinearLayout(this)
        l.setPadding(Ui.dp(l.context, 20), Ui.dp(l.context, 8), Ui.dp(l.context, 20), 0)
        l.addView(v, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        return l
    }

    //endregion
}

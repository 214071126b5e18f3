package com.ixsaria.apscout

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.ScrollView
import android.widget.TextView

// This file shows part of the MainActivity class: it builds the screen and its top bar,
// tab strip and content area, and routes the menu and dialog choices.
// Members used here but declared in other parts of the class:
// private val pages: List<P>
// private fun checkUpdates(manual: Boolean)
// private fun setupBars()
// private fun shareReport()
// fun showPage(key: String)
// private fun findDialog(bssid: String)
// private fun guidesDialog()
// private fun docDialog()
// private fun controllerDialog()
// private fun sitesDialog()
class MainActivity : Activity() {
    // one destination in the strip
    private class P(val key: String, val title: String, val tip: String,
                    val live: Boolean)

    // Flat navigation: a HorizontalScrollView of pill buttons. No app bar, no bottom bar;
    // reports/guides/controller live in the overflow menu.
    private lateinit var root: LinearLayout
    private lateinit var scroll: ScrollView
    private lateinit var content: LinearLayout
    private lateinit var tabScroll: HorizontalScrollView
    private lateinit var tabs: LinearLayout
    /**
     * Key of the page whose pill is highlighted; it starts on "now".
     */
    private var page = "now"

    private var sigGraph: SignalGraph? = null
    private var pingGraph: PingGraph? = null
    private val chanGraphs = HashMap<String, ChannelGraph>()
    private var surveyView: SurveyView? = null

    private lateinit var subtitle: TextView     // name of the active site, in the header
    private lateinit var updIcon: TextView      // up-arrow in the header
    private lateinit var banner: TextView       // update banner, shown on every page
    private var pendingUpdate: UpdateInfo? = null

    private fun buildUi() {
        setupBars()
        val c = this

        val r = LinearLayout(c); r.orientation = LinearLayout.VERTICAL
        r.setBackgroundColor(Ui.bg)
        root = r
        // Keep the UI out from under the status and nav bars (and the camera cutout).
        // We sit inside the safe area here, so the background still runs to the very top edges.
        root.setOnApplyWindowInsetsListener { v, ins ->
            if (Build.VERSION.SDK_INT >= 30) {
                // On API 30+, system bars and the display cutout are combined into one inset.
                // Older releases fall back to the deprecated system-window insets below.
                val m = ins.getInsets(WindowInsets.Type.systemBars() or
                        WindowInsets.Type.displayCutout())
                v.setPadding(m.left, m.top, m.right, m.bottom)
            } else {
                @Suppress("DEPRECATION")
                v.setPadding(ins.systemWindowInsetLeft, ins.systemWindowInsetTop,
                    ins.systemWindowInsetRight, ins.systemWindowInsetBottom)
            }
            // Returned unchanged, so the insets are not marked consumed here; this listener pads
            // only the root.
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
        wordmark.setOnClickListener { sitesDialog() }
        wordmark.addView(Ui.text(c, "AP Scout", 22f, Ui.fore, true))
        subtitle = Ui.text(c, "", 13f, Ui.muted).also {
            it.maxLines = 1
            it.ellipsize = TextUtils.TruncateAt.END
        }
        wordmark.addView(subtitle)
        // Zero width with weight 1 lets the wordmark take all the width the icons leave. This
        // keeps the icons at the right edge and lets the site name ellipsize.
        header.addView(wordmark, LinearLayout.LayoutParams(0,
            ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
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
        // Runs only after subtitle is assigned above, so its guard passes.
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
            visibility = View.GONE
            tooltipText = "A newer AP Scout is on GitHub. Tap to see what's new and update. " +
                "Your sites, labels and settings are kept."
            // Tapping does nothing if no update is pending.
            setOnClickListener { pendingUpdate?.let { Updater.offer(this@MainActivity, it) } }
        }
        r.addView(banner, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT).apply {
            setMargins(Ui.dp(c, 12), Ui.dp(c, 4), Ui.dp(c, 12), Ui.dp(c, 4))
        })
        // Starts hidden; this shows the banner at once if an update was already found.
        showBanner()

        // tab strip (scrolls horizontally)
        tabScroll = HorizontalScrollView(c).apply { isHorizontalScrollBarEnabled = false }
        tabs = LinearLayout(c).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(Ui.dp(c, 10), Ui.dp(c, 4), Ui.dp(c, 10), Ui.dp(c, 8))
        }
        for (p in pages) {
            val tv = Ui.text(c, p.title, 14f, Ui.fore).apply {
                tag = p.key
                setPadding(Ui.dp(c, 14), Ui.dp(c, 8), Ui.dp(c, 14), Ui.dp(c, 8))
                // Live pages get an extra line telling the user the page updates live.
                tooltipText = p.title + ": " + p.tip + (if (p.live) "\n\nUpdates live." else "")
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
        // Zero height with weight 1 gives the content all the height left under the header, banner
        // and tab strip.
        r.addView(scroll, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            0, 1f))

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
            // Only the words before the first colon are spoken, for example "Share: send a..."
            // becomes "Share". A tip without a colon is used whole.
            contentDescription = tip.substringBefore(":")
            background = Ui.ripple(null)
            isClickable = true
            setOnClickListener { click(it) }
        }

    // The site line under the wordmark: active site name + a tappable affordance.
    private fun updateSubtitle() {
        // Returns quietly when called before buildUi has created the view.
        if (!::subtitle.isInitialized) return
        subtitle.text = Sites.active.name + (if (Demo.on) " · demo data" else "") + "  ▾"
    }

    // Refresh the header up-arrow's colour and tooltip.
    private fun updateIcon() {
        // Returns quietly before buildUi; buildUi calls this again once updIcon exists.
        if (!::updIcon.isInitialized) return
        val pending = pendingUpdate != null
        updIcon.setTextColor(if (pending) Ui.accent else Ui.muted)
        // The !! cannot fail here because pending was just checked against the same field.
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
        // Returns quietly before buildUi; buildUi calls this again once the banner exists.
        if (!::banner.isInitialized) return
        val u = pendingUpdate
        banner.visibility = if (u != null) View.VISIBLE else View.GONE
        if (u != null) banner.text = "AP Scout ${u.version} is available - tap to update"
    }

    // Highlight the matching pill and scroll it into view.
    private fun highlightTabs() {
        for (i in 0 until tabs.childCount) {
            // The cast holds because the page loop adds only TextView pills to tabs.
            val tv = tabs.getChildAt(i) as TextView
            // tag holds the page key set when the pill was built, so this matches the pill for the
            // current page.
            val sel = tv.tag == page
            tv.background = GradientDrawable().apply {
                cornerRadius = Ui.dpf(this@MainActivity, 18f)
                setColor(if (sel) Ui.chipSel else Ui.chipBg)
            }
            tv.setTextColor(if (sel) (if (Ui.dark) Color.WHITE else Ui.accent)
                else Ui.fore)
            tv.typeface = if (sel) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
            // Posted so the scroll runs after layout, when tv.left holds the pill's real position.
            // The 40dp offset leaves part of the previous pill showing. Example: a pill at left
            // 30dp gives -10dp, which is clamped to 0.
            if (sel) tabScroll.post {
                tabScroll.smoothScrollTo((tv.left - Ui.dp(this, 40)).coerceAtLeast(0), 0)
            }
        }
    }

    // One overflow menu for everything that isn't a tab.
    private fun showMenu(anchor: View) {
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
                // ACTION_VIEW throws when no installed app can open the link. The menu choice then
                // does nothing.
                8 -> try {
                    startActivity(Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://northwind.example/ap-scout")))
                } catch (e: Throwable) {
                    // no app to open the link with
                }
                9 -> about()
            }
            true
        }
        m.show()
    }

    private fun openDialog(d: String) {
        when (d) {
            "find" -> {
                // Prefer the AP we are connected to. Otherwise take the loudest one in the current
                // scan, which is null when nothing has been heard.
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
        // The chooser lets the user pick the sending app each time.
        startActivity(Intent.createChooser(
            Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, "AP Scout - Wi-Fi troubleshooting tool")
                .putExtra(Intent.EXTRA_TEXT, text),
            "Tell someone about AP Scout"))
    }
}

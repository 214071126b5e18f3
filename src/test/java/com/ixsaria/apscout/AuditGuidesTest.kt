package com.ixsaria.apscout

import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.CheckBox
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowPopupMenu

/** Jobs 8 (Best practices), 9 (fix guides, assets/guides.json) and 15 (client report) on the demo site. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class AuditGuidesTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun reset() {
        Prefs.init(app)
        Prefs.internetHost = "127.0.0.1"; Prefs.dnsName = "localhost"
    }

    private fun views(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
    private fun text(v: View, s: String) = views(v).first { it is TextView && it.text.toString() == s } as TextView
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
    private fun title(d: AlertDialog) = shadowOf(d).title.toString()
    private fun clip() = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()

    private fun start(page: String = "now"): MainActivity = Robolectric.buildActivity(MainActivity::class.java,
        Intent(app, MainActivity::class.java).putExtra("demo", true).putExtra("page", page)).setup().get()
    private fun menu(main: MainActivity, item: Int) {
        text(main.window.decorView, "\u22ee").performClick()
        val m = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(m).onMenuItemClickListener.onMenuItemClick(m.menu.getItem(item))
    }

    @Test fun bestPracticesHowToFixOpensTheGuideAndCopyAllHasTheSteps() {
        val main = start("audit")
        text(main.window.decorView, "Re-check").performClick()   // with the demo's scan in
        val issues = Audit.run().filter { it.sev != 1 && Guides.forAudit(it.id) != null }
        assertTrue(issues.any { it.group == "air" } && issues.any { it.group == "ctrl" })
        val item = issues.first()
        val guide = Guides.forAudit(item.id)!!
        (text(main.window.decorView, item.title).parent as View).performClick()
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).apply { assertEquals("How to fix", text) }.performClick()
        idle()
        assertEquals(guide.title, title(dialog()))

        text(main.window.decorView, "Copy all").performClick()
        for (it in issues) {
            val g = Guides.forAudit(it.id)!!
            assertTrue(it.id, clip().contains("${it.title}\n") && clip().contains("Fix (${g.title}):\n     1. ${Html.strip(g.unifi[0])}"))
        }
    }

    @Test fun guidesMenuListsEveryGuideAndOneSwitchesVendorAndCopies() {
        val main = start()
        menu(main, 1)
        val list = dialog()
        assertEquals("Wi-Fi fix guides", title(list))
        for (g in Guides.all) text(list.window!!.decorView, g.title)
        val g = Guides.all.first { it.id == "guest" }
        text(list.window!!.decorView, g.title).performClick()
        idle()   // the dialog's buttons get their actions once shown
        val d = dialog()
        val msg = views(d.window!!.decorView).filterIsInstance<TextView>().first { it.text.startsWith("Why:") }
        assertTrue(msg.text.contains("UniFi Network:\n1. ${Html.strip(g.unifi[0])}"))
        val show = d.getButton(AlertDialog.BUTTON_NEUTRAL)
        show.performClick()
        assertTrue(msg.text.contains("Meraki dashboard:\n1. ${Html.strip(g.meraki[0])}"))
        assertEquals("Show UniFi", show.text)
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        assertTrue(clip().startsWith("${g.title}\n\nWhy: ") && clip().contains(Html.strip(g.meraki[1])))
    }

    @Test fun clientReportCarriesWhatIsTickedAndGoesToPrint() {
        val main = start()
        @Suppress("UNCHECKED_CAST")
        val keep = Docs::class.java.getDeclaredField("keep").apply { isAccessible = true }.get(Docs) as ArrayList<WebView>
        menu(main, 0)
        val d = dialog().window!!.decorView
        var printed = 0
        fun report(): String {
            val verdict = Html.esc(Diag.verdict(Diag.findings()).first)
            text(d, "Make report PDF").performClick()
            val wv = keep.last()
            val html = shadowOf(wv).lastLoadDataWithBaseURL.data
            assertTrue(html.contains("<h2>Summary</h2>") && html.contains(verdict))
            shadowOf(wv).webViewClient.onPageFinished(wv, null)   // as the WebView does once the page is in
            // Robolectric has no print service: PrintManager.print says so, which shows the job reached it
            assertEquals(++printed, ShadowLog.getLogsForTag("PrintManager").count { it.msg.contains("print") })
            return html
        }
        val all = report()
        for (s in listOf("Findings &amp; recommendations", "<h2>Site survey</h2>", "Best-practice review", "Wi-Fi drops (since"))
            assertTrue(s, all.contains(s))
        text(d, "Best-practice review").let { (it as CheckBox).isChecked = false }
        text(d, "Wi-Fi drops").let { (it as CheckBox).isChecked = false }
        val some = report()
        assertTrue(some.contains("<h2>Site survey</h2>"))
        assertFalse(some.contains("Best-practice review") || some.contains("Wi-Fi drops (since"))
    }
}

/*
 * Opens MainActivity in demo mode and taps each page's tab in turn, requiring that no page shows
 * the page-building error text and that every page names the demo site.
 */
package com.ixsaria.apscout

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PagesTest {
    /**
     * Appends the text of every TextView, each followed by a newline, depth-first into one shared
     * builder; each level of the recursion returns the text gathered so far.
     */
    private fun texts(v: View, out: StringBuilder = StringBuilder()): String {
        if (v is TextView) out.append(v.text).append('\n')
        if (v is ViewGroup) for (i in 0 until v.childCount) texts(v.getChildAt(i), out)
        return out.toString()
    }

    @Test
    fun demoOpensEveryPageByItsTab() {
        val app = RuntimeEnvironment.getApplication()
        // Loopback hosts and a local feed port, as in the other Robolectric tests.
        Prefs.init(app); Prefs.internetHost = "127.0.0.1"; Prefs.dnsName = "localhost"
        Updater.feedUrl = "http://127.0.0.1:9/latest"
        val a = Robolectric.buildActivity(MainActivity::class.java,
            Intent(app, MainActivity::class.java).putExtra("demo", true)).setup().get()
        for (key in listOf("now", "aps", "channels", "survey", "audit", "ping", "log")) {
            // Tabs are found by a view tag equal to the page key; findViewWithTag returns null for
            // a missing key, which fails the call.
            a.window.decorView.findViewWithTag<View>(key).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            val shown = texts(a.window.decorView)
            // The failure message includes the page key and all of the shown text.
            assertFalse("$key: $shown", shown.contains("Something went wrong building this page"))
            assertTrue(key, shown.contains("Riverside Motors"))
        }
    }
}

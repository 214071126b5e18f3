/*
 * Robolectric tests of SettingsActivity. A change made there must reach an already running
 * MainActivity at once, and a number field left empty must not overwrite the stored value. reset
 * fixes Prefs to known values before each test. The helpers find views by how their text starts,
 * so the tests depend on the labels' wording and on each editable row holding its label first and
 * its field second.
 */
package com.ixsaria.apscout

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowPopupMenu

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class SettingsTest {
    @Before fun reset() {
        Prefs.init(RuntimeEnvironment.getApplication())
        // Local addresses, so any network check the activities make stays on this machine.
        Prefs.internetHost = "127.0.0.1"; Prefs.dnsName = "localhost"
        Prefs.theme = "light"; Prefs.historyMin = 5; Prefs.keepScreenOn = true; Prefs.scanSec = 10
    }

    /**
     * Depth-first, with each parent listed before its children.
     */
    private fun views(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
    private fun all(a: android.app.Activity) = views(a.window.decorView)
    /**
     * first throws when no view matches. A Switch is a TextView, so it is found by its label too.
     */
    private fun label(a: android.app.Activity, s: String) = all(a).first { it is TextView && it.text.startsWith(s) } as TextView
    /** The edit field in the row that the label starts. */
    private fun field(a: android.app.Activity, s: String) = (label(a, s).parent as LinearLayout).getChildAt(1) as EditText

    private fun openSettings(main: MainActivity): SettingsActivity {
        label(main, "\u22ee").performClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        // No real popup is shown, so the item at index 5 is clicked through the listener; this
        // depends on the menu's order.
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.getItem(5))
        // Robolectric records the started intent instead of launching it, so it is replayed here
        // to build SettingsActivity.
        val intent = shadowOf(main).nextStartedActivity
        return Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().get()
    }

    @Test fun menuSettingsChangesMainActivityLive() {
        val mc = Robolectric.buildActivity(MainActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).putExtra("demo", true)).setup()
        val main = mc.get()
        val s = openSettings(main)

        label(s, "Dark").performClick()
        val mainRoot = main.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)
        // Picking Dark in settings must repaint MainActivity's root with the dark background
        // colour right away.
        assertEquals(0xFF0F141A.toInt(), (mainRoot.background as ColorDrawable).color)

        // Setting the text alone saves the value, and MainActivity's tooltip then names 15
        // minutes.
        field(s, "Signal history length").setText("15")
        assertTrue(label(main, "Signal history").tooltipText!!.contains("last 15 minutes"))

        // reset left the flag on; one click on the switch must clear it on MainActivity's window.
        assertTrue(main.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        (label(s, "Keep screen on") as Switch).performClick()
        assertEquals(0, main.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        mc.pause().stop().destroy()
    }

    @Test fun emptiedNumberFieldKeepsOldValue() {
        val s = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val f = field(s, "Scan every")
        // An empty field leaves the 10 set in reset. A number is stored as soon as it is typed.
        f.setText("")
        assertEquals(10, Prefs.scanSec)
        f.setText("20")
        assertEquals(20, Prefs.scanSec)
    }
}

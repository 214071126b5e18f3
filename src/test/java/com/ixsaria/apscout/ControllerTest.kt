package com.ixsaria.apscout

import android.Manifest
import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import org.json.JSONArray
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWifiInfo

/** Job 16 against stubs/controller.py on 127.0.0.1, playing a UniFi console and the Meraki API for stubs/controller-site.json. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class ControllerTest {
    companion object {
        private val port = ServerSocket(0).use { it.localPort }
        private lateinit var stub: Process

        @BeforeClass @JvmStatic fun stubUp() {
            stub = ProcessBuilder("python3", "stubs/controller.py", "$port")
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectErrorStream(true).start()
            val end = System.currentTimeMillis() + 10_000
            while (runCatching { Socket("127.0.0.1", port).close() }.isFailure) {
                check(System.currentTimeMillis() < end) { "controller.py did not start" }
                Thread.sleep(50)
            }
        }

        @AfterClass @JvmStatic fun stubDown() = stub.destroy()
    }

    private val app get() = RuntimeEnvironment.getApplication()

    /** Kotlin objects outlive the test's application: point them at this one, as on a fresh install. */
    private fun field(o: Any, name: String) = o.javaClass.getDeclaredField(name).apply { isAccessible = true }

    @Before fun reset() {
        Prefs.init(app)
        Prefs.internetHost = "127.0.0.1"; Prefs.dnsName = "localhost"
        Demo.on = false
        field(Sites, "file").set(Sites, null); Sites.list.clear()
        field(Monitor, "app").set(Monitor, app)
        Controller.status = CStatus()
        Controller.Meraki.api = "http://127.0.0.1:$port/api/v1"; Updater.feedUrl = "http://127.0.0.1:9/latest"
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // On the site's staff Wi-Fi, through the Front Desk AP, at the address the controller lists
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val wifi = cm.allNetworks.first { cm.getNetworkCapabilities(it)!!.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) }
        shadowOf(cm).setLinkProperties(wifi, LinkProperties().apply { addLinkAddress(LinkAddress("10.0.20.57/24")) })
        shadowOf(app.getSystemService(WifiManager::class.java)).setConnectionInfo(ShadowWifiInfo.newInstance().also {
            shadowOf(it).apply { setSSID("Harbor-Staff"); setBSSID("76:ac:b9:a1:10:09"); setNetworkId(1); setRssi(-52); setFrequency(5180) }
        })
    }

    private fun views(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
    private fun text(v: View, s: String) = views(v).first { it is TextView && it.text.toString() == s } as TextView
    private fun has(v: View, s: String) = views(v).any { it is TextView && it.text.contains(s) }
    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until ok() holds, for at most 10 s (the controller calls run on background threads). */
    private fun waitFor(what: String, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            idle()
            if (ok()) return
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }
    private fun waitDialog(title: String): AlertDialog {
        waitFor(title) { shadowOf(dialog()).title?.toString() == title }
        return dialog()
    }

    private fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java,
        Intent(app, MainActivity::class.java).putExtra("page", "audit")).setup().get()

    /** The Controller button on the Best practices page. */
    private fun controllerDialog(main: MainActivity): AlertDialog {
        text(main.window.decorView, "Controller").performClick()
        return waitDialog("Controller for Unsorted")
    }
    private fun fill(d: AlertDialog, hint: String, s: String) =
        (views(d.window!!.decorView).first { it is EditText && it.hint.startsWith(hint) } as EditText).apply { setText(s) }
    private fun saveAndWait(d: AlertDialog) {
        waitFor("the connection") { Monitor.conn.ip == "10.0.20.57" }
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("the sync") { Controller.status.ok || Controller.status.error.isNotEmpty() }
        idle()
    }

    @Test fun uniFiPicksSiteSyncsAndFeedsNamesVlanAuditAndDocuments() {
        val main = start()
        val d = controllerDialog(main)
        fill(d, "Console address", "http://127.0.0.1:$port")
        fill(d, "Username", "scout"); fill(d, "Password", "harbor-2024")
        val site = fill(d, "Site", "")
        text(d.window!!.decorView, "Pick site").performClick()
        val sites = waitDialog("UniFi sites")
        assertEquals("Harbor Dental Annex", sites.listView.adapter.getItem(1))
        shadowOf(sites).clickOnItem(0)
        assertEquals("default", site.text.toString())
        saveAndWait(d)
        assertEquals("Connected: 3 access points", ShadowToast.getTextOfLatestToast())

        val root = main.window.decorView
        assertTrue(has(root, "Controller settings"))
        assertTrue(has(root, "1 AP is offline: Exam Room AP"))
        assertTrue(has(controllerDialog(main).window!!.decorView, "Connected: UniFi default · 3 APs"))
        dialog().dismiss()

        text(root, "Now").performClick()
        assertTrue(has(root, "Front Desk AP"))
        assertEquals("20 · Staff", ((text(root, "VLAN (controller)").parent as ViewGroup).getChildAt(2) as TextView).text)

        text(root, "\u22ee").performClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.getItem(0))
        text(waitDialog("Documents & reports").window!!.decorView, "Copy").performClick()
        val doc = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        for (s in listOf("Staff | 20 | 10.0.20.1/24", "Harbor-Guest", "Back Office AP | U6-Pro | 10.0.10.22", "Closet Switch"))
            assertTrue(s, doc.contains(s))

        val saved = (field(Sites, "file").get(Sites) as File).readText()
        assertFalse(saved.contains("harbor-2024"))
        assertEquals("harbor-2024", Site.of(JSONArray(saved).getJSONObject(0)).ctl.pass)
    }

    @Test fun wrongPasswordShowsTheRefusal() {
        val d = controllerDialog(start())
        fill(d, "Console address", "http://127.0.0.1:$port")
        fill(d, "Username", "scout"); fill(d, "Password", "guess")
        text(d.window!!.decorView, "Pick site").performClick()
        assertTrue(shadowOf(waitDialog("Couldn't connect")).message.startsWith("Wrong username or password"))
    }

    @Test fun merakiPicksOrganizationAndNetworkSyncsAndDisconnects() {
        val main = start()
        val d = controllerDialog(main)
        text(d.window!!.decorView, "Meraki").performClick()
        fill(d, "Meraki API key", "6b1f0c2e9d5a4c7f8e3b2a1d0c9e8f7a6b5c4d3e")
        text(d.window!!.decorView, "Pick network").performClick()
        shadowOf(waitDialog("Organization")).clickOnItem(0)
        shadowOf(waitDialog("Network")).clickOnItem(0)
        assertTrue(has(d.window!!.decorView, "Network: Harbor Dental - Main"))
        saveAndWait(d)
        assertEquals("meraki", Controller.status.kind)
        assertEquals("Front Desk AP", Sites.apName("0e:8d:db:51:10:09"))
        assertTrue(has(main.window.decorView, "Guest network Harbor-Guest isn't isolated"))

        val again = controllerDialog(main)
        assertTrue(has(again.window!!.decorView, "Connected: Meraki Harbor Dental - Main · 3 APs"))
        again.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        idle()
        assertEquals("", Sites.active.ctl.kind)
        assertFalse(Controller.current().ok)
        assertTrue(has(controllerDialog(main).window!!.decorView, "Not connected"))
    }
}

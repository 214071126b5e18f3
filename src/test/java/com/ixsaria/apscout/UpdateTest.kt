/*
 * Robolectric tests of the update path against two local copies of stubs/release_feed.py, one
 * serving 1.1 and one serving 1.0. Before the class runs, the companion starts both with python3
 * on free ports and waits until they accept connections; afterwards it kills them. reset points
 * Updater at the 1.1 feed, which some tests switch to the 1.0 feed or to an unused port. The tests
 * follow a check through MainActivity's arrow, banner and menu to the offer dialog, download and
 * PackageInstaller session. They also call Updater directly and cover the scheduled job and
 * InstallReceiver's outcomes.
 */
package com.ixsaria.apscout

import android.Manifest
import android.app.AlertDialog
import android.app.PendingIntent
import android.app.job.JobScheduler
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import java.io.IOException
import java.net.ServerSocket
import java.net.Socket
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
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

/** Job 18 against stubs/release_feed.py on 127.0.0.1: one feed at 1.1 (newer than the app's 1.0), one at 1.0. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class UpdateTest {
    companion object {
        /**
         * Binds port 0 so the system picks a free port, then closes the socket so the stub can
         * take it.
         */
        private fun freePort() = ServerSocket(0).use { it.localPort }
        /**
         * Chosen once when the class loads, so every test and both stubs agree on them.
         */
        private val newer = freePort(); private val same = freePort()
        private var feeds = emptyList<Process>()

        @BeforeClass @JvmStatic fun feedsUp() {
            // The stub's arguments are the port and the version it reports. Its output and errors
            // are merged and discarded.
            feeds = listOf(newer to "1.1", same to "1.0").map { (port, v) ->
                ProcessBuilder("python3", "stubs/release_feed.py", "$port", v)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectErrorStream(true).start()
            }
            val end = System.currentTimeMillis() + 10_000
            // A plain connect serves as the readiness test. Both ports share one 10 s deadline,
            // after which check fails the whole class.
            for (port in listOf(newer, same)) while (runCatching { Socket("127.0.0.1", port).close() }.isFailure) {
                check(System.currentTimeMillis() < end) { "release_feed.py did not start on $port" }
                Thread.sleep(50)
            }
        }

        @AfterClass @JvmStatic fun feedsDown() = feeds.forEach { it.destroy() }
    }

    private val app get() = RuntimeEnvironment.getApplication()
    /** Taken on the main thread before any install: Robolectric keeps sessions per PackageInstaller object. */
    private lateinit var installer: PackageInstaller

    @Before fun reset() {
        Prefs.init(app)
        installer = app.packageManager.packageInstaller
        Prefs.internetHost = "127.0.0.1"; Prefs.dnsName = "localhost"
        // autoUpdate is off, so no test schedules a job or checks on start unless it asks to.
        // lastUpdateCheck is 0 so that a new check can be seen. 6 hours is the interval the job
        // test expects.
        Prefs.autoUpdate = false; Prefs.autoInstall = true; Prefs.updateHours = 6; Prefs.lastUpdateCheck = 0L
        Updater.feedUrl = "http://127.0.0.1:$newer/latest"
    }

    private fun views(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
    private fun text(a: MainActivity, s: String) =
        views(a.window.decorView).first { it is TextView && it.text.startsWith(s) } as TextView

    /** Runs the main looper until ok() holds, for at most 10 s (the work runs on background threads). */
    private fun waitFor(what: String, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            // Results posted back to the main looper run only when it is idled here. The sleep
            // gives the background threads time to finish.
            shadowOf(Looper.getMainLooper()).idle()
            if (ok()) return
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    /**
     * Returns the controller rather than the activity, so a test can pause and stop it.
     */
    private fun start() = Robolectric.buildActivity(MainActivity::class.java,
        Intent(app, MainActivity::class.java)).setup()

    /**
     * null when no alert dialog has been shown yet.
     */
    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog?
    private fun title(d: AlertDialog?) = d?.let { shadowOf(it).title?.toString() }

    @Test fun newerReleaseIsShownOfferedDownloadedAndInstalled() {
        val main = start().get()
        val arrow = text(main, "\u2b06")
        arrow.performClick()
        // Clicking the arrow starts a check. When the 1.1 feed answers, the offer opens, the arrow
        // turns accent, the banner shows and the check time is stored.
        waitFor("the offer") { title(dialog()) == "AP Scout 1.1 is available" }
        assertEquals(Ui.accent, arrow.currentTextColor)
        val banner = text(main, "AP Scout 1.1 is available - tap to update")
        assertEquals(View.VISIBLE, banner.visibility)
        assertTrue(Prefs.lastUpdateCheck > 0L)

        dialog()!!.dismiss()
        // After the offer is dismissed, the banner opens it again, with the stub's notes in its
        // message.
        banner.performClick()
        val offer = dialog()!!
        assertTrue(shadowOf(offer).message.contains("stand-in release served by stubs/release_feed.py"))
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Accepting downloads the APK into the cache as ap-scout-1.1.apk and opens an install
        // session for this package. The saved file must equal the stub's APK.
        waitFor("a PackageInstaller session") { installer.allSessions.isNotEmpty() }
        assertEquals(app.packageName, installer.allSessions.last().appPackageName)
        assertEquals(File("stubs/release_feed.apk").readText(), File(app.cacheDir, "ap-scout-1.1.apk").readText())
    }

    @Test fun sameVersionIsUpToDate() {
        Updater.feedUrl = "http://127.0.0.1:$same/latest"
        val main = start().get()
        text(main, "\u22ee").performClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        // Item 6 of the overflow menu runs the same check by hand. The 1.0 feed matches the app's
        // version, so the arrow stays muted.
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.getItem(6))
        waitFor("the answer") { title(dialog()) == "AP Scout is up to date" }
        assertEquals(Ui.muted, text(main, "\u2b06").currentTextColor)
    }

    @Test fun stoppedFeedCouldNotCheck() {
        // A fresh free port has no listener, so the connection fails and the check reports that it
        // could not check.
        Updater.feedUrl = "http://127.0.0.1:${freePort()}/latest"
        text(start().get(), "\u2b06").performClick()
        waitFor("the answer") { title(dialog()) == "Couldn't check for updates" }
    }

    @Test fun downloadWithOtherDigestIsRefused() {
        // fetch is called on the test thread. With only the digest replaced, download must throw
        // IOException and leave no APK in the cache.
        val info = Updater.fetch(app)!!
        val wrong = UpdateInfo(info.version, info.apk, "0".repeat(64), info.notes)
        assertTrue(runCatching { Updater.download(app, wrong) }.exceptionOrNull() is IOException)
        assertFalse(File(app.cacheDir, "ap-scout-1.1.apk").exists())
    }

    @Test fun autoCheckOnStartInstallsOnLeaveAndJobFollowsSetting() {
        // Set before start, so the activity checks at once and exactly one periodic UpdateJob is
        // pending at updateHours.
        Prefs.autoUpdate = true
        // This permission lets the install proceed without asking the user.
        shadowOf(app).grantPermissions(Manifest.permission.UPDATE_PACKAGES_WITHOUT_USER_ACTION)
        val mc = start()
        val js = app.getSystemService(JobScheduler::class.java)!!
        val job = js.allPendingJobs.single()
        assertEquals(UpdateJob::class.java.name, job.service.className)
        assertEquals(6 * 3_600_000L, job.intervalMillis)

        waitFor("the download") { text(mc.get(), "AP Scout 1.").text.contains("is ready") }
        // The APK is downloaded but not installed while the activity is in front. The session
        // opens only after pause and stop.
        assertTrue(installer.allSessions.isEmpty())
        mc.pause().stop()
        waitFor("the install on leaving") { installer.allSessions.isNotEmpty() }

        // Turning the setting off must cancel the pending job at once.
        Prefs.autoUpdate = false
        assertTrue(js.allPendingJobs.isEmpty())
    }

    @Test fun installReceiverActsOnEachOutcome() {
        val f = File(app.cacheDir, "a.apk").apply { writeText("apk") }
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        // Commits a session for f, then finds the PendingIntent made for InstallReceiver under the
        // newest session id. It sends that intent the status and the confirm intent, then idles so
        // the broadcast is delivered.
        fun outcome(silent: Boolean, status: Int) {
            Updater.commit(app, f, silent)
            val id = installer.allSessions.maxOf { it.sessionId }
            PendingIntent.getBroadcast(app, id, Intent(app, InstallReceiver::class.java),
                PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE)
                .send(app, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, status)
                    .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "blocked").putExtra(Intent.EXTRA_INTENT, confirm))
            shadowOf(Looper.getMainLooper()).idle()
        }
        // While the app is visible, a pending user action opens the confirm screen. While it is
        // hidden, a silent install is left alone. A failure shows a toast with the status message.
        MainActivity.visible = true
        outcome(false, PackageInstaller.STATUS_PENDING_USER_ACTION)
        assertEquals(confirm.action, shadowOf(app).nextStartedActivity.action)
        outcome(true, PackageInstaller.STATUS_PENDING_USER_ACTION)    // silent, app in the foreground: asks
        assertEquals(confirm.action, shadowOf(app).nextStartedActivity.action)
        MainActivity.visible = false
        outcome(true, PackageInstaller.STATUS_PENDING_USER_ACTION)    // silent, app in the background: left alone
        assertNull(shadowOf(app).nextStartedActivity)
        outcome(false, PackageInstaller.STATUS_FAILURE)
        assertEquals("Update not installed: blocked", ShadowToast.getTextOfLatestToast())
    }
}

package com.ixsaria.apscout

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.PendingIntent
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.os.Build
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.DigestInputStream
import java.security.MessageDigest
import org.json.JSONObject

/** App updates from the GitHub release feed: check, offer, download (SHA-256 checked), install, background job. */
object Updater {
    /** GitHub's latest-release JSON for AP Scout; runs and tests point it at the stand-in (stubs/release_feed.py). */
    var feedUrl = "https://api.github.com/repos/northwind-labs/ap-scout/releases/latest"

    private const val JOB_ID = 18

    fun currentVersion(c: Context): String =
        Sys.safe { c.packageManager.getPackageInfo(c.packageName, 0).versionName } ?: "?"

    private fun open(url: String): HttpURLConnection =
        (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 8000; readTimeout = 15000
            setRequestProperty("Accept", "application/vnd.github+json")
            setRequestProperty("User-Agent", "APScout-Android")
        }

    /** The latest release when it is newer than this app and carries an APK, else null. Throws when the feed can't be read. */
    fun fetch(c: Context): UpdateInfo? {
        val conn = open(feedUrl)
        try {
            // GitHub answers 404 while a repository has no release yet.
            if (conn.responseCode == 404) return null
            if (conn.responseCode != 200) throw IOException("HTTP ${conn.responseCode}")
            val j = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
            val version = j.getString("tag_name").removePrefix("v")
            if (!newer(version, currentVersion(c))) return null
            val assets = j.optJSONArray("assets") ?: return null
            for (i in 0 until assets.length()) {
                val a = assets.getJSONObject(i)
                if (a.optString("name").endsWith(".apk"))
                    return UpdateInfo(version, a.getString("browser_download_url"),
                        a.optString("digest").removePrefix("sha256:"), j.optString("body"))
            }
            return null
        } finally {
            conn.disconnect()
        }
    }

    /** Numeric compare of dotted versions: "1.10" is newer than "1.9"; missing parts count as 0. */
    private fun newer(v: String, than: String): Boolean {
        fun parts(s: String) = s.split('.').map { p -> p.takeWhile { it.isDigit() }.toIntOrNull() ?: 0 }
        val a = parts(v); val b = parts(than)
        for (i in 0 until maxOf(a.size, b.size)) {
            val x = a.getOrElse(i) { 0 }; val y = b.getOrElse(i) { 0 }
            if (x != y) return x > y
        }
        return false
    }

    /** Fetches off the UI thread, stamps the check time, and answers on the main thread: (newer release, error). */
    fun check(a: Activity, done: (UpdateInfo?, String?) -> Unit) {
        Thread {
            val r = runCatching { fetch(a) }
            Prefs.lastUpdateCheck = System.currentTimeMillis()
            val err = r.exceptionOrNull()?.let { it.message ?: it.javaClass.simpleName }
            a.runOnUiThread { done(r.getOrNull(), err) }
        }.start()
    }

    /** Shows the new version and its notes; Update downloads and installs it. */
    fun offer(a: Activity, u: UpdateInfo) {
        AlertDialog.Builder(a)
            .setTitle("AP Scout ${u.version} is available")
            .setMessage("You have ${currentVersion(a)}. Your sites, labels and settings are kept.\n\n" +
                u.notes.ifBlank { "No release notes." })
            .setPositiveButton("Update") { _, _ ->
                Ui.toast(a, "Downloading AP Scout ${u.version}...")
                Thread {
                    val r = runCatching { commit(a.applicationContext, download(a, u), false) }
                    a.runOnUiThread {
                        val e = r.exceptionOrNull()
                        if (e == null) Ui.toast(a, "Installing AP Scout ${u.version}: Android may ask you to confirm.")
                        else Ui.explain(a, "Update failed", e.message ?: e.toString())
                    }
                }.start()
            }
            .setNegativeButton("Later", null)
            .show()
    }

    /** Saves the release's APK in the cache; throws (and keeps nothing) when its SHA-256 differs from the feed's. */
    fun download(c: Context, u: UpdateInfo): File {
        val f = File(c.cacheDir, "ap-scout-${u.version}.apk")
        val md = MessageDigest.getInstance("SHA-256")
        val conn = open(u.apk)
        try {
            if (conn.responseCode != 200) throw IOException("Download failed: HTTP ${conn.responseCode}")
            DigestInputStream(conn.inputStream, md).use { i -> f.outputStream().use { i.copyTo(it) } }
        } finally {
            conn.disconnect()
        }
        val got = md.digest().joinToString("") { "%02x".format(it) }
        if (!got.equals(u.sha256, ignoreCase = true)) {
            f.delete()
            throw IOException("The download's SHA-256 ($got) differs from the release's (${u.sha256}), so it was not installed.")
        }
        return f
    }

    /** Writes the APK into a PackageInstaller session and commits it; InstallReceiver gets the outcome. */
    fun commit(c: Context, f: File, silent: Boolean) {
        val pi = c.packageManager.packageInstaller
        val p = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        p.setAppPackageName(c.packageName)
        if (Build.VERSION.SDK_INT >= 31) p.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
        val id = pi.createSession(p)
        pi.openSession(id).use { s ->
            s.openWrite("base.apk", 0, f.length()).use { o ->
                f.inputStream().use { it.copyTo(o) }
                s.fsync(o)
            }
            // Mutable, so the installer can add its status to the intent.
            val pend = PendingIntent.getBroadcast(c, id,
                Intent(c, InstallReceiver::class.java).putExtra("silent", silent),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)
            s.commit(pend.intentSender)
        }
    }

    /** Android 12+ lets an app that holds UPDATE_PACKAGES_WITHOUT_USER_ACTION update itself without asking. */
    fun canUpdateSilently(c: Context): Boolean =
        Build.VERSION.SDK_INT >= 31 && c.checkSelfPermission(
            Manifest.permission.UPDATE_PACKAGES_WITHOUT_USER_ACTION) == PackageManager.PERMISSION_GRANTED

    /** Runs UpdateJob every Prefs.updateHours while auto-update is on; cancels it when off. */
    fun schedule(c: Context) {
        val js = c.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
        if (!Prefs.autoUpdate) { js.cancel(JOB_ID); return }
        js.schedule(JobInfo.Builder(JOB_ID, ComponentName(c, UpdateJob::class.java))
            .setPeriodic(Prefs.updateHours * 3_600_000L)
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .build())
    }
}

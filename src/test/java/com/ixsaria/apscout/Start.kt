package com.ixsaria.apscout

import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/**
 * The start: Robolectric plays Android and launches MainActivity with the extras given as -Ddemo,
 * -Dpage and -Ddialog, runs its main looper for -Dseconds (default 4), then prints the text the
 * window (and any open dialog) shows and saves target/start.png (and target/start-dialog.png).
 * Not a test: run it with the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1400dp")
class Start {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        Prefs.init(app)
        // The defaults name outside addresses: this machine answers instead.
        Prefs.internetHost = "127.0.0.1"; Prefs.dnsName = "localhost"
        Updater.feedUrl = System.getProperty("feed", "http://127.0.0.1:8765/latest")
        Controller.Meraki.api = System.getProperty("meraki", "http://127.0.0.1:8766/api/v1")
        val i = Intent(app, MainActivity::class.java)
        System.getProperty("demo")?.let { i.putExtra("demo", it.toBoolean()) }
        System.getProperty("page")?.let { i.putExtra("page", it) }
        System.getProperty("dialog")?.let { i.putExtra("dialog", it) }
        val a = Robolectric.buildActivity(MainActivity::class.java, i).setup().get()
        val end = System.currentTimeMillis() + (System.getProperty("seconds") ?: "4").toLong() * 1000
        while (System.currentTimeMillis() < end) {
            Thread.sleep(100); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        println("---- AP Scout window ----")
        show(a.window.decorView, "target/start.png")
        val d: Dialog? = ShadowDialog.getLatestDialog()
        if (d != null && d.isShowing) {
            println("---- dialog ----")
            show(d.window!!.decorView, "target/start-dialog.png")
        }
    }

    private fun show(root: View, png: String) {
        fun walk(v: View) {
            if (v.visibility != View.VISIBLE) return
            if (v is TextView && v.text.isNotBlank()) println(v.text)
            if (v is ViewGroup) for (k in 0 until v.childCount) walk(v.getChildAt(k))
        }
        walk(root)
        val w = root.width.coerceAtLeast(1); val h = root.height.coerceAtLeast(1)
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        File(png).outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("(picture: $png, ${w}x$h)")
    }
}

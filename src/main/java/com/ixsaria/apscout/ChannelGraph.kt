/*
 * Draws a fixed-height graph of the scanned radios on one band. Each radio is a cubic hump centred
 * on its channel, as wide as its channel width and as tall as its signal. The band and the
 * mine-only filter are read through the two lambdas on every draw, so invalidating the view picks
 * up their changes. The channel grid and x mapping are built first, then tick labels are drawn,
 * then the humps from weakest to strongest.
 */
package com.ixsaria.apscout

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.View

/** Each band as a humped ribbon over its actual channels: width is channel width,
 *  height is signal strength. Your own AP gets the heavy line, and overlaps share airtime. */
class ChannelGraph(c: Context, private val band: () -> String, private val mineOnly: () -> Boolean) : View(c) {

    init {
        tooltipText = "Channel graph: every access point radio drawn as a hump over the channels " +
            "it uses, as tall as its signal. Your AP is the thick line. Overlapping humps share " +
            "airtime: only one can talk at a time. Look for the emptiest part of the band to pick " +
            "a channel."
    }

    private val humpPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * Width is whatever the parent offers, and height is always 220 dp.
     */
    override fun onMeasure(w: Int, h: Int) {
        setMeasuredDimension(MeasureSpec.getSize(w), Ui.dp(context, 220))
    }

    override fun onDraw(cv: Canvas) {
        val b = band()
        val w = width.toFloat(); val h = height.toFloat()
        val pad = Ui.dpf(context, 22f)
        humpPaint.color = Ui.track
        cv.drawRoundRect(RectF(0f, 0f, w, h), 12f, 12f, humpPaint)

        val grid = when (b) {
            "2.4" -> (1..13).toList()
            "6" -> (1..233 step 4).toList()
            else -> listOf(36,40,44,48,52,56,60,64,100,104,108,112,116,120,124,
                128,132,136,140,144,149,153,157,161,165)
        }
        // On 2.4 the axis runs from -1 to 15, so channels 1 and 13 sit inset; other bands pad four
        // channels past both ends, e.g. 6 GHz spans -3 to 237.
        val lo = if (b == "2.4") -1.0 else (grid.first() - 4).toDouble()
        val hi = if (b == "2.4") 15.0 else (grid.last() + 4).toDouble()
        fun xOf(ch: Double): Float {
            if (b != "5") return (pad + (ch - lo) / (hi - lo) * (w - 2 * pad)).toFloat()
            // 5 GHz has gaps between channel groups, so lay it out by channel index,
            // interpolating between neighbouring channels.
            var i = grid.indexOfFirst { it >= ch }
            // A channel above 165 clamps to the last index with frac 1, so it sits on 165.
            if (i < 0) i = grid.size - 1
            val below = if (i - 1 >= 0 && i - 1 < grid.size) grid[i - 1] else grid[0] - 4
            val above = grid[i]
            val frac = if (above == below) 1.0 else ((ch - below) / (above - below)).coerceIn(0.0, 1.0)
            return (pad + ((i - 1) + frac + 1) / (grid.size + 1).toDouble() * (w - 2 * pad)).toFloat()
        }

        labelPaint.color = Ui.muted; labelPaint.textSize = Ui.dpf(context, 9.5f)
        labelPaint.textAlign = Paint.Align.CENTER
        // Labels every channel on 2.4, every second on 5, and every fourth grid entry (16 channels
        // apart) on 6.
        val step = when (b) { "6" -> 4; "5" -> 2; else -> 1 }
        grid.forEachIndexed { i, ch -> if (i % step == 0) cv.drawText(ch.toString(), xOf(ch.toDouble()), h - 6f, labelPaint) }

        val me = Monitor.conn
        val aps = Scanner.current().filter { it.band == b && (!mineOnly() || Sites.isSiteSsid(it)) }
        // Weakest first so stronger humps draw on top; label the strong ones and your own.
        val seen = HashSet<String>()
        // Sorted by ascending RSSI, so only the weakest radio per radioKey is drawn; the connected
        // BSSID is always drawn.
        aps.sortedBy { it.rssi }.forEach { ap ->
            if (!seen.add(ap.radioKey + ap.band) && ap.bssid != me.bssid) return@forEach
            val cx = xOf(ap.channel.toDouble())
            // On 2.4 channels are 5 MHz apart, so 20 MHz spans four channel units; elsewhere each
            // grid slot is one 20 MHz channel.
            val chWidthPx = if (b == "2.4") (ap.width / 5.0) * ((w - 2 * pad) / (hi - lo))
                else (ap.width / 20.0) * ((w - 2 * pad) / (grid.size + 1))
            val half = (chWidthPx / 2).toFloat().coerceAtLeast(Ui.dpf(context, 10f))
            // RSSI+95 is clamped to 2..65, so -95 dBm or weaker gets a sliver, -30 dBm or stronger
            // gets full height, and -60 dBm gets 35/65.
            val top = (h - pad) - (((ap.rssi + 95).coerceIn(2, 65)) / 65f * (h - 2 * pad))
            val baseY = h - pad
            val path = Path().apply {
                moveTo(cx - half, baseY)
                cubicTo(cx - half * 0.6f, top, cx + half * 0.6f, top, cx + half, baseY)
            }
            val connected = ap.bssid == me.bssid
            val color = if (connected) Ui.accent else
                if (Sites.isSiteSsid(ap)) Ui.info else Ui.muted
            humpPaint.style = Paint.Style.FILL
            humpPaint.color = Color.argb(if (connected) 70 else 30, Color.red(color), Color.green(color), Color.blue(color))
            cv.drawPath(path, humpPaint)
            humpPaint.style = Paint.Style.STROKE
            humpPaint.strokeWidth = Ui.dpf(context, if (connected) 3f else 1.3f)
            humpPaint.color = color
            cv.drawPath(path, humpPaint)
            // Only radios above -80 dBm, or the connected one, get a label.
            if (ap.rssi > -80 || connected) {
                labelPaint.color = color; labelPaint.textSize = Ui.dpf(context, 9f)
                val lbl = (Diag.label(ap.bssid).take(16).ifEmpty { ap.ssid.take(14) })
                cv.drawText(lbl, cx, top - 4, labelPaint)
            }
        }
        // The background rect at the start of the next draw reuses this paint and needs fill
        // style.
        humpPaint.style = Paint.Style.FILL
    }
}

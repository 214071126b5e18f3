package com.ixsaria.apscout

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.View

// Tiny rolling line graph (drawn, no library): gateway (teal) + internet (blue)
// ms over the recent samples, plus red ticks where a reply was lost.
class PingGraph(c: Context) : View(c) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    init { tooltipText = "Ping graph: how fast the gateway (teal) and the internet (blue) answer, in milliseconds. Lower is better. Red marks are lost replies. A slow or lossy gateway means the Wi-Fi or local network; a fine gateway with a slow internet means the internet line or firewall." }

    override fun onMeasure(w: Int, h: Int) {
        // Width takes whatever the parent offers; height is always 160 dp whatever the spec asks.
        setMeasuredDimension(MeasureSpec.getSize(w), Ui.dp(context, 160))
    }

    override fun onDraw(cv: Canvas) {
        // Both line passes read this one copy, so every series in a frame comes from the same
        // samples.
        val s = Monitor.pings.toList()
        val w = width.toFloat(); val h = height.toFloat()
        // Rounded background container.
        paint.color = Ui.track
        cv.drawRoundRect(RectF(0f, 0f, w, h), 12f, 12f, paint)
        if (s.isEmpty()) { return }
        // Y scale adapts to the data: the worst recent sample (floor 40 ms) plus 15% headroom.
        val ceil = maxOf(40.0, s.flatMap { listOf(it.gw, it.inet) }.filter { it >= 0 }.maxOrNull() ?: 40.0) * 1.15
        // Time window comes from the history setting, clamped to 1–60 minutes.
        val windowMs = Prefs.historyMin.coerceIn(1, 60) * 60_000L
        val now = System.currentTimeMillis()

        // Y reference lines at fixed ms values, only those that fit under the current scale.
        textPaint.color = Ui.muted
        textPaint.textSize = Ui.dpf(context, 10f)
        // Only ticks strictly below the ceiling are drawn, so with a 46 ms ceiling just the 10 and
        // 25 ms lines show.
        val ticks = listOf(10, 25, 50, 100, 200, 500).filter { it < ceil }
        for (tk in ticks) {
            val y = (h - (tk / ceil * h)).toFloat()
            paint.color = Ui.line
            paint.strokeWidth = 1f
            cv.drawLine(0f, y, w, y, paint)
            cv.drawText("$tk ms", 6f, y - 3, textPaint)
        }
        fun draw(sel: (PingSample) -> Double, color: Int) {
            paint.strokeWidth = Ui.dpf(context, 2f); paint.color = color
            // Null until the first good sample, and again after each loss, so no segment spans a
            // gap.
            var prev: Pair<Float, Float>? = null
            for (p in s) {
                // Age maps right to left: now sits at the right edge and windowMs ago at x = 0.
                // With a 5-minute window, a 150 s old sample lands at w/2; older ones fall off the
                // left.
                val x = (w - ((now - p.t).toFloat() / windowMs) * w)
                val v = sel(p)
                // A lost reply gets a red tick and breaks the line.
                if (v < 0) { paint.color = Ui.bad; cv.drawRect(x - 2f, h - Ui.dpf(context, 8f), x + 2f, h, paint); paint.color = color; prev = null; continue }
                // With a 100 ms worst sample the ceiling is 115, so a 57.5 ms reply sits at half
                // height.
                val y = (h - (v / ceil * h)).toFloat()
                if (prev != null) cv.drawLine(prev!!.first, prev!!.second, x, y, paint)
                prev = x to y
            }
        }
        draw({ it.inet }, 0xFF3B82F6.toInt())      // internet
        // Drawn second so the gateway line lies over the internet line.
        draw({ it.gw }, 0xFF14B8A6.toInt())        // gateway, on top
        // Re-draw once a second so the right edge keeps scrolling forward with each new reading.
        postInvalidateDelayed(1000)
    }
}

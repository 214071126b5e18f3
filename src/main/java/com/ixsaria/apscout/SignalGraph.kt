package com.ixsaria.apscout

import android.content.Context
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.RectF
import android.view.View

// This phone's signal over the history window (Monitor.history), drawn like PingGraph: a dashed
// line at the voice-grade level and red bars where the Wi-Fi was down.
class SignalGraph(c: Context) : View(c) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val dash = DashPathEffect(floatArrayOf(12f, 8f), 0f)
    init { tooltipText = "Signal history: this phone's signal in dBm, newest on the right. Above the dashed line is voice-grade. Red bars are moments the Wi-Fi was down." }

    override fun onMeasure(w: Int, h: Int) {
        setMeasuredDimension(MeasureSpec.getSize(w), Ui.dp(context, 140))
    }

    override fun onDraw(cv: Canvas) {
        val s = Monitor.history.toList()
        val w = width.toFloat(); val h = height.toFloat()
        paint.color = Ui.track
        cv.drawRoundRect(RectF(0f, 0f, w, h), 12f, 12f, paint)
        // Fixed scale from -95 (bottom) to -30 dBm (top), the range FindMeter's arc uses.
        fun yOf(dbm: Int) = h - ((dbm.coerceIn(-95, -30) + 95) / 65f * h)
        textPaint.color = Ui.muted
        textPaint.textSize = Ui.dpf(context, 10f)
        paint.strokeWidth = 1f; paint.color = Ui.line
        for (tk in listOf(-50, -80)) {
            val y = yOf(tk)
            cv.drawLine(0f, y, w, y, paint)
            cv.drawText("$tk dBm", 6f, y - 3, textPaint)
        }
        // The voice-grade threshold, dashed.
        val gy = yOf(Prefs.goodDbm)
        paint.color = Ui.good; paint.strokeWidth = Ui.dpf(context, 1.5f); paint.pathEffect = dash
        cv.drawLine(0f, gy, w, gy, paint)
        paint.pathEffect = null
        cv.drawText("${Prefs.goodDbm}", w - Ui.dpf(context, 28f), gy - 3, textPaint)
        if (s.isEmpty()) return
        val windowMs = Prefs.historyMin.coerceIn(1, 60) * 60_000L
        val now = System.currentTimeMillis()
        paint.strokeWidth = Ui.dpf(context, 2f)
        // Each sample stands for one tick (1 s); a down bar is that wide, and at least 2 px.
        val half = maxOf(1f, w * 500f / windowMs)
        // Null until the first connected sample, and again after each outage, so no segment
        // spans a gap.
        var prev: Pair<Float, Float>? = null
        for ((t, rssi) in s) {
            val x = w - ((now - t).toFloat() / windowMs) * w
            if (rssi == null) {
                paint.color = Ui.bad
                cv.drawRect(x - half, 0f, x + half, h, paint)
                prev = null; continue
            }
            val y = yOf(rssi)
            paint.color = Ui.accent
            prev?.let { cv.drawLine(it.first, it.second, x, y, paint) }
            prev = x to y
        }
        // Redrawn once a second so the line keeps scrolling with each tick.
        postInvalidateDelayed(1000)
    }
}

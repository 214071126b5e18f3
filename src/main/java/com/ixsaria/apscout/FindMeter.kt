/*
 * Draws a gauge for the access point whose BSSID is set in bssid, reading its signal from the live
 * connection or from recent scan results. Each onDraw fetches a reading through current(), blends
 * it into a smoothed value that sets the arc length, and compares it with the previous raw reading
 * to pick a warmer or colder hint. Smoothing and trend state persist across frames, so the redraw
 * scheduled at the end of onDraw is what drives sampling.
 */
package com.ixsaria.apscout

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.view.View
import kotlin.math.exp
import kotlin.math.min

/** Big smoothed RSSI readout with trend and a live arc. */
class FindMeter(c: Context) : View(c) {
    private var trend = 0
    var bssid = ""
    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = Typeface.DEFAULT_BOLD; textAlign = Paint.Align.CENTER
    }
    /**
     * Int.MIN_VALUE marks that no raw reading has been seen yet, so the first reading only sets a
     * baseline and leaves the trend unchanged.
     */
    private var last = Int.MIN_VALUE
    /**
     * NaN until the first reading, which then seeds the average directly instead of being blended
     * in.
     */
    private var smoothed = Double.NaN

    override fun onMeasure(w: Int, h: Int) {
        // Always take the full available width.
        setMeasuredDimension(MeasureSpec.getSize(w), Ui.dp(context, 230))
    }

    /**
     * Prefers the connection's own RSSI when connected to this BSSID, falls back to a fresh scan
     * entry, and returns null when neither is usable, which onDraw shows as not heard.
     */
    fun current(): Int? {
        val conn = Monitor.conn
        if (conn.connected && conn.bssid == bssid) return conn.rssi
        // Only trust scan results heard within the last minute
        return Scanner.aps[bssid]?.takeIf { System.currentTimeMillis() - it.lastSeen < 60_000 }?.rssi
    }

    override fun onDraw(cv: Canvas) {
        val raw = current()
        val w = width.toFloat(); val h = height.toFloat()
        val cx = w / 2; val cy = h * 0.62f
        val r = min(w, h) * 0.42f
        // arc starts at 160 degrees and sweeps 220
        strokePaint.style = Paint.Style.STROKE
        strokePaint.strokeWidth = Ui.dpf(context, 16f); strokePaint.strokeCap = Paint.Cap.ROUND
        strokePaint.color = Ui.track
        cv.drawArc(RectF(cx - r, cy - r, cx + r, cy + r), 160f, 220f, false, strokePaint)

        if (raw != null) {
            // Each frame moves the average about 39% of the way to the new reading: from -70 with
            // raw -60 it becomes about -66.1.
            smoothed = if (smoothed.isNaN()) raw.toDouble() else smoothed + (raw - smoothed) * (1 - exp(-0.5))
            // trend from the raw reading, ignoring changes of 1 dB
            if (last != Int.MIN_VALUE) trend = when {
                // Within 1 dB of the last reading the previous hint is kept, not cleared.
                raw > last + 1 -> 1; raw < last - 1 -> -1; else -> trend
            }
            last = raw
            // Maps -95 dBm to empty and -30 dBm to full; -66.1 gives about 0.445, a sweep near 98
            // degrees, and the 0.02 floor keeps a visible stub.
            val frac = ((smoothed + 95) / 65).coerceIn(0.02, 1.0).toFloat()
            strokePaint.color = Ui.stColor(Fmt.signalSt(raw))
            cv.drawArc(RectF(cx - r, cy - r, cx + r, cy + r), 160f, 220f * frac, false, strokePaint)
            textPaint.color = Ui.fore
            textPaint.textSize = Ui.dpf(context, 44f)
            cv.drawText("$raw", cx, cy, textPaint)
            textPaint.textSize = Ui.dpf(context, 14f); textPaint.color = Ui.muted
            cv.drawText("dBm · ${Fmt.signalWord(raw)}", cx, cy + Ui.dpf(context, 22f), textPaint)
            textPaint.textSize = Ui.dpf(context, 17f)
            textPaint.color = when (trend) { 1 -> Ui.good; -1 -> Ui.bad; else -> Ui.muted }
            cv.drawText(when (trend) { 1 -> "▲ warmer"; -1 -> "▼ colder"; else -> "keep walking" },
                cx, cy + Ui.dpf(context, 50f), textPaint)
        } else {
            textPaint.color = Ui.muted; textPaint.textSize = Ui.dpf(context, 16f)
            cv.drawText("Not heard right now", cx, cy, textPaint)
        }
        strokePaint.style = Paint.Style.FILL
        // Schedules the next frame 500 ms out; each redraw takes a new sample and advances the
        // smoothing.
        postInvalidateDelayed(500)
    }
}

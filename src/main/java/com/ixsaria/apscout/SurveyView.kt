/*
 * Draws a floor-plan survey map and turns taps on it into coordinates for the host. Every draw and
 * every tap first fits the plan image, or a placeholder grid when no image is loaded, into a
 * centered rectangle, box. All normalized 0..1 positions map to screen pixels through that
 * rectangle, so drawings and taps line up. Over the plan it paints a cached heatmap bitmap built
 * from Survey.readings, then reading dots, estimated AP pins, the walk path, a calibration marker,
 * a scale bar and a banner. Callers set walkPath, banner and scaleFirst and then request a redraw;
 * the heatmap is rebuilt only when its cache key changes.
 */
package com.ixsaria.apscout

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.view.MotionEvent
import android.view.View
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.pow

/**
 * onTap receives the tap as fractions of the fitted box, so (0,0) is its top-left corner and (1,1)
 * its bottom-right.
 */
@SuppressLint("ViewConstructor")
class SurveyView(c: Context, private val onTap: (Float, Float) -> Unit) : View(c) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { typeface = Typeface.DEFAULT_BOLD }
    /**
     * Cached heatmap raster and the key it was built for; onDraw compares keys to decide whether
     * renderHeat must run again.
     */
    private var heat: Bitmap? = null
    private var heatKey = ""
    /**
     * Screen rectangle holding the plan; computeBox rewrites it on each draw and each tap, and
     * only this class can set it.
     */
    var box = RectF(); private set
    /** Normalized points of the active Walk path (drawn dashed). */
    var walkPath: List<Pair<Float, Float>> = emptyList()
    /** Transient status banner over the map. */
    var banner = ""

    init { tooltipText = "The floor plan. Tap where you are standing to record a reading (or, in Walk mode, tap at each turn). Colors show the chosen layer; dots are readings; ≈ pins are where each AP is probably mounted." }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = MeasureSpec.getSize(widthMeasureSpec)
        val fp = Survey.image
        // Height follows the plan's aspect ratio, or 0.68 with no image, clamped to 240..620 dp.
        // For example, a 2000x1000 plan in a 1080px-wide view asks for 540px before clamping.
        val ratio = if (fp != null) fp.height.toFloat() / fp.width else 0.68f
        setMeasuredDimension(w, (w * ratio).toInt().coerceIn(Ui.dp(context, 240), Ui.dp(context, 620)))
    }

    private fun computeBox() {
        val fp = Survey.image
        val sw = width.toFloat(); val sh = height.toFloat()
        val imgRatio = if (fp != null) fp.width.toFloat() / fp.height else sw / sh
        // With no image the ratio equals the view's own, so the box fills the view. A view wider
        // than the image gets a full-height box centered horizontally; otherwise the box is
        // full-width and centered vertically. For example, a 1000x600 view with a square image
        // gives a 600x600 box from x=200 to x=800.
        box = if (sw / sh > imgRatio) {
            val bw = sh * imgRatio
            RectF((sw - bw) / 2f, 0f, (sw + bw) / 2f, sh)
        } else {
            val bh = sw / imgRatio
            RectF(0f, (sh - bh) / 2f, sw, (sh + bh) / 2f)
        }
    }

    /** Map pixels per foot (0 if uncalibrated). Computed in image-pixel space. */
    fun pxPerFt(): Float {
        val f = Survey.floor(); val fp = Survey.image
        // ftPerPx is measured in image pixels, so screen px per foot = (box width / image width) /
        // ftPerPx. For example, an 800px box, a 2000px image and 0.05 ft/px give 0.4 / 0.05 = 8.
        if (f.ftPerPx <= 0) return 0f
        // Without a loaded image, the floor's stored refW stands in as the image width, so a scale
        // can still be computed.
        val imgW = fp?.width ?: f.refW
        if (imgW <= 0) return 0f
        val pxPerImgPx = box.width() / imgW
        return (pxPerImgPx / f.ftPerPx).toFloat()
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        if (e.action == MotionEvent.ACTION_UP) {
            // Recomputing here maps taps correctly even before the first draw or after a size
            // change. Taps outside the box are dropped.
            computeBox()
            if (box.contains(e.x, e.y)) {
                val nx = (e.x - box.left) / box.width()
                val ny = (e.y - box.top) / box.height()
                onTap(nx, ny); performClick()
            }
        }
        // Returning true for every event, ACTION_DOWN included, is what keeps the later ACTION_UP
        // coming to this view.
        return true
    }

    /**
     * Overridden so onTouchEvent can call it, which reports each accepted tap as a click to
     * accessibility services.
     */
    override fun performClick(): Boolean = super.performClick()

    /** Two-point calibration: first tap point (normalized coords) while the host
     *  awaits the second. Drawn as a marker while set. */
    var scaleFirst: Pair<Float, Float>? = null

    override fun onDraw(cv: Canvas) {
        computeBox()
        val fp = Survey.image

        // backdrop
        paint.color = if (Ui.dark) 0xFF111820.toInt() else 0xFFF8FAFC.toInt()
        cv.drawRect(box, paint)

        if (fp != null) {
            cv.drawBitmap(fp, null, box, paint)
        } else {
            // faint grid as a prompt
            paint.color = Ui.line; paint.strokeWidth = 1f
            var x = box.left
            while (x <= box.right) { cv.drawLine(x, box.top, x, box.bottom, paint); x += box.width() / 16 }
            var y = box.top
            while (y <= box.bottom) { cv.drawLine(box.left, y, box.right, y, paint); y += box.width() / 16 }
            if (Survey.readings.isEmpty()) {
                textPaint.color = Ui.muted; textPaint.textSize = Ui.dpf(context, 13f); textPaint.textAlign = Paint.Align.CENTER
                cv.drawText("Load a floor plan, or tap on the grid to start", box.centerX(), box.centerY(), textPaint)
            }
        }

        val positioned = Survey.readings
        if (positioned.isNotEmpty()) {
            // heatmap layer (cached per content+data)
            val key = "${Survey.version}|${Prefs.surveyLayer}|${Prefs.surveyGoal}|${width}x$height|${Survey.floor().ftPerPx}|${Prefs.surveyRadiusFt}|${Ui.dark}"
            // The key covers every input renderHeat reads, so a change of data version, layer,
            // goal, size, calibration, radius or theme forces a re-render.
            if (key != heatKey || heat == null) { heat = renderHeat(positioned); heatKey = key }
            // The bitmap holds one pixel per grid cell and is stretched over the box when drawn.
            heat?.let { cv.drawBitmap(it, null, box, null) }

            val pass = Prefs.surveyLayer == "pass"
            for (r in positioned) {
                val px = box.left + r.x * box.width()
                val py = box.top + r.y * box.height()
                paint.style = Paint.Style.FILL
                // On the pass layer, dots take their grade colour, falling back to white; every
                // other layer uses white dots.
                paint.color = if (pass) Goals.colors[Goals.grade(r)] ?: Color.WHITE else Color.WHITE
                // Walk readings get a smaller dot with no dark outline.
                cv.drawCircle(px, py, Ui.dpf(context, if (r.walk) 2f else 3.5f), paint)
                if (!r.walk) {
                    paint.style = Paint.Style.STROKE; paint.strokeWidth = Ui.dpf(context, 1.2f); paint.color = 0xFF0B1016.toInt()
                    cv.drawCircle(px, py, Ui.dpf(context, 3.5f), paint)
                }
            }
            // likely transmitter locations
            paint.style = Paint.Style.FILL
            textPaint.textSize = Ui.dpf(context, 11f); textPaint.textAlign = Paint.Align.LEFT
            // Each estimate becomes a dark disc marked ≈, with a label pill to its right sized to
            // the measured name width.
            for ((nx, ny, name) in Survey.apEstimates(positioned)) {
                val px = box.left + nx * box.width(); val py = box.top + ny * box.height()
                paint.color = 0xEE0B1016.toInt(); cv.drawCircle(px, py, Ui.dpf(context, 9f), paint)
                textPaint.color = Color.WHITE; textPaint.textAlign = Paint.Align.CENTER
                cv.drawText("≈", px, py + Ui.dpf(context, 4f), textPaint)
                textPaint.textAlign = Paint.Align.LEFT
                val tw = textPaint.measureText(name)
                paint.color = 0xCC0B1016.toInt()
                cv.drawRoundRect(RectF(px + Ui.dpf(context, 11f), py - Ui.dpf(context, 9f), px + Ui.dpf(context, 17f) + tw, py + Ui.dpf(context, 6f)), 8f, 8f, paint)
                cv.drawText(name, px + Ui.dpf(context, 14f), py + Ui.dpf(context, 2f), textPaint)
            }
        }

        // active Walk path (dashed)
        if (walkPath.size > 1) {
            paint.style = Paint.Style.STROKE; paint.strokeWidth = Ui.dpf(context, 3f); paint.color = 0xFF2DD4BF.toInt()
            // Dashes are 18px on, 12px off. The effect is cleared after the loop because the same
            // paint draws everything that follows.
            paint.pathEffect = DashPathEffect(floatArrayOf(18f, 12f), 0f)
            for (i in 1 until walkPath.size) {
                val (x0, y0) = walkPath[i - 1]; val (x1, y1) = walkPath[i]
                cv.drawLine(box.left + x0 * box.width(), box.top + y0 * box.height(),
                    box.left + x1 * box.width(), box.top + y1 * box.height(), paint)
            }
            paint.pathEffect = null; paint.style = Paint.Style.FILL
        }
        // current location marker
        walkPath.lastOrNull()?.let { (nx, ny) ->
            paint.style = Paint.Style.STROKE; paint.strokeWidth = Ui.dpf(context, 2.5f); paint.color = 0xFF2DD4BF.toInt()
            // The radius swings between 8 and 12 dp with |sin(t/300)|, one cycle about every 942
            // ms. The delayed invalidate below redraws about every 80 ms while a path exists.
            val pulse = (Ui.dpf(context, 8f) + (Ui.dpf(context, 4f)) * kotlin.math.abs(kotlin.math.sin(System.currentTimeMillis() / 300.0)).toFloat())
            cv.drawCircle(box.left + nx * box.width(), box.top + ny * box.height(), pulse, paint)
            paint.style = Paint.Style.FILL
            postInvalidateDelayed(80L)
        }

        // scale-calibration first point
        scaleFirst?.let { (nx, ny) ->
            paint.color = 0xFF3B82F6.toInt()
            cv.drawCircle(box.left + nx * box.width(), box.top + ny * box.height(), Ui.dpf(context, 7f), paint)
        }

        // ---- scale bar (only once calibrated) ----
        val scale = pxPerFt()
        if (scale > 0) {
            val nice = intArrayOf(5, 10, 20, 25, 50, 100, 200, 500, 1000)
            // Picks the shortest listed length drawn at least 60 dp long, or 1000 ft otherwise.
            // For example, at 2 px/ft with 60 dp = 165px, 50 ft gives 100px and 100 ft gives
            // 200px, so the bar shows 100 ft.
            val ft = nice.firstOrNull { it * scale >= Ui.dpf(context, 60f) } ?: 1000
            val w = ft * scale
            val x0 = box.left + Ui.dpf(context, 12f); val y0 = box.bottom - Ui.dpf(context, 14f)
            paint.color = 0xCC0B1016.toInt()
            cv.drawRect(x0 - 8, y0 - Ui.dpf(context, 18f), x0 + w + 8, y0 + Ui.dpf(context, 6f), paint)
            paint.color = Color.WHITE; paint.strokeWidth = Ui.dpf(context, 2f)
            cv.drawLine(x0, y0, x0 + w, y0, paint)
            // End ticks rise 10px above the bar.
            cv.drawLine(x0, y0 - 10, x0, y0, paint); cv.drawLine(x0 + w, y0 - 10, x0 + w, y0, paint)
            textPaint.color = Color.WHITE; textPaint.textSize = Ui.dpf(context, 11f); textPaint.textAlign = Paint.Align.CENTER
            cv.drawText("$ft ft", x0 + w / 2, y0 - Ui.dpf(context, 5f), textPaint)
        }

        // ---- transient banner ----
        if (banner.isNotEmpty()) {
            textPaint.textSize = Ui.dpf(context, 13f); textPaint.textAlign = Paint.Align.CENTER
            val tw = textPaint.measureText(banner)
            paint.color = 0xEE0D9488.toInt()
            // The pill is centered at the top, 20px wider than the text on each side.
            cv.drawRoundRect(RectF(width / 2f - tw / 2 - 20, 8f, width / 2f + tw / 2 + 20, 8f + Ui.dpf(context, 28f)), 12f, 12f, paint)
            textPaint.color = Color.WHITE
            cv.drawText(banner, width / 2f, 8f + Ui.dpf(context, 19f), textPaint)
        }
    }

    // ---- heatmap raster ----
    private fun renderHeat(rs: List<Reading>): Bitmap {
        // Cells are 6 dp but at least 4px. For example, a 900x600 box with 12px cells gives a
        // 75x50 bitmap.
        val cell = Ui.dp(context, 6).coerceAtLeast(4)
        val w = (box.width() / cell).toInt().coerceAtLeast(1)
        val h = (box.height() / cell).toInt().coerceAtLeast(1)
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val ppf = pxPerFt()
        // The configured radius in feet becomes pixels, capped at 45% of the box's longer side;
        // uncalibrated maps use 16% of it. For example, 10 ft at 8 px/ft gives 80px.
        val radiusPx = if (ppf > 0) (Prefs.surveyRadiusFt * ppf).coerceAtMost(max(box.width(), box.height()) * 0.45f) else max(box.width(), box.height()) * 0.16f
        val radiusCells = radiusPx / cell
        val layer = Prefs.surveyLayer
        val goal = Goals.current()

        // precompute reading cell-coords + tints
        val pts = rs.map { r -> Triple(r.x * w, r.y * h, r) }
        // Grades are computed once per reading, not once per cell.
        val passTint = if (layer == "pass") rs.map { Goals.grade(it, goal) } else null
        val zonePalette = intArrayOf(0xFF3B82F6.toInt(), 0xFFF59E0B.toInt(), 0xFF10B981.toInt(), 0xFFEC4899.toInt(), 0xFF8B5CF6.toInt(), 0xFF14B8A6.toInt(), 0xFFEF4444.toInt(), 0xFF84CC16.toInt(), 0xFF06B6D4.toInt(), 0xFFF97316.toInt())
        // Zones get palette colours in the order they first win a cell, wrapping after ten; the
        // mapping lasts for this render only.
        val zoneCol = HashMap<String, Int>()

        val pixels = IntArray(w * h)
        for (yy in 0 until h) for (xx in 0 until w) {
            // Distances are measured from the cell's center.
            val x = xx + 0.5f; val y = yy + 0.5f
            var total = 0.0; var wsum = 0.0; var nearest = Float.MAX_VALUE
            var nearIdx = -1
            val zoneW = HashMap<String, Double>()
            for ((i, pt) in pts.withIndex()) {
                val d = hypot(pt.first - x, pt.second - y)
                // The nearest reading is tracked even beyond the radius, so fade and the pass
                // cutoff use the true nearest distance.
                if (d < nearest) { nearest = d; nearIdx = i }
                if (d > radiusCells) continue
                // Inverse-square weight, offset by 1.5 so a reading at d=0 weighs 1/2.25 instead
                // of infinity; at d=3 it weighs 1/20.25.
                val wt = 1.0 / (d + 1.5).pow(2.0)
                when (layer) {
                    "pass" -> total += wt
                    "zones" -> {
                        for ((k, v) in pt.third.aps) {
                            // long keys are grouped by their middle characters
                            val zone = if (k.length >= 14) k.substring(3, 14) else k
                            // Each level becomes a power of ten before weighting: v=-60 gives 10^4
                            // and v=-70 gives 10^3, so every 10 units stronger counts ten times as
                            // much.
                            zoneW[zone] = (zoneW[zone] ?: 0.0) + 10.0.pow((v + 100) / 10.0) * wt
                        }
                        total += wt
                    }
                    else -> value(pt.third, layer)?.let { total += wt; wsum += it * wt }
                }
            }
            // Cells with no usable reading within the radius keep the array's zero, which is fully
            // transparent.
            if (total == 0.0) continue
            // Opacity falls off toward the radius edge: a nearest reading at half the radius gives
            // sqrt(0.5) ≈ 0.71.
            val fade = kotlin.math.sqrt(max(0f, 1f - nearest / radiusCells))
            val color: Int = when (layer) {
                "pass" -> {
                    // nearest reading's grade wins
                    if (nearest > radiusCells * 0.75f) 0 else {
                        val col = Goals.colors[passTint!![nearIdx]] ?: Color.GRAY
                        withAlpha(col, (fade).coerceAtLeast(0.4f) * 0.62f)
                    }
                }
                "zones" -> {
                    // If no reading in range listed any AP, the cell is left transparent.
                    val top = zoneW.maxByOrNull { it.value }?.key ?: continue
                    val col = zoneCol.getOrPut(top) { zonePalette[zoneCol.size % zonePalette.size] }
                    withAlpha(col, fade * 0.55f)
                }
                else -> withAlpha(if (layer == "ping") pingColor(wsum / total) else sigColor(wsum / total), fade * 0.6f)
            }
            pixels[yy * w + xx] = color
        }
        // Row stride equals w because the array is packed row by row.
        bmp.setPixels(pixels, 0, w, 0, 0, w, h)
        return bmp
    }

    /**
     * Returns what one reading contributes to a numeric layer, or null to leave it out. best and
     * second take the first and second entries of phys(), falling back to rssi and -95. An ap:
     * layer takes the strongest entry whose grouped key matches, using the zones grouping, or -95
     * when none does.
     */
    private fun value(r: Reading, layer: String): Double? = when (layer) {
        "signal" -> r.rssi.toDouble()
        "best" -> r.phys().firstOrNull()?.toDouble() ?: r.rssi.toDouble()
        "second" -> r.phys().getOrNull(1)?.toDouble() ?: -95.0
        "ping" -> if (r.ping >= 0) r.ping else null
        else -> if (layer.startsWith("ap:")) {
            val key = layer.substring(3)
            r.aps.entries.filter { (if (it.key.length >= 14) it.key.substring(3, 14) else it.key) == key }
                .maxOfOrNull { it.value }?.toDouble() ?: -95.0
        } else null
    }

    private fun withAlpha(color: Int, a: Float): Int {
        // Opacity is clamped to 0..1 and scaled to 0..255, so 0.62 becomes 158.
        val alpha = (a.coerceIn(0f, 1f) * 255).toInt()
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color))
    }

    companion object {
        /**
         * The signal stops fall from -50 to -85. For example, -63.5 lies between -60 and -67, so t
         * = 3.5/7 = 0.5, halfway between those two stop colours.
         */
        fun sigColor(v: Double): Int = grad(v, arrayOf(-50.0 to Color.rgb(34, 197, 94), -60.0 to Color.rgb(132, 204, 22), -67.0 to Color.rgb(250, 204, 21), -75.0 to Color.rgb(249, 115, 22), -85.0 to Color.rgb(239, 68, 68)), true)
        /**
         * The ping stops rise from 10 to 200 ms. For example, 40 ms gives t = (40-30)/20 = 0.5
         * between the 30 and 50 stops.
         */
        fun pingColor(ms: Double): Int = grad(ms, arrayOf(10.0 to Color.rgb(34, 197, 94), 30.0 to Color.rgb(163, 230, 53), 50.0 to Color.rgb(250, 204, 21), 100.0 to Color.rgb(251, 146, 60), 200.0 to Color.rgb(244, 63, 94)), false)
        /**
         * Blends each channel linearly and truncates it to an integer.
         */
        private fun mix(a: Int, b: Int, t: Double): Int = Color.rgb(
            (Color.red(a) + (Color.red(b) - Color.red(a)) * t).toInt(),
            (Color.green(a) + (Color.green(b) - Color.green(a)) * t).toInt(),
            (Color.blue(a) + (Color.blue(b) - Color.blue(a)) * t).toInt())
        /**
         * desc says whether stop thresholds decrease along the array. Values past the first stop
         * return its colour, and values beyond the last stop fall through to the last colour.
         */
        private fun grad(v: Double, stops: Array<Pair<Double, Int>>, desc: Boolean): Int {
            if (desc) { // v decreases toward later stops
                if (v >= stops[0].first) return stops[0].second
                for (i in 1 until stops.size) if (v >= stops[i].first) {
                    val t = (stops[i - 1].first - v) / (stops[i - 1].first - stops[i].first)
                    return mix(stops[i - 1].second, stops[i].second, t)
                }
            } else {
                if (v <= stops[0].first) return stops[0].second
                for (i in 1 until stops.size) if (v <= stops[i].first) {
                    val t = (v - stops[i - 1].first) / (stops[i].first - stops[i - 1].first)
                    return mix(stops[i - 1].second, stops[i].second, t)
                }
            }
            return stops.last().second
        }
    }
}

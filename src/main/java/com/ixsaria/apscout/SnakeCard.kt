package com.ixsaria.apscout

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PathMeasure
import android.graphics.RectF
import android.widget.LinearLayout

/** A card ringed with a light that runs around the perimeter in the health colour. */
class SnakeCard(c: Context) : LinearLayout(c) {
    var health = St.GOOD
    override fun dispatchDraw(cv: Canvas) {
        super.dispatchDraw(cv)
        val inset = Ui.dpf(context, 1.5f)
        val rect = RectF(inset, inset, width - inset, height - inset)
        val path = Path().apply { addRoundRect(rect, Ui.dpf(context, 14f), Ui.dpf(context, 14f), Path.Direction.CW) }
        val len = PathMeasure(path, true).length
        if (len <= 0f) return
        val c = Ui.stColor(health)
        // Length of the longest segment; the shorter ones are shifted relative to it.
        val snake = len * 0.30f
        // One full lap every 4000 ms.
        val t = (System.currentTimeMillis() - start) / 4000.0
        // Head position along the perimeter, in [0, len).
        val offset = ((t * len) % len).toFloat()
        // three segments off one moving phase = head + glow + tail
        val trails = floatArrayOf(0.30f, 0.20f, 0.10f)
        for (i in 0..2) {
            val seg = len * trails[i]
            paint.strokeWidth = Ui.dpf(context, 2.5f + i)
            // Alpha runs 70, 150, 230 and width 2.5, 3.5, 4.5 dp, so the shortest segment is
            // brightest and widest.
            paint.color = Color.argb(70 + i * 80, Color.red(c), Color.green(c), Color.blue(c))
            // One dash per lap. Shifting by (snake - seg) makes every segment end at the same head
            // point.
            paint.pathEffect = DashPathEffect(floatArrayOf(seg, len - seg), -offset - (snake - seg))
            cv.drawPath(path, paint)
        }
        paint.pathEffect = null
        // Redraws every frame so the ring keeps moving.
        postInvalidateOnAnimation()
    }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeCap = Paint.Cap.BUTT }
    private val start = System.currentTimeMillis()

    init {
        setWillNotDraw(false)
        orientation = VERTICAL
    }
}

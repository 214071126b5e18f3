/*
 * Arranges children in rows that wrap once the next child would pass the content width, with a
 * fixed gap between items and rows. onMeasure and onLayout apply the same wrapping rule and must
 * stay in step, or children land outside the measured height.
 */
package com.ixsaria.apscout

import android.content.Context
import android.view.View
import android.view.ViewGroup
import kotlin.math.max

/** Lays out children left-to-right, wrapping to the next line like text. */
class FlowLayout(c: Context) : ViewGroup(c) {
    private val gap = Ui.dp(c, 6)

    override fun onMeasure(wSpec: Int, hSpec: Int) {
        val w = MeasureSpec.getSize(wSpec) - paddingLeft - paddingRight
        var x = 0
        var y = 0
        var rowH = 0
        for (i in 0 until childCount) {
            val ch = getChildAt(i)
            // Children are capped at the content width but may be as tall as they like.
            measureChild(ch, MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
            // Only a non-empty row wraps. With width 100, gap 6 and 40-wide children, the second
            // sits at x 46 and the third wraps because 92 + 40 exceeds 100.
            if (x > 0 && x + ch.measuredWidth > w) {
                y += rowH + gap; x = 0; rowH = 0
            }
            x += ch.measuredWidth + gap
            rowH = max(rowH, ch.measuredHeight)
        }
        val total = y + rowH
        setMeasuredDimension(MeasureSpec.getSize(wSpec), total + paddingTop + paddingBottom)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val w = r - l - paddingLeft - paddingRight
        var x = 0
        var y = 0
        var rowH = 0
        for (i in 0 until childCount) {
            val ch = getChildAt(i)
            if (x > 0 && x + ch.measuredWidth > w) {
                y += rowH + gap; x = 0; rowH = 0
            }
            ch.layout(paddingLeft + x, paddingTop + y, paddingLeft + x + ch.measuredWidth, paddingTop + y + ch.measuredHeight)
            x += ch.measuredWidth + gap
            rowH = max(rowH, ch.measuredHeight)
        }
    }
}

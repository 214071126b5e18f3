/*
 * Keeps a light or dark colour palette in mutable fields and builds styled views, drawables and
 * dialogs from it. apply chooses the palette from the theme preference and the system night mode.
 * It has to run before any builder reads the colour fields, which otherwise stay 0, a fully
 * transparent colour. group wraps card, adds an optional custom view, then adds one row per entry.
 * Tapping a card title or a row can open an explain dialog, whose Copy button goes through copy.
 */
package com.ixsaria.apscout

import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

/** Shared colours and view helpers, light/dark aware. */
object Ui {
    /**
     * Only apply can change this. ripple, cardBg and chip read it to choose contrast and tint
     * strength.
     */
    var dark = false; private set

    /**
     * apply reassigns these fields. Views built before a theme change keep the colour integers
     * they were given.
     */
    var bg = 0; var card = 0; var fore = 0; var muted = 0; var line = 0
    var accent = 0; var good = 0; var warn = 0; var bad = 0; var info = 0
    var track = 0; var chipBg = 0; var chipSel = 0

    fun apply(c: Context) {
        val mode = Prefs.theme
        // An explicit "dark" or "light" setting wins. Any other value follows the night-mode bits
        // of the current configuration.
        dark = mode == "dark" || (mode != "light" && (c.resources.configuration.uiMode and
            Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES)
        if (dark) {
            bg = 0xFF0F141A.toInt(); card = 0xFF19212A.toInt(); fore = 0xFFE6EDF3.toInt()
            muted = 0xFF8B98A8.toInt(); line = 0xFF26313D.toInt(); accent = 0xFF2DD4BF.toInt()
            good = 0xFF4ADE80.toInt(); warn = 0xFFFBBF24.toInt(); bad = 0xFFFB7185.toInt()
            info = 0xFF60A5FA.toInt(); track = 0xFF243040.toInt()
            chipBg = 0xFF1E2833.toInt(); chipSel = 0xFF134E4A.toInt()
        } else {
            bg = 0xFFF3F5F8.toInt(); card = 0xFFFFFFFF.toInt(); fore = 0xFF16202A.toInt()
            muted = 0xFF5F6B7A.toInt(); line = 0xFFE3E7EC.toInt(); accent = 0xFF0E9FB8.toInt()
            good = 0xFF16A34A.toInt(); warn = 0xFFC2700B.toInt(); bad = 0xFFDC2626.toInt()
            info = 0xFF2563EB.toInt(); track = 0xFFE5EAF0.toInt()
            chipBg = 0xFFE8EDF2.toInt(); chipSel = 0xFFCCF3F0.toInt()
        }
    }

    /**
     * toInt truncates rather than rounds. For example, 14dp at density 2.625 is 36.75 pixels,
     * which becomes 36.
     */
    fun dp(c: Context, v: Int) = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
        v.toFloat(), c.resources.displayMetrics).toInt()
    fun dpf(c: Context, v: Float) = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
        v, c.resources.displayMetrics)

    /**
     * A status other than the four listed, such as St.NONE, falls back to the muted grey.
     */
    fun stColor(s: Int) = when (s) {
        St.GOOD -> good; St.WARN -> warn; St.BAD -> bad
        St.INFO -> info; else -> muted
    }

    /**
     * Interpolates each RGB channel linearly: t = 0 returns a's colour and t = 1 returns b's. The
     * inputs' alpha is ignored and the result is always opaque. For example, a red channel of 0x00
     * blended towards 0xFF at t = 0.5 gives 127.5, which truncates to 127.
     */
    fun blend(a: Int, b: Int, t: Float): Int {
        val ar = a shr 16 and 0xFF; val ag = a shr 8 and 0xFF; val ab = a and 0xFF
        val br = b shr 16 and 0xFF; val bg_ = b shr 8 and 0xFF; val bb = b and 0xFF
        return (0xFF shl 24) or ((ar + (br - ar) * t).toInt() shl 16) or
            ((ag + (bg_ - ag) * t).toInt() shl 8) or (ab + (bb - ab) * t).toInt()
    }

    /**
     * Only WARN and BAD tint the fill, with a stronger tint in dark mode. NONE and INFO keep the
     * plain line colour for the border, while other statuses blend 75% towards their status
     * colour. BAD always gets a 2dp border. GOOD is forced to 2dp only when stroke is above 1, so
     * GOOD with stroke 3 becomes 2 while stroke 1 stays 1.
     */
    fun cardBg(c: Context, status: Int = St.NONE, stroke: Int = 1) =
        GradientDrawable().apply {
            cornerRadius = dpf(c, 14f)
            setColor(when (status) {
                St.WARN, St.BAD -> blend(card, stColor(status), if (dark) 0.12f else 0.06f)
                else -> card
            })
            val sc = when (status) { St.NONE, St.INFO -> line
                     else -> blend(line, stColor(status), 0.75f) }
            val sw = when { status == St.BAD -> 2; status == St.GOOD && stroke > 1 -> 2
                     else -> stroke }
            setStroke(dp(c, sw), sc)
        }

    /**
     * The white mask only sets where the ripple may draw. Its 24 is in raw pixels, not dp. With a
     * null base, as in row, this mask alone bounds the ripple.
     */
    fun ripple(base: Drawable?) =
        RippleDrawable(ColorStateList.valueOf(if (dark) 0x33FFFFFF else 0x22000000),
            base, GradientDrawable().apply { setColor(Color.WHITE); cornerRadius = 24f })

    fun text(c: Context, s: CharSequence, sp: Float = 14f, color: Int = fore, bold: Boolean = false): TextView =
        TextView(c).apply {
            text = s; textSize = sp; setTextColor(color)
            if (bold) typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }

    /** Full explanation dialog with a Copy button and an optional extra action. */
    fun explain(c: Context, title: String, body: CharSequence, action: String? = null,
                run: (() -> Unit)? = null) {
        // OK has no listener and only dismisses the dialog. Copy puts the title and body,
        // separated by a newline, on the clipboard.
        val b = AlertDialog.Builder(c).setTitle(title).setMessage(body)
            .setPositiveButton("OK", null)
            .setNeutralButton("Copy") { _, _ -> copy(c, "$title\n$body") }
        // The extra button appears only when both the label and the callback are given.
        if (action != null && run != null) b.setNegativeButton(action) { _, _ -> run() }
        b.show()
    }

    fun copy(c: Context, s: String, what: String = "") {
        (c.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
            .setPrimaryClip(ClipData.newPlainText("AP Scout", s))
        // With an empty what, the toast reads just "Copied".
        Toast.makeText(c, if (what.isEmpty()) "Copied" else "Copied $what", Toast.LENGTH_SHORT).show()
    }

    fun toast(c: Context, s: String) = Toast.makeText(c, s, Toast.LENGTH_LONG).show()

    /**
     * Defaults are MATCH_PARENT by WRAP_CONTENT. The bottom margin is set only when a context is
     * given, because dp conversion needs one.
     */
    fun lp(w: Int = LinearLayout.LayoutParams.MATCH_PARENT, h: Int = LinearLayout.LayoutParams.WRAP_CONTENT, bottom: Int = 0, c: Context? = null) =
        LinearLayout.LayoutParams(w, h).apply { if (c != null) bottomMargin = dp(c, bottom) }

    fun card(c: Context, title: String?, tip: String = "",
             status: Int = St.NONE): LinearLayout = LinearLayout(c).apply {
        orientation = LinearLayout.VERTICAL
        background = cardBg(c, status)
        setPadding(dp(c, 14), dp(c, 12), dp(c, 14), dp(c, 10))
        if (title != null) addView(text(c, title, 16f, fore, true).apply {
            setPadding(0, 0, 0, dp(c, 6))
            // A blank tip leaves the title without a tooltip or a click listener.
            if (tip.isNotBlank()) {
                tooltipText = tip                                   // long-press native hint
                setOnClickListener { explain(c, title, tip) }       // tap for the full explanation
                setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
            }
        })
    }

    /** A tappable label -> value row; status-coloured dot; tooltip; tap = explanation or direct action. */
    fun row(c: Context, r: Row): View = LinearLayout(c).apply {
        orientation = LinearLayout.HORIZONTAL
        setPadding(0, dp(c, 8), 0, dp(c, 8))
        gravity = Gravity.CENTER_VERTICAL
        background = ripple(null)
        isClickable = true
        // The label is muted and capped at 3 lines. The value below may run to 14 lines before it
        // is cut with an ellipsis.
        val lbl = text(c, r.label, 14f, muted).apply { maxLines = 3 }
        val dot = View(c).apply {
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL; setColor(stColor(r.status))
            }
            // INVISIBLE rather than GONE keeps the dot's 8dp space, so values stay aligned across
            // rows.
            visibility = if (r.status == St.NONE) View.INVISIBLE else View.VISIBLE
        }
        val value = text(c, r.value, 14f, if (r.status == St.BAD) bad else fore,
            r.status == St.BAD).apply {
            maxLines = 14; ellipsize = TextUtils.TruncateAt.END
            if (r.action != null) setTextColor(accent)
        }
        // This local helper shadows Ui.lp. A width of 0 with weights 0.40 and 0.60 splits the
        // row's leftover width between label and value.
        fun lp(w: Int, weight: Float) = LinearLayout.LayoutParams(w, LinearLayout.LayoutParams.WRAP_CONTENT, weight)
        addView(lbl, lp(0, 0.40f).apply { marginEnd = dp(c, 8) })
        addView(dot, LinearLayout.LayoutParams(dp(c, 8), dp(c, 8)).apply { marginEnd = dp(c, 6) })
        addView(value, lp(0, 0.60f))
        tooltipText = r.value + if (r.tip.isBlank()) "" else "\n\n" + r.tip
        // A direct action runs at once without a dialog. Otherwise the dialog gets the action
        // wrapped to receive this context, and it shows the extra button only when actionLabel is
        // also set.
        setOnClickListener {
            if (r.action != null && r.direct) r.action.invoke(c)
            else explain(c, r.label, r.value + if (r.tip.isBlank()) "" else "\n\n" + r.tip,
                r.actionLabel, r.action?.let { a -> { a(c) } })
        }
    }

    fun group(c: Context, g: Group): View = card(c, g.title, g.tip, g.status).apply {
        // The custom view goes above the rows, with a 6dp bottom margin.
        g.custom?.let { addView(it(c), lp(bottom = 6, c = c)) }
        // A divider goes before every row except the first. Its height of 1 is in pixels, not dp.
        g.rows.forEachIndexed { i, r ->
            if (i > 0) addView(View(c).apply { setBackgroundColor(line) },
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1))
            addView(row(c, r))
        }
    }

    /**
     * A selected chip is bold on the chipSel fill. Its text is white in dark mode and accent in
     * light mode.
     */
    fun chip(c: Context, label: String, on: Boolean, tip: String,
             click: () -> Unit): TextView = text(c, label, 13f,
        if (on) (if (dark) 0xFFFFFFFF.toInt() else accent) else fore, on).apply {
        setPadding(dp(c, 12), dp(c, 6), dp(c, 12), dp(c, 6))
        background = ripple(GradientDrawable().apply {
            cornerRadius = dpf(c, 16f); setColor(if (on) chipSel else chipBg)
        })
        tooltipText = tip
        isClickable = true; setOnClickListener { click() }
    }

    /**
     * A primary button is white text on an accent fill. A secondary one is transparent with a 1dp
     * outline halfway between line and accent.
     */
    fun button(c: Context, label: String, tip: String, primary: Boolean = false,
               click: () -> Unit): TextView = text(c, label, 14f,
        if (primary) 0xFFFFFFFF.toInt() else accent, true).apply {
        setPadding(dp(c, 14), dp(c, 8), dp(c, 14), dp(c, 8))
        background = ripple(GradientDrawable().apply {
            cornerRadius = dpf(c, 10f)
            if (primary) setColor(accent) else {
                setColor(Color.TRANSPARENT); setStroke(dp(c, 1), blend(line, accent, 0.5f))
            }
        })
        tooltipText = tip
        isClickable = true; gravity = Gravity.CENTER
        setOnClickListener { click() }
    }

    /** Puts the given views into a FlowLayout. */
    fun flow(c: Context, views: List<View>): View = FlowLayout(c).also {
        for (v in views) it.addView(v)
    }
}

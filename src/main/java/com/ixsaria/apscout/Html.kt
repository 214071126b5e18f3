package com.ixsaria.apscout

import android.text.Spanned

/** HTML helpers: text into documents (esc), guide markup to plain text (strip) or to styled text (spanned). */
object Html {
    fun esc(s: String): String = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        .replace("\"", "&quot;").replace("'", "&#39;")

    fun strip(s: String): String = spanned(s).toString().trim()

    fun spanned(s: String): Spanned = android.text.Html.fromHtml(s, android.text.Html.FROM_HTML_MODE_LEGACY)
}

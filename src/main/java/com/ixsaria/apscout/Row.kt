package com.ixsaria.apscout

import android.content.Context

// -- row model -----------------------------------------------------------------

// A labelled value with an optional tip, status code and action; [direct] selects
// the plain rendering.
class Row(val label: String, val value: String, val tip: String = "", val status: Int = St.NONE,
          val action: ((Context) -> Unit)? = null, val actionLabel: String? = null,
          val direct: Boolean = false)

/*
 * Holds the rows of one titled section, and both adders return the group so calls can chain.
 */
package com.ixsaria.apscout

import android.content.Context
import android.view.View

class Group(val title: String, val tip: String = "") {
  val rows = mutableListOf<Row>()
  var custom: ((Context) -> View)? = null
  var status = St.NONE

  fun add(label: String, value: String?, tip: String = "", status: Int = St.NONE): Group {
    // Null or blank values are dropped, unlike addAction, which always adds its row.
    if (!value.isNullOrBlank()) rows.add(Row(label, value, tip, status))
    return this
  }

  fun addAction(
    label: String, value: String, tip: String, actionLabel: String, status: Int = St.NONE,
    direct: Boolean = false, action: (Context) -> Unit,
  ): Group {
    rows.add(Row(label, value, tip, status, action, actionLabel, direct))
    return this
  }

}

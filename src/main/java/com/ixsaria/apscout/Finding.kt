package com.ixsaria.apscout

/**
 * One diagnosis. The [tryThis] steps tell you what to go do; [learn] is
 * for people who want the whole topic.
 */
class Finding(val sev: Int, val title: String, val detail: String,
              val tryThis: List<String> = emptyList(), val learn: String = "")

/*
 * Orders audit items BAD, then WARN, then INFO, then any other severity.
 */
package com.ixsaria.apscout

class AuditSeverityOrder : Comparator<AuditItem> {
    override fun compare(ai: AuditItem, bi: AuditItem): Int {
        // Every sev value not listed gets rank 3, so all of them compare equal.
        val rankA = when (ai.sev) { St.BAD -> 0; St.WARN -> 1; St.INFO -> 2; else -> 3 }
        val rankB = when (bi.sev) { St.BAD -> 0; St.WARN -> 1; St.INFO -> 2; else -> 3 }
        return rankA compareTo rankB
    }
}

package com.ixsaria.apscout

class AuditSeverityOrder : Comparator<AuditItem> {
    override fun compare(ai: AuditItem, bi: AuditItem): Int {
        // Sorts sev 3 first, then 2, then 4, and any other value last.
        val rankA = when (ai.sev) { 3 -> 0; 2 -> 1; 4 -> 2; else -> 3 }
        val rankB = when (bi.sev) { 3 -> 0; 2 -> 1; 4 -> 2; else -> 3 }
        return rankA compareTo rankB
    }
}

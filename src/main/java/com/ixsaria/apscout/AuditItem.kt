/*
 * Immutable holder of an id, a group, an integer sev and four text fields, all fixed at
 * construction.
 */
package com.ixsaria.apscout

class AuditItem(val id: String, val group: String, val sev: Int, val title: String, val short: String, val detail: String, val why: String)

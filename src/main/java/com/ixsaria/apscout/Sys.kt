/*
 * Runs code with failures turned into null, and pings a host once.
 */
package com.ixsaria.apscout

object Sys {
    fun <T> safe(f: () -> T): T? = runCatching(f).getOrNull()

    /** Single ping → round-trip time in ms or -1 */
    fun ping(host: String, timeoutSec: Int = 1): Double {
        // Only letters, digits, dots, colons and hyphens reach the process.
        if (host.isBlank() || !host.matches(Regex("^[A-Za-z0-9.:-]+$"))) return -1.0
        return safe {
            val p = ProcessBuilder("/system/bin/ping", "-c", "1", "-W", timeoutSec.toString(), host)
                .redirectErrorStream(true).start()
            val out = p.inputStream.bufferedReader().use { it.readText() }
            p.waitFor(); p.destroy()
            // Takes the number after time= or time<, or -1.0 with no match.
            Regex("time[=<]([0-9.]+)").find(out)?.groupValues?.get(1)?.toDoubleOrNull() ?: -1.0
        } ?: -1.0
    }
}

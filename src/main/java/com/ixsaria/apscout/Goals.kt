/*
 * Grades each survey reading against a goal, picked from the fixed list by the saved preference,
 * as one of four keys: pass, weak, noroam or slow. The names, colors and why maps use those same
 * strings, so a new grade key needs an entry in each. stats fetches the goal once and reports the
 * count per key and the whole-number pass percentage.
 */
package com.ixsaria.apscout

import android.graphics.Color

/**
 * Site-survey goals: what a good coverage map means, per use case.
 * sec=null means "one AP is enough"; a number means "a second BSSID above
 * that level must also exist" (roaming coverage).
 */
object Goals {

  val all = listOf(
    Goal("voice", "Voice & Wi-Fi calling", -67, -70, 50, 1, "Wi-Fi phones, Teams/Zoom calls (industry standard)"),
    Goal("handheld", "Tablets & scanners on the move", -70, -75, 100, 2, "Service-drive tablets, parts scanners"),
    Goal("data", "Business data (DMS, POS, printing)", -70, null, 100, 2, "Desks, printers, card terminals"),
    Goal("basic", "Basic / guest coverage", -75, null, 150, 5, "Customer lounge, browsing"))

  val names = mapOf(
    "pass" to "Passes", "weak" to "Signal too weak",
    "noroam" to "No backup AP to roam to", "slow" to "Slow or losing packets")

  val colors = mapOf(
    "pass" to Color.rgb(34, 197, 94), "weak" to Color.rgb(244, 63, 94),
    "noroam" to Color.rgb(250, 204, 21), "slow" to Color.rgb(168, 85, 247))

  val why = mapOf(
    "pass" to "Strong enough signal, a backup AP where the goal needs one, and a quick, clean connection to the gateway.",
    "weak" to "Even the best AP here is below the goal's level. Devices will be slow and calls break up. Fix: an AP closer to this area, or move one. Check for metal shelving, glass, block walls or the service-bay doors in the way.",
    "noroam" to "One AP is fine here, but no second AP is strong enough to hand off to. Phones and tablets walking through can drop a call or stall. Fix: APs placed so their areas overlap by about 15-20%.",
    "slow" to "Signal is fine but the ping to the gateway was slow or packets were lost here. Usually a busy channel, interference or an overloaded AP rather than distance. Check the Channels tab and the AP's client count.")

  /**
   * Falls back to the first goal when the saved key matches none.
   */
  fun current(): Goal = all.firstOrNull { it.key == Prefs.surveyGoal } ?: all[0]

  fun grade(r: Reading, g: Goal = current()): String {
    val ph = r.phys()
    val p1 = ph.firstOrNull() ?: r.rssi
    // With fewer than two entries the second level is -100, which fails any roaming goal whose
    // backup level is above -100.
    val p2 = ph.getOrElse(1) { -100 }
    // Checks run in this order, so a reading gets only its first failure, and a negative ping or
    // loss skips that test. Example: with -70 and -75 as the goal's levels, readings of -68 and
    // -80 give noroam.
    return when {
      p1 < g.pri -> "weak"
      g.sec != null && p2 < g.sec -> "noroam"
      (r.ping >= 0 && r.ping > g.ping) || (r.loss >= 0 && r.loss > g.loss) -> "slow"
      else -> "pass"
    }
  }

  class Stats(val n: Int, val counts: Map<String, Int>, val pct: Int)

  fun stats(rs: List<Reading>): Stats {
    val g = current()
    val c = HashMap<String, Int>()
    for (r in rs) { val v = grade(r, g); c[v] = (c[v] ?: 0) + 1 }
    /**
     * Grades no reading got have no key. pct truncates, so 2 passes out of 3 gives 66, and an
     * empty list gives 0.
     */
    return Stats(rs.size, c, if (rs.isEmpty()) 0 else 100 * (c["pass"] ?: 0) / rs.size)
  }
}

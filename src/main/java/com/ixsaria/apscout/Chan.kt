package com.ixsaria.apscout

/**
 * Channel number and band ("2.4", "5", "6") of a centre frequency in MHz; anything outside the
 * three Wi-Fi bands gives (0, ""). For example 2437 gives (6, "2.4"), 5220 (44, "5") and 5975
 * (5, "6").
 */
fun chanOf(freqMhz: Int): Pair<Int, String> = when (freqMhz) {
    // Channel 14 (Japan) sits 12 MHz above channel 13 rather than 5.
    2484 -> 14 to "2.4"
    in 2412..2472 -> (freqMhz - 2407) / 5 to "2.4"
    in 5160..5885 -> (freqMhz - 5000) / 5 to "5"
    // 6 GHz channel 2 is the odd one out, below channel 1's 5955.
    5935 -> 2 to "6"
    in 5955..7115 -> (freqMhz - 5950) / 5 to "6"
    else -> 0 to ""
}

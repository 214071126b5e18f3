package com.ixsaria.apscout

object St {
    const val NONE = 0
    const val GOOD = 1
    const val WARN = 2
    const val BAD = 3
    const val INFO = 4

    /** The worse of two grades, by colour rank; NONE and INFO rank below GOOD. */
    fun worst(a: Int, b: Int): Int {
        // NONE and INFO rank 0, so worst(INFO, GOOD) is GOOD. On a tie the first argument wins.
        fun rank(s: Int) = when (s) { GOOD -> 1; WARN -> 2; BAD -> 3; else -> 0 }
        return if (rank(b) > rank(a)) b else a
    }
}

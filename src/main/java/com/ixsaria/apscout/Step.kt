package com.ixsaria.apscout

/** One named check with its status, detail and tip. */
class Step(val name: String, val status: Int, val detail: String, val tip: String)

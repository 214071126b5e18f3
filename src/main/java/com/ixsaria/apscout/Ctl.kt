/*
 * Keeps the settings for one controller and round-trips them through a JSONObject. json() writes
 * all ten fields and runs pass and apiKey through Secret.enc. of() rebuilds an instance and runs
 * those same two values through Secret.dec.
 */
package com.ixsaria.apscout

import org.json.JSONException
import org.json.JSONObject

class Ctl {
    var kind: String = ""
    var url: String = ""
    var user: String = ""
    var pass: String = ""
    var uniSite: String = "default"
    var selfSigned: Boolean = true
    var apiKey: String = ""
    var org: String = ""
    var net: String = ""
    var netName: String = ""

    // Credentials are stored encrypted
    @Throws(JSONException::class)
    fun json(): JSONObject =
        JSONObject()
            .put("kind", kind)
            .put("url", url)
            .put("user", user)
            .put("pass", Secret.enc(pass))
            .put("uniSite", uniSite)
            .put("selfSigned", selfSigned)
            .put("apiKey", Secret.enc(apiKey))
            .put("org", org)
            .put("net", net)
            .put("netName", netName)

    companion object {
        // A null object yields a Ctl with all defaults. A missing key reads as an empty string
        // through optString, except uniSite and selfSigned, which fall back to the same defaults
        // the fields start with.
        fun of(j: JSONObject?): Ctl {
            val ctl = Ctl()
            if (j != null) {
                ctl.kind = j.optString("kind")
                ctl.url = j.optString("url")
                ctl.user = j.optString("user")
                ctl.pass = Secret.dec(j.optString("pass"))
                ctl.uniSite = j.optString("uniSite", "default")
                ctl.selfSigned = j.optBoolean("selfSigned", true)
                ctl.apiKey = Secret.dec(j.optString("apiKey"))
                ctl.org = j.optString("org")
                ctl.net = j.optString("net")
                ctl.netName = j.optString("netName")
            }
            return ctl
        }
    }
}

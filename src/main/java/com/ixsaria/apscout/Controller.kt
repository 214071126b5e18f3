/*
 * Fetches a read-only snapshot of a managed Wi-Fi site and turns it into a CStatus for the
 * screens. Http wraps HttpURLConnection with a cookie jar, extra headers, its own redirect
 * handling and optional acceptance of any server certificate. UniFi logs in first and reuses the
 * session cookie for its site endpoints, while Meraki sends an API key header on every call. Both
 * sync methods fill access points, infrastructure devices, a BSSID-to-name map, WLANs, networks
 * and this phone's own VLAN, and let most secondary endpoints fail without aborting. The
 * object-level sync runs the fetch on a background thread and publishes the result in the volatile
 * status field, which current() and nameFor() read.
 */
package com.ixsaria.apscout

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.SecureRandom
import java.security.cert.X509Certificate
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager
import org.json.JSONArray
import org.json.JSONObject

/** Read-only view of a managed controller (UniFi local API or Cisco Meraki cloud). */
object Controller {

    /**
     * Cookies and headers live on the instance, so a login response's cookies are sent on every
     * later request made through the same Http object.
     */
    class Http(private val trustAll: Boolean) {
        /**
         * Filled from Set-Cookie on every response, including redirect hops; a later cookie with
         * the same name replaces the earlier value.
         */
        val cookies = HashMap<String, String>()
        /**
         * Applied after the fixed Accept and User-Agent values, so an entry with either of those
         * names replaces the default.
         */
        var headers = HashMap<String, String>()

        /**
         * Sets 8 s connect and 15 s read timeouts and turns redirects off, because req follows
         * them itself so it can collect cookies at each hop.
         */
        private fun open(url: String): HttpURLConnection {
            val c = URL(url).openConnection() as HttpURLConnection
            c.connectTimeout = 8000; c.readTimeout = 15000
            c.instanceFollowRedirects = false
            if (trustAll && c is HttpsURLConnection) {
                // Accepts self-signed consoles when the user asked for it
                val tm = object : X509TrustManager {
                    override fun checkClientTrusted(chain: Array<X509Certificate>?, authType: String?) {}
                    override fun checkServerTrusted(chain: Array<X509Certificate>?, authType: String?) {}
                    override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
                }
                // A fresh SSLContext is built for each connection and set only on that connection,
                // so the default socket factory is left as it was.
                val ctx = SSLContext.getInstance("TLS")
                ctx.init(null, arrayOf<TrustManager>(tm), SecureRandom())
                c.sslSocketFactory = ctx.socketFactory
                c.hostnameVerifier = HostnameVerifier { _, _ -> true }
            }
            c.setRequestProperty("Accept", "application/json")
            c.setRequestProperty("User-Agent", "APScout-Android")
            headers.forEach { (k, v) -> c.setRequestProperty(k, v) }
            // Cookies are joined as name=value pairs separated by "; " in HashMap order; no Cookie
            // header is sent while the jar is empty.
            if (cookies.isNotEmpty())
                c.setRequestProperty("Cookie", cookies.entries.joinToString("; ") { "${it.key}=${it.value}" })
            return c
        }

        /**
         * Returns the status code and body text rather than throwing on HTTP errors; network and
         * TLS failures still propagate as exceptions. At most six requests are made while
         * following 3xx answers, and the code 599 marks a redirect chain that could not be
         * completed.
         */
        fun req(method: String, url0: String, body: String? = null): Pair<Int, String> {
            var url = url0
            repeat(6) {
                val c = open(url)
                c.requestMethod = method
                // The body must be written before responseCode is read, because reading the code
                // sends the request; after a redirect the same method and body are sent again to
                // the new URL.
                if (body != null) {
                    c.doOutput = true
                    c.setRequestProperty("Content-Type", "application/json")
                    c.outputStream.use { it.write(body.toByteArray()) }
                }
                val code = c.responseCode
                // Only the text before the first ';' is kept, so attributes such as Path are
                // dropped: "id=abc; Path=/" stores id → abc. A pair with no name before '=' (eq ≤
                // 0) is ignored.
                c.headerFields["Set-Cookie"]?.forEach { sc ->
                    val nv = sc.substringBefore(';'); val eq = nv.indexOf('=')
                    if (eq > 0) cookies[nv.substring(0, eq).trim()] = nv.substring(eq + 1).trim()
                }
                c.getHeaderField("")?.let { headers[""] = it }
                if (code in 300..399) {
                    val loc = c.getHeaderField("Location") ?: return 599 to "too many redirects"
                    url = URL(URL(url), loc).toString(); c.disconnect(); return@repeat
                }
                // Error responses are read from errorStream; when the stream is null the body
                // becomes an empty string.
                val text = (if (code >= 400) c.errorStream else c.inputStream)
                    ?.bufferedReader()?.readText() ?: ""
                c.disconnect()
                return code to text
            }
            // Reached only after six consecutive redirects.
            return 599 to "too many redirects"
        }

        /**
         * Turns req's result into the body or an exception, with a separate message for 401 and
         * 403 so a permission problem reads differently from other HTTP errors.
         */
        fun get(url: String): String {
            val (code, body) = req("GET", url)
            if (code == 401 || code == 403)
                throw Exception("The controller said no (HTTP $code): check the login and that the account can view this site")
            if (code >= 400) throw Exception("HTTP $code from the controller")
            return body
        }
    }

    /**
     * sites() and sync() both call login() first, so base is set before any data() call is made.
     */
    class UniFi(private val cfg: Ctl) {
        private val http = Http(cfg.selfSigned)
        private var base = ""   // controller root (plus "/proxy/network" on UniFi OS) once logged in

        /**
         * Tries the UniFi OS endpoint first and the legacy endpoint second, with the same JSON
         * body; the first 2xx answer decides base. A connection failure on the first attempt is
         * reworded by nice(), one on the second is thrown unchanged.
         */
        fun login() {
            val root = cfg.url.trimEnd(*charArrayOf()).let { if (it.startsWith("http")) it else "https://$it" }
            val body = JSONObject().put("username", cfg.user).put("password", cfg.pass)
                .put("remember", true).toString()

            // UniFi OS: /api/auth/login
            val udos = try { http.req("POST", "$root/api/auth/login", body) }
                catch (e: Throwable) { throw Exception(nice(e, root)) }
            // A 2xx here means the site API is reached through the network proxy prefix.
            if (udos.first in 200..299) { base = "$root/proxy/network"; return }

            // Legacy controllers: /api/login; only local accounts work here.
            val (code, _) = http.req("POST", "$root/api/login", body)
            if (code in 200..299) { base = root; return }
            // Credentials are blamed when the first attempt got 401/403 or the second got 400/401:
            // 404 then 400 counts as a bad login, while 404 then 404 points at the address.
            val hint = if (udos.first == 401 || udos.first == 403 || code == 400 || code == 401)
                "Wrong username or password (use a LOCAL UniFi account, not a ui.com cloud login)"
            else "The controller answered HTTP ${udos.first} / $code: check the address"
            throw Exception(hint)
        }

        /**
         * Matches the message case-insensitively; certificate wording is checked before timeout
         * wording, so a message with both gives the certificate advice, and anything else passes
         * through unchanged.
         */
        private fun nice(e: Throwable, root: String): String {
            var msg = e.message ?: e.javaClass.simpleName
            msg = when {
                msg.contains("Trust anchor", true) || msg.contains("certificate", true) ->
                    "The console's certificate isn't trusted: tick 'self-signed certificate'"
                msg.contains("timeout", true) || msg.contains("failed to connect", true) ->
                    "Can't reach $root from this phone: is the phone on the same network as the console?"
                else -> msg
            }
            return msg
        }

        /**
         * Returns (name, label) pairs, the label being desc or, when desc is missing, the name; a
         * response without a data array gives an empty list.
         */
        fun sites(): List<Pair<String, String>> {
            login()
            val arr = JSONObject(http.get("$base/api/self/sites")).optJSONArray("data") ?: JSONArray()
            return (0 until arr.length()).map {
                arr.getJSONObject(it).let { s -> s.optString("name") to s.optString("desc", s.optString("name")) }
            }
        }

        /**
         * All site calls use the configured site name; HTTP errors throw through Http.get, and a
         * body without a data array yields an empty array.
         */
        private fun data(path: String): JSONArray =
            JSONObject(http.get("$base/api/s/${cfg.uniSite}/$path")).optJSONArray("data") ?: JSONArray()

        /**
         * A failure reading devices aborts the whole sync, while the network, WLAN and client
         * lookups fall back to empty results. The devices are walked twice: the first pass builds
         * byMac, so uplink names resolve whatever the device order.
         */
        fun sync(): CStatus {
            login()
            val st = CStatus(); st.kind = "unifi"; st.siteLabel = cfg.uniSite
            val devs = data("stat/device")

            // bssid → AP name
            val names = HashMap<String, String>()
            // Keys are lowercased to match the lowercase lookup of the uplink MAC further down.
            val byMac = HashMap<String, String>()   // device MAC → name (or model)
            for (i in 0 until devs.length()) {
                val d = devs.getJSONObject(i)
                val mac = d.optString("mac").lowercase()
                val nm = d.optString("name").ifEmpty { d.optString("model") }
                byMac[mac] = nm
            }
            val aps = ArrayList<CAp>()
            val infra = ArrayList<CDev>()
            for (i in 0 until devs.length()) {
                val d = devs.getJSONObject(i)
                val type = d.optString("type"); val mac = d.optString("mac").lowercase()
                // Unnamed devices are shown as their model followed by their MAC.
                val name = d.optString("name").ifEmpty { "${d.optString("model")} $mac" }
                when (type) {
                    "uap" -> {
                        val bss = ArrayList<String>()
                        d.optJSONArray("vap_table")?.let { v ->
                            for (j in 0 until v.length()) {
                                val b = v.getJSONObject(j).optString("bssid").lowercase()
                                // Each BSSID maps to the AP's display name; if two APs report the
                                // same BSSID, the one listed later wins.
                                if (b.isNotEmpty()) { bss += b; names[b] = name }
                            }
                        }
                        // Configured radios, keyed by radio name
                        val cfgRadio = HashMap<String, JSONObject>()
                        // Config entries are matched to stats entries by the radio key; a stats
                        // entry without a matching config gets 0 or empty config fields.
                        d.optJSONArray("radio_table")?.let { rt ->
                            for (j in 0 until rt.length()) rt.getJSONObject(j).let { cfgRadio[it.optString("radio")] = it }
                        }
                        val stats = ArrayList<CRadio>()
                        d.optJSONArray("radio_table_stats")?.let { rs ->
                            for (j in 0 until rs.length()) {
                                val r = rs.getJSONObject(j)
                                val rk = r.optString("radio")
                                val band = when (rk) { "" -> "2.4"; "" -> "5"; "" -> "6"; else -> rk }
                                val c = cfgRadio[rk]
                                // cu_total defaults to -1 so that unknown utilisation differs from
                                // 0%; the minimum RSSI stays 0 unless min_rssi_enabled is set in
                                // the config.
                                stats += CRadio(band, r.optInt("channel"),
                                    r.optInt("tx_power"),
                                    r.optInt("cu_total", -1),
                                    r.optInt(""),
                                    c?.opt("")?.toString()?.toIntOrNull() ?: 0,
                                    c?.optString("tx_power_mode") ?: "",
                                    if (c != null && c.optBoolean("min_rssi_enabled")) c.optInt("min_rssi") else 0)
                            }
                        }
                        // Uplink: MAC + port + speed + type; falls back to last_uplink
                        // when the current uplink has no MAC.
                        val up = d.optJSONObject("uplink")
                        val last = d.optJSONObject("last_uplink")
                        var upl = up?.optString("uplink_mac") ?: ""
                        var port = up?.optInt("uplink_remote_port") ?: 0
                        var upName = up?.optString("uplink_device_name") ?: ""
                        // The fallback replaces MAC, port and name together, so the three always
                        // describe the same uplink.
                        if (upl.isEmpty() && last != null) {
                            upl = last.optString("uplink_mac")
                            port = last.optInt("uplink_remote_port")
                            upName = last.optString("uplink_device_name")
                        }
                        // A name still missing is looked up from the first pass by the lowercase
                        // uplink MAC.
                        if (upName.isEmpty() && upl.isNotEmpty())
                            upName = byMac[upl.lowercase()] ?: ""
                        // Only state 1 counts as online; uplink speed and the wireless flag come
                        // from the current uplink even when the last_uplink fallback supplied the
                        // name.
                        aps += CAp(name, mac, d.optString("model"), d.optString(""),
                            d.optString("version"), d.optBoolean("upgradable"), d.optInt("state") == 1,
                            d.optInt(""), d.optInt("satisfaction", -1),
                            d.optString("serial"), "",
                            stats, bss,
                            upName, port, up?.optInt("speed") ?: 0,
                            up?.optString("type") == "wireless", d.optLong("uptime"))
                    }
                    "ugw", "uxg", "udm" ->
                        infra += CDev("gateway", name, d.optString("model"), d.optString(""),
                            mac, d.optString("serial"), d.optString("version"),
                            d.optInt("state") == 1)
                    "usw" -> infra += CDev("switch", name, d.optString("model"), d.optString(""),
                        mac, d.optString("serial"), d.optString("version"),
                        d.optInt("state") == 1, d.optInt("num_port"))
                }
            }
            st.aps = aps; st.infra = infra; st.names = names

            // Networks = configured VLANs
            val nets = try { data("rest/networkconf") } catch (_: Throwable) { JSONArray() }
            val netList = ArrayList<CNet>()
            // VLAN by network id, used for WLANs without their own tag
            val netVlan = HashMap<String, Int>()
            // netVlan is filled for every network before the purpose check, so WLANs can still
            // resolve the VLAN of networks left out of the list.
            for (i in 0 until nets.length()) {
                val n = nets.getJSONObject(i)
                // vlan may arrive as a number or a string; both parse, and anything else gives 0
                // (untagged).
                val vlan = n.opt("vlan")?.toString()?.toIntOrNull() ?: 0
                netVlan[n.optString("")] = vlan
                if (n.optString("purpose") == "") continue
                val dhcp = if (n.optBoolean("")) (n.optString("") + "" + n.optString("")).trim(*charArrayOf()) else ""
                netList += CNet(n.optString("name"), vlan, n.optString("ip_subnet"),
                    n.optString("purpose"), dhcp, n.optString("domain_name"))
            }
            st.networks = netList

            // WLANs
            val confs = try { data("rest/wlanconf") } catch (_: Throwable) { JSONArray() }
            val wlans = ArrayList<CWlan>()
            for (j in 0 until confs.length()) {
                val c = confs.getJSONObject(j)
                val sec = c.optString("security")
                val raw = c.optString("")
                // The branches are tried in order, so an open network is labelled Open whatever
                // its WPA3 flags say.
                val wpa = when {
                    sec == "open" -> "Open"
                    c.optString("wpa3_support") == "true" || c.optBoolean("wpa3_transition") -> ""
                    c.optBoolean("wpa3_support") -> ""
                    sec.contains("") -> "WPA2-Enterprise"
                    raw.isNotEmpty() -> raw.uppercase() + "-Personal"
                    else -> sec
                }
                // Prefer the wlan_bands array; fall back to wlan_band.
                val bands = c.optJSONArray("wlan_bands")?.let { a ->
                    (0 until a.length()).joinToString(" + ") {
                        a.getString(it).replace("", "").replace("", "").replace("", "")
                    }
                } ?: c.optString("wlan_band").replace("both", "").replace("", "").replace("", "")
                // vlan_enabled: the WLAN's own tag; otherwise the VLAN of its network (0 = untagged).
                val vlan = if (c.optBoolean("vlan_enabled")) c.opt("vlan")?.toString()?.toIntOrNull() ?: 0
                           else netVlan[c.optString("networkconf_id")] ?: 0
                // Optional booleans become null when the key is absent, keeping unknown apart from
                // off; the minimum data rate stays 0 unless minrate_ng_enabled is set.
                wlans += CWlan(c.optString("name"),
                    if (c.has("enabled")) c.optBoolean("enabled") else true,   // absent ⇒ on
                    wpa, bands,
                    if (c.has("fast_roaming_enabled")) c.optBoolean("fast_roaming_enabled") else null,
                    if (c.has("bss_transition")) c.optBoolean("bss_transition") else null,
                    c.optString(""), c.optBoolean("is_guest"),
                    if (c.has("l2_isolation")) c.optBoolean("l2_isolation") else null,
                    if (c.optBoolean("minrate_ng_enabled")) c.optInt("minrate_ng_data_rate_kbps") else 0,
                    c.optBoolean("hide_ssid"), vlan)
            }
            st.wlans = wlans

            // This device: find its client entry by IP and take its VLAN and network
            val ip = Monitor.conn.ip
            if (ip.isNotEmpty()) try {
                val active = data("")
                for (i in 0 until active.length()) {
                    val cl = active.getJSONObject(i)
                    if (cl.optString("") == ip) {
                        st.meVlan = cl.opt("vlan")?.toString()?.toIntOrNull() ?: netVlan[cl.optString("network_id")]
                        st.meNetwork = cl.optString("network")
                    }
                }
            } catch (_: Throwable) { }

            // ok and synced are set only once every step above has finished.
            st.ok = true; st.synced = System.currentTimeMillis(); return st
        }
    }

    /**
     * Needs no login: each call sends the API key in two headers. sync() reads the organisation in
     * cfg.org and the network in cfg.net.
     */
    class Meraki(private val cfg: Ctl) {
        /**
         * Passing false keeps normal certificate and hostname checks.
         */
        private val http = Http(false).apply {
            headers["X-Cisco-Meraki-API-Key"] = cfg.apiKey
            headers["Authorization"] = "Bearer ${cfg.apiKey}"
        }
        companion object { var api = "https://api.meraki.com/api/v1" }   // API root; a setting so runs can point elsewhere
        /**
         * Both helpers throw on HTTP errors or on bodies that are not of the expected JSON type;
         * optional calls are wrapped in runCatching by their callers.
         */
        private fun arr(p: String) = JSONArray(http.get("$api$p"))
        private fun obj(p: String) = JSONObject(http.get("$api$p"))

        fun orgs(): List<Pair<String, String>> =
            arr("/organizations").let { a -> (0 until a.length()).map {
                a.getJSONObject(it).let { o -> o.optString("") to o.optString("name") } } }

        fun networks(org: String): List<Pair<String, String>> =
            arr("/organizations/$org/networks?perPage=1000").let { a -> (0 until a.length()).map {
                a.getJSONObject(it).let { o -> o.optString("") to o.optString("name") } } }

        /**
         * Only the device list is required; statuses, floor plans, per-AP status, ports, SSIDs,
         * VLANs and clients each fail silently and leave their part empty or at its default.
         */
        fun sync(): CStatus {
            val st = CStatus(); st.kind = "meraki"; st.siteLabel = cfg.netName
            val net = cfg.net
            val devs = arr("/networks/$net/devices")
            // Statuses are best effort (needs org)
            val status = HashMap<String, String>()
            val floorOf = HashMap<String, String>()   // serial → floor plan name
            runCatching {
                // The network id is URL-encoded because it travels as a query parameter.
                val s = arr("/organizations/${cfg.org}/devices/statuses?networkIds[]=${URLEncoder.encode(net, "UTF-8")}")
                for (i in 0 until s.length()) s.getJSONObject(i).let { status[it.optString("serial")] = it.optString("status") }
            }
            runCatching {
                val fp = arr("/networks/$net/floorPlans")
                for (i in 0 until fp.length()) {
                    val f = fp.getJSONObject(i)
                    f.optJSONArray("devices")?.let { da -> for (j in 0 until da.length())
                        floorOf[da.getJSONObject(j).optString("serial")] = f.optString("name") } }
            }
            val aps = ArrayList<CAp>(); val infra = ArrayList<CDev>(); val names = HashMap<String, String>()
            for (i in 0 until devs.length()) {
                val d = devs.getJSONObject(i)
                val model = d.optString("model"); val serial = d.optString("serial")
                val name = d.optString("name").ifEmpty { "$model ${d.optString("mac")}" }
                // "online" and "alerting" count as up, any other status such as "offline" gives
                // false, and a serial missing from the status map gives true.
                val online = status[serial]?.let { it == "online" || it == "alerting" } ?: true  // no status → treated as online
                when {
                    model.startsWith("") || model.startsWith("") || model.startsWith("") -> {
                        // Radios and BSSIDs as reported by /wireless/status
                        val bss = ArrayList<String>()
                        val seen = HashSet<String>()
                        val stRadios = ArrayList<CRadio>()
                        runCatching {
                            val wl = obj("/devices/$serial/wireless/status").optJSONArray("basicServiceSets") ?: JSONArray()
                            for (j in 0 until wl.length()) {
                                val b = wl.getJSONObject(j)
                                val bs = b.optString("bssid").lowercase(); if (bs.isNotEmpty()) { bss += bs ; names[bs] = name }
                                val band = b.optString("band").replace("", "")
                                // Only the first enabled BSS of each band creates a radio, because
                                // seen.add returns false for a band already recorded; disabled
                                // BSSs still add their BSSIDs.
                                val radio = if (b.optBoolean("enabled", true) && seen.add(band))
                                    // Utilisation is not available from this endpoint, so it is
                                    // reported as -1.
                                    CRadio(band, b.optInt("channel"),
                                        b.optString("power").replace("", "").toIntOrNull() ?: 0,
                                        -1, 0,
                                        b.optString("channelWidth").replace("", "").toIntOrNull() ?: 0) else null
                                if (radio != null) stRadios += radio
                            }
                        }
                        // Uplink device and port from the first port neighbour that names a system
                        var upName = ""; var port = 0
                        runCatching {
                            val ports = obj("/devices/$serial" + "").optJSONObject("ports") ?: return@runCatching
                            for (k in ports.keys()) {
                                val p = ports.getJSONObject(k)
                                val first = p.optJSONObject(""); val second = p.optJSONObject("")
                                val sysName = first?.optString("systemName")?.ifEmpty { null } ?: second?.optString("deviceId") ?: ""
                                val portId = first?.optString("portId")?.ifEmpty { null } ?: second?.optString("portId") ?: ""
                                // The scan keeps the first port whose neighbour names a system and
                                // skips the rest; which port counts as first follows the key order
                                // of the JSON object.
                                if (sysName.isEmpty() || upName.isNotEmpty()) continue
                                upName = sysName
                                port = Regex("").find(portId)?.groupValues?.get(1)?.toIntOrNull() ?: 0
                            }
                        }
                        // Upgrade status and client satisfaction are not read here, so they are
                        // set to false and -1.
                        aps += CAp(name, d.optString("mac").lowercase(), model, d.optString(""), d.optString("firmware"),
                            false, online, 0, -1, serial, floorOf[serial] ?: "", stRadios, bss, upName, port)
                    }
                    // Other devices: gateways, then switches, by model prefix
                    model.startsWith("") || model.startsWith("") || model.startsWith("") ->
                        infra += CDev("gateway", name, model, d.optString(""), d.optString("mac").lowercase(), serial, d.optString("firmware"), online)
                    model.startsWith("") || model.startsWith("") ->
                        infra += CDev("switch", name, model, d.optString(""), d.optString("mac").lowercase(), serial, d.optString("firmware"), online)
                }
            }
            st.aps = aps; st.infra = infra; st.names = names

            // SSIDs
            val ssids = runCatching { arr("/networks/$net/wireless/ssids") }.getOrElse { JSONArray() }
            val wl = ArrayList<CWlan>()
            for (i in 0 until ssids.length()) {
                val s = ssids.getJSONObject(i)
                val name = s.optString("name")
                val en = s.optBoolean("enabled")
                // Disabled placeholder SSIDs are skipped; a disabled SSID with its own name is
                // still listed.
                if (!en && name.startsWith("Unconfigured SSID")) continue
                val modeMatch = s.optString("ipAssignmentMode") == ""
                val policy = s.optJSONObject("")
                val toggle = s.optJSONObject("")
                val wpa = (s.optString("authMode") + " " + s.optString("wpaEncryptionMode")).trim()
                val bands = s.optString("bandSelection").let { if (it.contains("5 GHz band only")) "" else "" }
                val ft = toggle?.optBoolean("enabled")
                val pmf = if (policy == null) "" else
                    (if (policy.optBoolean("required")) "required" else if (policy.optBoolean("enabled")) "optional" else "disabled")
                // When modeMatch is true the SSID is treated as guest and isolated whatever the
                // other fields say.
                val guest = if (modeMatch) true else s.optString("splashPage").let { it.isNotEmpty() && it != "None" }
                val isolation = if (modeMatch) true else (if (s.has("lanIsolationEnabled")) s.optBoolean("lanIsolationEnabled") else null)
                // Scaled by 1000 to the kbps figure the UniFi side uses, e.g. 5.5 becomes 5500 and
                // a missing value 0.
                val rate = (s.optDouble("minBitrate", 0.0) * 1000).toInt()
                // A missing visible flag means the SSID is not hidden.
                val hidden = if (s.has("visible")) !s.optBoolean("visible") else false
                val vlan = if (s.optBoolean("useVlanTagging")) s.optInt("defaultVlanId") else 0
                wl += CWlan(name, en, wpa, bands, ft, null, pmf, guest, isolation, rate, hidden, vlan)
            }
            st.wlans = wl

            // Networks: VLANs and subnets from /appliance/vlans, when the network has them
            runCatching {
                // Throws when the network has no appliance VLANs, leaving st.networks at its
                // default.
                val vl = arr("/networks/$net/appliance/vlans")
                val nets = (0 until vl.length()).map { vl.getJSONObject(it) }.map { n ->
                    CNet(n.optString("name"), n.optInt(""), n.optString("subnet").let { s ->
                        // Use the appliance IP with the subnet's prefix length
                        if (n.optString("applianceIp").isNotEmpty()) "${n.optString("applianceIp")}/${s.substringAfter('/')}" else s
                    }, "", n.optString("dhcpHandling").let { h -> when { "" in h -> ""; h.isEmpty() -> ""; else -> "off" } }) }
                st.networks = nets
            }

            // This device: locate its IP within the network's clients
            val ip = Monitor.conn.ip
            if (ip.isNotEmpty()) runCatching {
                // Looks at clients seen in the last 900 s, first 1000 only; the last matching
                // entry wins, and meNetwork takes the SSID name.
                val cl = arr("/networks/$net/clients?timespan=900&perPage=1000")
                for (i in 0 until cl.length()) cl.getJSONObject(i).let {
                    if (it.optString("") == ip) {
                        st.meVlan = it.opt("vlan")?.toString()?.toIntOrNull(); st.meNetwork = it.optString("ssid") } }
            }
            st.ok = true; st.synced = System.currentTimeMillis(); return st
        }
    }

    // Live controller data for the active site
    @Volatile var status = CStatus()
    /**
     * Set before the worker thread starts and cleared only after status has been published, so a
     * call arriving in between returns the current data without starting a second fetch.
     */
    @Volatile var syncing = false
    /** What the screens show: the live controller data, or the simulated site
     *  in demo mode (Demo.ctl). */
    fun current(): CStatus = if (Demo.on) Demo.ctl else status

    @Volatile private var lastSiteId = ""   // to empty the controller data on a site switch
    /**
     * done is called once: straight away in demo mode, when no controller is configured or while a
     * fetch is running, and otherwise on the worker thread after status is updated, so UI work in
     * it must switch threads.
     */
    fun sync(done: ((CStatus) -> Unit)? = null) {
        if (Demo.on) { done?.invoke(Demo.ctl); return }   // nothing to fetch
        val active = Sites.active
        val cfg = active.ctl
        // With no controller kind, old data is cleared before the callback; while a fetch is
        // running the caller simply gets the present status.
        if (cfg.kind.isEmpty() || syncing) { if (cfg.kind.isEmpty()) status = CStatus(); done?.invoke(status); return }
        syncing = true
        Thread {
            // Any exception becomes a fresh CStatus carrying the controller kind and the message
            // as error.
            val st = try { if (cfg.kind == "meraki") Meraki(cfg).sync() else UniFi(cfg).sync() }
                     catch (e: Throwable) { CStatus().also { it.kind = cfg.kind; it.error = e.message ?: e.javaClass.simpleName } }
            // Don't wipe out good data on a transient failure
            status = if (!st.ok && status.ok && lastSiteId == active.id)
                // On a failed fetch for the same site the previous good snapshot stays and only
                // its error is updated in place; a failure after a site switch replaces it.
                status.also { it.error = st.error } else st
            // Records the site just fetched, so the next failure and siteChanged() can compare
            // against it.
            lastSiteId = active.id
            syncing = false; done?.invoke(status)
        }.start()
    }
    /**
     * Clears the data only when the active site differs from the one last fetched.
     */
    fun siteChanged() { if (lastSiteId != Sites.active.id) status = CStatus() }
    /** Advertised name for a BSSID, from the same site that current() shows (demo or live). */
    fun nameFor(bssid: String): String? {
        val s = current()
        if (!s.ok) return null
        // Exact match first; the keys are the lowercase BSSIDs collected during sync.
        s.names[bssid]?.let { return it }
        // Cross-check ignoring the first and last byte of the MAC
        if (bssid.length >= 14) {
            // substring(3, 14) of "aa:bb:cc:dd:ee:ff" is "bb:cc:dd:ee", dropping the first octet
            // with its colon and the last colon with its octet; the comparison is case-sensitive.
            val tail = bssid.substring(3, 14)
            // The first AP whose BSSID or base MAC shares that middle part wins, e.g.
            // "02:bb:cc:dd:ee:10" matches an AP reporting "0a:bb:cc:dd:ee:15".
            s.aps.firstOrNull { ap -> ap.bssids.any { it.length >= 14 && it.substring(3, 14) == tail } || (ap.mac.length >= 14 && ap.mac.substring(3, 14) == tail) }?.let { return it.name }
        }
        // No name is returned when neither the exact nor the partial match finds an AP.
        return null
    }
}

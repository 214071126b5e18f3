package com.ixsaria.apscout

import android.content.Context
import java.io.File
import org.json.JSONArray

/** The site store: owns sites.json, the floor-plan folder and the choice of the active site. */
object Sites {
    val list = ArrayList<Site>()
    lateinit var dir: File            // floor plans live here
        private set
    private var file: File? = null

    /** The site chosen in prefs, else the first one; the demo's own site while the demo is on. */
    val active: Site
        get() = if (Demo.on) Demo.site
                else list.firstOrNull { it.id == Prefs.activeSite } ?: list.first()

    fun init(c: Context) {
        // Runs once; later calls keep the list already loaded.
        if (file != null) return
        file = File(c.filesDir, "sites.json")
        dir = File(c.filesDir, "plans").apply { mkdirs() }
        // A corrupt file is skipped, keeping any sites parsed before the error.
        runCatching {
            if (file!!.exists()) {
                val a = JSONArray(file!!.readText())
                for (i in 0 until a.length()) list += Site.of(a.getJSONObject(i))
            }
        }
        // Guarantees the fallback site exists, so list.first() in active never meets an empty
        // list.
        if (list.none { it.id == "default" }) list.add(0, Site("default", "Unsorted"))
        // Every site ends up with at least one floor.
        list.forEach { s ->
            if (s.floors.isEmpty()) s.floors += Floor("f1", "Floor 1")
        }
    }

    @Synchronized fun save() {
        // The demo site is never written to disk.
        if (Demo.on) return
        val f = file ?: return
        runCatching {
            val a = JSONArray().apply { list.forEach { put(it.json()) } }
            // Write to a temporary file first, then move it over the real one.
            val tmp = File(f.path + ".tmp")
            tmp.writeText(a.toString(1))
            tmp.renameTo(f)
        }
    }

    fun add(name: String, ssids: List<String>): Site {
        // Id is "s" plus the epoch millis in base 36, e.g. 1000 ms gives "srs".
        val s = Site("s" + System.currentTimeMillis().toString(36), name.ifBlank { "New site" })
        s.ssids += ssids
        s.floors += Floor("f1", "Floor 1")
        list += s
        // A new site becomes the active one.
        Prefs.activeSite = s.id
        save()
        return s
    }

    fun remove(s: Site) {
        if (s.id == "default") return            // the fallback site can't be deleted
        list.remove(s)
        // Events that were tagged with this site fall back to Unsorted.
        Monitor.events.filter { it.site == s.id }
            .forEach { e ->
                Monitor.events[Monitor.events.indexOf(e)] =
                    Ev(e.t, e.type, e.ssid, e.bssid, e.rssi, e.from, e.offlineMs, "default", e.note)
            }
        Monitor.save()
        // Plan files are named "<siteId>__<floorId>" with .json and .img extensions.
        s.floors.forEach { f -> File(dir, "${s.id}__${f.id}.json").delete(); File(dir, "${s.id}__${f.id}.img").delete() }
        if (Prefs.activeSite == s.id) Prefs.activeSite = "default"
        save()
    }

    /**
     * Display name for an AP: a label for its BSSID, then a label for its radio key, then the
     * controller's name, else the broadcast name.
     */
    fun apName(bssid: String, broadcast: String = ""): String {
        val site = active
        // Blank labels count as no label.
        site.labels[bssid]?.takeIf { it.isNotBlank() }?.let { return it }
        Scanner.aps[bssid]?.radioKey?.let { k -> site.labels[k]?.takeIf { it.isNotBlank() }?.let { return it } }
        return Controller.nameFor(bssid) ?: broadcast
    }

    fun setLabel(bssid: String, name: String) {
        // Keying by radio key lets one label cover every BSSID of that radio. It falls back to the
        // BSSID when the AP is not in the scan.
        val key = Scanner.aps[bssid]?.radioKey ?: bssid
        active.labels.remove(bssid)        // drop the old BSSID-keyed label too: it would hide the new name
        if (name.isBlank()) {
            active.labels.remove(key)
        } else {
            active.labels[key] = name.trim()
        }
        save()
    }

    fun isOurs(ap: Ap): Boolean = ap.bssid in active.known || Controller.nameFor(ap.bssid) != null
    fun isSiteSsid(ap: Ap): Boolean =
        ap.ssid.isNotEmpty() && (ap.ssid in active.ssids || (active.ssids.isEmpty() && ap.ssid == Monitor.conn.ssid))

    /** Adds every currently seen BSSID on this site's SSIDs to the learned set; returns how many were new. */
    fun learn(): Int {
        val s = active
        // Only BSSIDs not already known are counted, so the result is the number of new ones.
        val found = Scanner.current().filter { isSiteSsid(it) && it.bssid !in s.known }
        found.forEach { s.known += it.bssid }
        save()
        return found.size
    }

    /**
     * Switches to the site the current connection belongs to: a known-BSSID match wins, otherwise
     * a site that lists the current SSID.
     */
    fun autoDetect() {
        if (Demo.on || !Prefs.autoSwitch) return
        val c = Monitor.conn
        if (!c.connected) return
        val cur = active
        // Staying put needs a match, and the default site never matches, so it is always left when
        // another site fits.
        if (cur.id != "default" && (c.bssid in cur.known || c.ssid in cur.ssids)) return
        val by = list.firstOrNull { it.id != "default" && c.bssid in it.known }
            ?: list.firstOrNull { it.id != "default" && c.ssid in it.ssids && it.ssids.isNotEmpty() }
        if (by != null && by.id != cur.id) Prefs.activeSite = by.id
    }
}

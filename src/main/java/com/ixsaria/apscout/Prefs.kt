/*
 * Keeps the app's settings in one private SharedPreferences file. `init` must run before any
 * property is read or written, or the lateinit `sp` throws. Each property reads its key on every
 * get, returns a fixed default when nothing is stored, and writes through `apply`. `listen` and
 * `unlisten` attach change listeners to that same file.
 */
package com.ixsaria.apscout

import android.content.Context
import android.content.SharedPreferences

/** Tiny SharedPreferences wrapper for the app's settings. */
object Prefs {
    lateinit var sp: SharedPreferences
        private set

    fun init(c: Context) {
        // The guard makes repeated init calls no-ops, so every caller shares the first instance,
        // which is opened from the application context.
        if (!::sp.isInitialized) sp = c.applicationContext.getSharedPreferences("apscout", Context.MODE_PRIVATE)
    }

    /**
     * SharedPreferences holds registered listeners weakly, so the caller must keep its own strong
     * reference for callbacks to keep arriving.
     */
    fun listen(l: SharedPreferences.OnSharedPreferenceChangeListener) = sp.registerOnSharedPreferenceChangeListener(l)
    fun unlisten(l: SharedPreferences.OnSharedPreferenceChangeListener) = sp.unregisterOnSharedPreferenceChangeListener(l)

    private fun b(k: String, d: Boolean) = sp.getBoolean(k, d)
    private fun i(k: String, d: Int) = sp.getInt(k, d)
    /**
     * A stored null falls back to the default, so these getters never return null.
     */
    private fun s(k: String, d: String) = sp.getString(k, d) ?: d
    /**
     * `apply` updates the in-memory copy at once and saves to disk in the background, so a get
     * right after a set already sees the new value.
     */
    private fun setB(k: String, v: Boolean) = sp.edit().putBoolean(k, v).apply()
    private fun setI(k: String, v: Int) = sp.edit().putInt(k, v).apply()
    private fun setS(k: String, v: String) = sp.edit().putString(k, v).apply()

    // Defaults to following the system theme.
    var theme: String get() = s("theme", "system"); set(v) = setS("theme", v)
    var scanSec: Int get() = i("scanSec", 10); set(v) = setI("scanSec", v)
    var pingMs: Int get() = i("pingMs", 1000); set(v) = setI("pingMs", v)
    var internetHost: String get() = s("internetHost", "1.1.1.1"); set(v) = setS("internetHost", v)

    var dnsName: String get() = s("dnsName", "www.google.com"); set(v) = setS("dnsName", v)

    /**
     * Nothing here keeps goodDbm above weakDbm; the pair is stored exactly as set.
     */
    var goodDbm: Int get() = i("goodDbm", -67); set(v) = setI("goodDbm", v)
    var weakDbm: Int get() = i("weakDbm", -75); set(v) = setI("weakDbm", v)
    var busyPct: Int get() = i("busyPct", 50); set(v) = setI("busyPct", v)
    /**
     * Stored unclamped; PingGraph clamps it to 1–60 minutes when drawing, so 90 shows a 60-minute
     * window.
     */
    var historyMin: Int get() = i("historyMin", 5); set(v) = setI("historyMin", v)
    var keepDays: Int get() = i("keepDays", 30); set(v) = setI("keepDays", v)
    var dropVibrate: Boolean get() = b("dropVibrate", true); set(v) = setB("dropVibrate", v)
    var showDistance: Boolean get() = b("showDistance", true); set(v) = setB("showDistance", v)
    var groupByAp: Boolean get() = b("groupByAp", true); set(v) = setB("groupByAp", v)
    var hideHidden: Boolean get() = b("hideHidden", false); set(v) = setB("hideHidden", v)

    // Neighbor list display filters.
    var onlyMine: Boolean get() = b("onlyMine", false); set(v) = setB("onlyMine", v)
    var band: String get() = s("band", "all"); set(v) = setS("band", v)
    /**
     * The stored key differs from the property name, so renaming the key would drop saved values.
     */
    var keepScreenOn: Boolean get() = b("keepOn", true); set(v) = setB("keepOn", v)
    var autoSwitch: Boolean get() = b("autoSwitch", true); set(v) = setB("autoSwitch", v)
    var activeSite: String get() = s("activeSite", "default"); set(v) = setS("activeSite", v)
    var surveyGoal: String get() = s("surveyGoal", "voice"); set(v) = setS("surveyGoal", v)
    var surveyRadiusFt: Int get() = i("surveyRadiusFt", 40); set(v) = setI("surveyRadiusFt", v)
    var walkMs: Int get() = i("walkMs", 1500); set(v) = setI("walkMs", v)
    var surveyLayer: String get() = s("surveyLayer", "pass"); set(v) = setS("surveyLayer", v)

    var preparedBy: String get() = s("preparedBy", ""); set(v) = setS("preparedBy", v)
    var syncSec: Int get() = i("syncSec", 60); set(v) = setI("syncSec", v)

    var autoUpdate: Boolean get() = b("autoUpdate", true); set(v) = setB("autoUpdate", v)
    var updateHours: Int get() = i("updateHours", 6); set(v) = setI("updateHours", v)
    var autoInstall: Boolean get() = b("autoInstall", true); set(v) = setB("autoInstall", v)
    var lastUpdateCheck: Long
        get() = sp.getLong("lastCheck", 0); set(v) = sp.edit().putLong("lastCheck", v).apply()
    var throttleExplained: Boolean get() = b("throttleExplained", false); set(v) = setB("throttleExplained", v)
}

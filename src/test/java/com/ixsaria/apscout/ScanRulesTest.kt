/*
 * Robolectric unit tests for the parsing and state rules the scan pages rely on. Each test feeds
 * hand-built information elements, frequencies, MAC addresses or Ap entries to Beacon, Oui, chanOf
 * and Scanner and checks the result. Only the last two tests touch Scanner's process-wide state,
 * which setUp clears before every test. The helpers b, el and rsn build the raw element bytes that
 * the parser reads.
 */
package com.ixsaria.apscout

import android.content.Context
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The rules the scan pages rest on: element parsing, vendor lookup, channels, Scanner's age and refusals. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class ScanRulesTest {
    /**
     * The Robolectric application, used by Prefs.init, Oui.load and the Wi-Fi shadow.
     */
    private val app = RuntimeEnvironment.getApplication()

    @Before fun setUp() {
        // Scanner and Demo are process-wide objects, so each test starts with an empty AP map, no
        // refusals, no listener and demo off. Without this, results and counts from one test would
        // leak into the next.
        Prefs.init(app); Demo.on = false; Scanner.aps.clear(); Scanner.refusedCount = 0; Scanner.onResults = null
    }

    /**
     * Each Int is cut to its low eight bits, so values from 0x80 up become negative bytes, as they
     * would come off the air.
     */
    private fun b(vararg v: Int) = ByteArray(v.size) { v[it].toByte() }
    /**
     * ext defaults to -1, the value the parser itself gives an element with no extension id, as
     * the first test asserts.
     */
    private fun el(id: Int, vararg v: Int, ext: Int = -1) = Beacon.El(id, ext, b(*v))
    /** RSN: version, group suite, 1 pairwise suite, AKM suites, capabilities. */
    private fun rsn(caps: Int, vararg akm: Int) = el(48, *(intArrayOf(1, 0, 0, 0x0F, 0xAC, 4, 1, 0, 0, 0x0F, 0xAC, 4, akm.size, 0) +
        akm.flatMap { listOf(0, 0x0F, 0xAC, it) } + intArrayOf(caps, 0)))

    @Test fun elementsAreReadFromTheScanResult() {
        // A single element is wrapped the way the platform reports it. elements() must hand back
        // exactly one El with the same id and bytes, and no extension id.
        val r = ScanResult().apply { informationElements = arrayOf(ScanResult.InformationElement(11, 0, b(3, 0, 51))) }
        val e = Beacon.elements(r)!!.single()
        assertEquals(11, e.id); assertEquals(-1, e.ext); assertEquals(listOf<Byte>(3, 0, 51), e.d.toList())
    }

    @Test fun rsnGivesSecurityPmfAndFastRoaming() {
        // Three AKM suites with capability byte 0x80 must read as mixed WPA2/WPA3 with PMF level 2
        // and fast roaming. One suite with 0x40 reads as Enterprise with level 1.
        val i = Beacon.parse(listOf(rsn(0x80, 8, 2, 4)), "5")
        assertEquals("WPA2/WPA3", i.security); assertEquals(2, i.pmf); assertTrue(i.ft)
        assertEquals("WPA2-Enterprise", Beacon.parse(listOf(rsn(0x40, 1)), "5").security)
        assertEquals(1, Beacon.parse(listOf(rsn(0x40, 1)), "5").pmf)
        // The capabilities string only fills what the elements left empty.
        val caps = Beacon.Info().also { Beacon.fromCapabilities("[WPA2-PSK-CCMP][RSN-SAE+PSK-CCMP][MFPC]", it) }
        assertEquals("WPA2/WPA3", caps.security); assertEquals(1, caps.pmf)
        // A capabilities string with no security token gives Open.
        assertEquals("Open", Beacon.Info().also { Beacon.fromCapabilities("[ESS]", it) }.security)
    }

    @Test fun widthAndGenerationFollowTheOperationElements() {
        // Only the last VHT operation byte differs between these two elements, and it alone moves
        // the width from 160 to 80.
        assertEquals(160, Beacon.parse(listOf(el(192, 1, 42, 50)), "5").width)
        assertEquals(80, Beacon.parse(listOf(el(192, 1, 42, 46)), "5").width)
        assertEquals(40, Beacon.parse(listOf(el(61, 36, 0x05)), "5").width)
        // 6 GHz HE operation: bit 17 set, no VHT info; after the primary channel, control byte width code 3.
        val he = Beacon.parse(listOf(el(255, 0, 0, 0x02, 0, 0, 0, 0, 3, 0, 0, 0, ext = 36)), "6")
        assertEquals(160, he.width); assertEquals(6, he.gen)
        // The generation follows which extension elements are present: these two ids give 7, above
        // the 6 that the HE element alone gives.
        assertEquals(7, Beacon.parse(listOf(el(255, ext = 108), el(255, ext = 35)), "6").gen)
        // A VHT element on 2.4 GHz is not Wi-Fi 5.
        assertEquals(4, Beacon.parse(listOf(el(45), el(191)), "2.4").gen)
    }

    @Test fun loadApNameHiddenAndRoamingElements() {
        // A vendor element whose AP name text follows a five-byte header and ends in a zero byte;
        // parse must return just "Lobby".
        val name = b(0, 0x0B, 0x86, 1, 3) + "Lobby".toByteArray() + b(0)
        val i = Beacon.parse(listOf(el(0, 0, 0, 0), el(11, 0x2C, 0x01), el(11, 0x10, 0x01, 0x80),
            Beacon.El(221, -1, name), el(70, 2), el(127, 0, 0, 8)), "5")
        // A short BSS Load is skipped and the next one still counts.
        assertEquals(272, i.clients); assertEquals(50, i.util)
        assertEquals("Lobby", i.apName); assertTrue(i.hidden); assertTrue(i.rrm); assertTrue(i.btm)
        // With no elements at all, the client count is -1 rather than 0.
        assertEquals(-1, Beacon.parse(emptyList(), "5").clients)
    }

    @Test fun vendorComesFromThePrefixAlsoForLocalAddresses() {
        // The vendor table is read through the application, so load must run before vendor().
        Oui.load(app)
        assertEquals("Ubiquiti Networks Inc." to false, Oui.vendor("78:45:58:a1:22:10"))
        // Locally administered: the bit is cleared for the lookup and the address counts as virtual.
        assertEquals("Ubiquiti Networks Inc." to true, Oui.vendor("7a:45:58:a1:22:10"))
        // Too short an address gives an empty vendor, not virtual, and no exception.
        assertEquals("" to false, Oui.vendor("78:45"))
        assertEquals("Ubiquiti", Oui.short("Ubiquiti Networks Inc."))
    }

    @Test fun channelAndBandOfEachFrequency() {
        val m = mapOf(2412 to (1 to "2.4"), 2472 to (13 to "2.4"), 2484 to (14 to "2.4"),
            5180 to (36 to "5"), 5825 to (165 to "5"), 5935 to (2 to "6"), 5955 to (1 to "6"),
            7115 to (233 to "6"), 0 to (0 to ""), 3000 to (0 to ""))
        // The frequency is the failure message, so a broken case names itself. 0 and 3000 MHz fall
        // in no band and give channel 0 with an empty band.
        m.forEach { (f, cb) -> assertEquals("$f", cb, chanOf(f)) }
    }

    @Test fun currentKeepsOnlyRadiosHeardWithinMaxAge() {
        val now = System.currentTimeMillis()
        Scanner.aps["a"] = Ap("a", "x", -50, 2412, 1, "2.4", lastSeen = now - 30_000)
        Scanner.aps["b"] = Ap("b", "x", -50, 2412, 1, "2.4", lastSeen = now - 100_000)
        Scanner.aps["c"] = Ap("c", "x", -50, 2412, 1, "2.4", lastSeen = now - 400_000)
        // Ages are a 30 s, b 100 s and c 400 s. A 60 s limit keeps only a. The default keeps a and
        // b, so it lies between 100 and 400 s. A 500 s limit keeps all three.
        assertEquals(setOf("a"), Scanner.current(60_000).map { it.bssid }.toSet())
        assertEquals(setOf("a", "b"), Scanner.current().map { it.bssid }.toSet())
        assertEquals(3, Scanner.current(500_000).size)
    }

    @Test fun refusalsAreCountedInARowAndDemoReportsAtOnce() {
        // Robolectric's WifiManager shadow decides whether startScan succeeds.
        val wm = shadowOf(app.getSystemService(Context.WIFI_SERVICE) as WifiManager)
        wm.setStartScanSucceeds(false)
        assertFalse(Scanner.request(app)); assertFalse(Scanner.request(app))
        // Two refusals in a row count 2. The single accepted request below sets the count back to
        // 0 and lastRequestOk to true.
        assertEquals(2, Scanner.refusedCount); assertFalse(Scanner.lastRequestOk)
        wm.setStartScanSucceeds(true)
        assertTrue(Scanner.request(app))
        assertEquals(0, Scanner.refusedCount); assertTrue(Scanner.lastRequestOk)
        var told = 0
        Scanner.onResults = { told++ }
        Demo.on = true
        // finally turns demo off even if the assertion fails. In demo mode, request succeeds and
        // has called onResults once by the time it returns, leaving APs in Scanner.
        try { assertTrue(Scanner.request(app)) } finally { Demo.on = false }
        assertEquals(1, told)
        assertTrue(Scanner.current().isNotEmpty())
    }
}

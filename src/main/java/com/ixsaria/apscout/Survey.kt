/*
 * Holds one site floor's readings and plan image in memory, loaded from and saved to files named
 * after the site and floor ids. Callers run ensure first, which reloads only when that pair
 * changes. Each reload, save or new image bumps version. In demo mode readings come from Demo and
 * nothing is written.
 */
package com.ixsaria.apscout

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import org.json.JSONArray
import java.io.File
import java.io.FileOutputStream

object Survey {
    var siteId = ""; var floorId = ""
    val readings = ArrayList<Reading>(); var image: Bitmap? = null; var version = 0

    /**
     * Falls back to the first floor when floorId matches none.
     */
    fun floor(): Floor { val s=Sites.active; return s.floors.find{it.id==floorId} ?: s.floors.first() }
    private fun base(s:String,f:String)=File(Sites.dir,"${s}__$f")

    fun ensure() {
        val s = Sites.active
        val f = s.floors.find{it.id==floorId}?.id ?: s.floors.first().id
        if (s.id == siteId && f == floorId) return
        siteId = s.id; floorId = f
        // Clearing first means a missing or unreadable file leaves the floor empty.
        readings.clear(); image=null; version++
        if (Demo.on) { readings.addAll(Demo.readings(f)); image=null; return }
        Sys.safe { File("${base(siteId,floorId).path}.json").takeIf(File::exists)?.let { file ->
            val a=JSONArray(file.readText()); for(i in 0 until a.length()) readings.add(Reading.of(a.getJSONObject(i)))
        } }
        Sys.safe { File("${base(siteId,floorId).path}.img").takeIf(File::exists)?.let { file ->
            image = BitmapFactory.decodeFile(file.path)
        } }
    }

    /**
     * Clearing siteId forces ensure to reload, and floorId is set again because ensure falls back
     * to the first floor for an unknown id.
     */
    fun select(fid:String){ floorId=fid; siteId=""; ensure(); floorId=fid }
    fun save() {
        if (Demo.on) return
        // A failed write is swallowed, but version still advances.
        Sys.safe { val a=JSONArray(); readings.forEach{a.put(it.json())}; File("${base(siteId,floorId).path}.json").writeText(a.toString()) }
        version++
    }
    /**
     * The current floor uses the in-memory list, including unsaved readings; other floors are read
     * from disk, unreadable files count as empty, and empty floors are dropped.
     */
    fun allFloors(): List<Pair<Floor,List<Reading>>> =
        Sites.active.floors.map { f -> if (f.id==floorId) f to readings.toList() else if (Demo.on) f to Demo.readings(f.id) else f to (Sys.safe { val file=File("${base(Sites.active.id,f.id).path}.json"); if(!file.exists()) emptyList() else { val a=JSONArray(file.readText()); (0 until a.length()).map{Reading.of(a.getJSONObject(it))} } } ?: emptyList()) }.filter{it.second.isNotEmpty()}

    fun setImage(c: Context, uri: Uri): Boolean = Sys.safe {
        val lim=2000; val o=BitmapFactory.Options().apply{inJustDecodeBounds=true}
        c.contentResolver.openInputStream(uri)?.use{BitmapFactory.decodeStream(it,null,o)}
        // Doubles s until the longer side fits 2000 px: a 5000 px side gives 2500 at s=2, then
        // 1250 at s=4.
        var s=1; while(kotlin.math.max(o.outWidth,o.outHeight)/s>lim) s*=2
        val bm=c.contentResolver.openInputStream(uri)?.use{BitmapFactory.decodeStream(it,null,BitmapFactory.Options().apply{inSampleSize=s})} ?: return@safe false
        image=bm
        // If the JPEG write fails, the image is still kept in memory.
        Sys.safe{ FileOutputStream(File("${base(siteId,floorId).path}.img")).use{ bm.compress(Bitmap.CompressFormat.JPEG,88,it) } }
        version++; true
    } ?: false

    fun snap(nx:Float, ny:Float, walk:Boolean): Reading {
        val c=Monitor.conn; val aps=HashMap<String,Int>()
        // With no known APs and the controller not ok, all matching scan results are kept;
        // otherwise only those Sites.isOurs accepts.
        val full=Sites.active.known.isEmpty() && !Controller.current().ok
        var infoList = Scanner.current(20_000).filter { Sites.isSiteSsid(it) || (it.ssid==c.ssid && it.ssid.isNotEmpty()) }
        if (!full) infoList = infoList.filter { Sites.isOurs(it) }
        // Keeps at most 24 entries, then the connected BSSID takes its live RSSI.
        infoList.take(24).forEach{aps[it.bssid]=it.rssi}
        if (c.connected && c.bssid.isNotEmpty()) aps[c.bssid]=c.rssi
        val st=Monitor.stats("gw", 5_000)
        // The signal is -95 when disconnected, and loss is -1.0 when the stats have no samples.
        return Reading(nx,ny,System.currentTimeMillis(), if(c.connected)c.rssi else -95,c.bssid,aps, st.avg, if(st.n>0) st.loss else -1.0, walk)
    }

    fun ftPerPx(): Double = floor().ftPerPx

    /** Rough per-AP position from the signal-weighted centroid of its strongest readings */
    fun apEstimates(rs: List<Reading>): List<Triple<Float,Float,String>> {
        val by = HashMap<String, MutableList<Pair<Reading,Int>>>()
        // BSSIDs of 14 or more characters are grouped by characters 3 to 13.
        rs.forEach{ r -> r.aps.forEach{ (b,db)-> by.getOrPut(if(b.length>=14) b.substring(3,14) else b){mutableListOf()}.add(r to db) } }
        return by.mapNotNull { (b,list) ->
            if (list.size<3) return@mapNotNull null
            var wx=0.0; var wy=0.0; var w=0.0
            // A reading at -60 weighs 10000 and one at -70 weighs 1000, so each 10 dB counts
            // tenfold.
            list.sortedByDescending{it.second}.take(5).forEach{ (r,db)-> val ww=Math.pow(10.0,(db+100)/10.0); wx+=r.x*ww; wy+=r.y*ww; w+=ww }
            Triple((wx/w).toFloat(), (wy/w).toFloat(), Diag.label(rs.flatMap{it.aps.keys}.find{(if(it.length>=14) it.substring(3,14) else it)==b} ?: b))
        }
    }
}

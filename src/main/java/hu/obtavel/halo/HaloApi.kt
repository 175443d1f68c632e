/*
 * Small blocking HTTP client for a local service on the loopback address. Each call sends the
 * titok value as a header and returns the parsed JSON body, or null on any failure. Because of
 * that, titok has to be set before any call does network work.
 */
package hu.obtavel.halo

import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

object HaloApi {
    private const val CIM = "http://127.0.0.1:41778"
    /**
     * Volatile so a value set on one thread is seen by worker threads; while it is empty, every
     * request returns null without connecting.
     */
    @Volatile var titok: String = ""

    fun allapot(): JSONObject? = keres("GET", "/allapot", null, 5000)

    fun kilepo(nev: String): JSONObject? =
        keres("POST", "/kapcsol", JSONObject().put("kilepo", nev).toString(), 5000)

    /** Frissítés kérése hosszú (600 s) olvasási időkorláttal. */
    fun frissites(): JSONObject? = keres("POST", "/frissites", null, 600_000)

    /**
     * Connect timeout is fixed at 1.5 s while the read timeout comes per call. Any non-200 status
     * or exception yields null, so callers cannot tell the failure cases apart.
     */
    private fun keres(modszer: String, ut: String, torzs: String?, ido: Int): JSONObject? {
        if (titok.isEmpty()) return null
        return try {
            val c = URL(CIM + ut).openConnection() as HttpURLConnection
            c.requestMethod = modszer
            c.connectTimeout = 1500
            c.readTimeout = ido
            c.setRequestProperty("X-Halo-Titok", titok)
            c.setRequestProperty("X-Halo-Talca", "1")
            if (torzs != null) {
                c.doOutput = true
                c.setRequestProperty("Content-Type", "application/json")
                c.outputStream.use { it.write(torzs.toByteArray(Charsets.UTF_8)) }
            }
            if (c.responseCode != 200) { c.disconnect(); return null }
            val szoveg = c.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            c.disconnect()
            JSONObject(szoveg)
        } catch (_: Exception) { null }
    }
}

/*
 * Keeps a pending app update and installs it through the platform PackageInstaller. A JSON
 * description of the update (version, APK path, SHA-256) is stored in shared preferences by
 * megjegyez and read back by varakozo, which offers it only when it is newer and the file is still
 * there. telepit first makes sure the app may install packages. It then works on a background
 * thread: ellenoriz checks the hash, the package name and the versionCode, and only after that
 * does munkamenet stream the APK into a session. The session is committed with a broadcast to
 * TelepitesFigyelo, and visszajelzes handles the resulting status codes.
 */
package hu.obtavel.halo

import android.app.Activity
import android.app.AlertDialog
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import android.widget.Toast
import org.json.JSONObject
import java.io.File
import java.security.MessageDigest

/**
 * A letöltött frissítés ellenőrzése és telepítése saját PackageInstaller-munkamenettel.
 * Android 12+ alatt a munkamenet nem kér felhasználói műveletet, ha a rendszer engedi.
 */
object Frissito {

    /**
     * Describes one update: version string, downloaded APK and expected SHA-256 as lowercase hex.
     */
    data class Uj(val verzio: String, val fajl: File, val sha256: String)

    private const val TAR = "halo"
    private const val KULCS = "frissites"
    private const val NAPLO = "HaloFrissito"

    // ── letöltésre váró frissítés nyilvántartása ────────────────────────────────────

    fun megjegyez(c: Context, j: JSONObject?) {
        // A null description is ignored, so it never clears an update that is already stored.
        if (j == null) return
        val p = c.getSharedPreferences(TAR, Context.MODE_PRIVATE)
        val s = j.toString()
        // Writes only when the serialized JSON differs from the stored one.
        if (p.getString(KULCS, "") != s) p.edit().putString(KULCS, s).apply()
    }

    fun varakozo(c: Context): Uj? {
        // An empty stored string means no update is waiting.
        val s = c.getSharedPreferences(TAR, Context.MODE_PRIVATE).getString(KULCS, "") ?: ""
        if (s.isEmpty()) return null
        return try {
            val j = JSONObject(s)
            // Lowercased so it matches the lowercase hex digest built in ellenoriz.
            val u = Uj(j.getString("verzio"), File(j.getString("fajl")), j.getString("sha256").lowercase())
            // Offered only if the version is above the running app's version and the file still
            // exists. Missing keys or bad JSON end in the catch and yield null.
            val ezkor = c.packageManager.getPackageInfo(c.packageName, 0).versionName
            if (ujabb(u.verzio, ezkor) && u.fajl.isFile) u else null
        } catch (_: Exception) { null }
    }

    /** Igaz, ha az `a` verzió nagyobb `b`-nél; `a` minden tagjának számnak kell lennie. */
    fun ujabb(a: String, b: String): Boolean {
        // Any non-numeric part of a makes the result false, while non-numeric parts of b count as
        // 0; for example ujabb("1.2b", "1.0") is false.
        val ea = a.split(".").map { it.toIntOrNull() ?: return false }; val eb = b.split(".").map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(ea.size, eb.size)) {
            val x = ea.getOrElse(i) { 0 }
            val y = eb.getOrElse(i) { 0 }
            // The first differing part decides: "1.10" vs "1.9" compares 10 with 9 and gives true,
            // while "1.2" vs "1.2.0" pads to equal parts and gives false.
            if (x != y) return x > y
        }
        return false
    }

    // ── telepítés ───────────────────────────────────────────────────────────────────

    /** kesz(hiba) a főszálon; hiba=null → a rendszer-telepítő visz tovább. */
    fun telepit(a: Activity, uj: Uj, kesz: (String?) -> Unit) {
        // Without install permission the user is sent to settings and kesz gets null, just as on a
        // handed-off install, so the user can tap again after granting.
        if (!a.packageManager.canRequestPackageInstalls()) {
            AlertDialog.Builder(a)
                .setTitle("Engedély kell a frissítéshez")
                .setMessage("Az Android megkérdezi, hogy a Háló telepíthet-e alkalmazást. " +
                        "Kapcsold be az „Engedélyezés ebből a forrásból” kapcsolót, majd lépj vissza, " +
                        "és koppints újra a frissítés gombra.")
                .setPositiveButton("Beállítások") { _, _ -> forrasBeallitas(a) }
                .setNegativeButton("Mégse", null)
                .show()
            kesz(null)
            return
        }
        val app = a.applicationContext
        Thread {
            // Verification must pass before any session is created, and the message of any
            // exception becomes the error text given to kesz.
            val hiba = try { ellenoriz(app, uj); munkamenet(app, uj.fajl); null }
                       catch (e: Exception) { Log.w(NAPLO, "frissítés: $e"); e.message ?: e.toString() }
            // The callback always runs on the main thread, whether or not there was an error.
            a.runOnUiThread { kesz(hiba) }
        }.start()
    }

    /** Az „Engedélyezés ebből a forrásból” képernyő megnyitása, ha nem megy, általánosabb beállítások. */
    private fun forrasBeallitas(a: Activity) {
        val cimek = listOf(
            Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                   Uri.parse("package:${a.packageName}")),
            Intent(Settings.ACTION_SECURITY_SETTINGS),
            Intent(Settings.ACTION_SETTINGS)
        )
        // Tries the three screens in order and stops at the first that starts; the hint toast is
        // shown only for the broader fallbacks.
        for ((sorszam, cim) in cimek.withIndex()) {
            try {
                a.startActivity(cim)
                if (sorszam > 0)
                    Toast.makeText(a,
                        "Keresd meg: Ismeretlen források (vagy Ismeretlen alkalmazások telepítése) → Háló → engedélyezés",
                        Toast.LENGTH_LONG).show()
                return
            } catch (_: Exception) {
                Log.w(NAPLO, "beállítás nem nyílik: ${cim.action}")
            }
        }
    }

    fun tv(c: Context): Boolean = c.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)

    private fun ellenoriz(c: Context, uj: Uj) {
        val md = MessageDigest.getInstance("SHA-256")
        uj.fajl.inputStream().use { stream ->
            val buf = ByteArray(65536)
            // Hashes the file in 64 KiB chunks until read returns no more bytes.
            while (true) { val n = stream.read(buf); if (n <= 0) break; md.update(buf, 0, n) }
        }
        // Two hex digits per byte give a 64-character lowercase string.
        val jo = md.digest().joinToString("") { "%02x".format(it) }
        // A corrupt file is deleted, so varakozo no longer offers it.
        if (jo != uj.sha256) { uj.fajl.delete(); throw IllegalStateException("a letöltött csomag sérült, a Háló újra letölti") }
        val pm = c.packageManager
        val csomag = pm.getPackageArchiveInfo(uj.fajl.absolutePath, 0)
            ?: throw IllegalStateException("a letöltött csomag nem olvasható")
        val ezkor = pm.getPackageInfo(c.packageName, 0)
        // The APK must carry this app's own package name and a strictly higher versionCode.
        if (csomag.packageName != c.packageName)
            throw IllegalStateException("idegen csomag: ${csomag.packageName}")
        if (csomag.versionCode <= ezkor.versionCode)
            throw IllegalStateException("a csomag nem újabb ennél")
    }

    private fun munkamenet(c: Context, apk: File) {
        val inst = c.packageManager.packageInstaller
        val ps = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        ps.setAppPackageName(c.packageName)
        ps.setSize(apk.length())
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            // From Android 12 the session asks to skip user confirmation; if the system still
            // needs it, visszajelzes receives STATUS_PENDING_USER_ACTION.
            ps.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
        val id = inst.createSession(ps)
        try {
            inst.openSession(id).use { s ->
                s.openWrite("halo.apk", 0, apk.length()).use { out ->
                    apk.inputStream().use { it.copyTo(out) }
                    // The written bytes are synced to the session before commit.
                    s.fsync(out)
                }
                // On Android 12+ the broadcast PendingIntent is made mutable so the installer can
                // add its status extras to it.
                val fel = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
                // The session id serves as request code, so each session has its own
                // PendingIntent.
                val cel = PendingIntent.getBroadcast(c, id,
                    Intent(c, TelepitesFigyelo::class.java), fel)
                s.commit(cel.intentSender)
            }
        } catch (e: Exception) {
            // A failed session is abandoned and the original exception is rethrown to telepit.
            try { inst.abandonSession(id) } catch (_: Exception) {}
            throw e
        }
    }

    /** A munkamenet kimenetele: STATUS_PENDING_USER_ACTION → megerősítő képernyő. */
    fun visszajelzes(c: Context, allapot: Int, uzenet: String?, megerosites: Intent?) {
        when (allapot) {
            // NEW_TASK is added because c need not be an activity; a null confirmation intent
            // starts nothing.
            PackageInstaller.STATUS_PENDING_USER_ACTION ->
                megerosites?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)?.let { c.startActivity(it) }
            PackageInstaller.STATUS_SUCCESS ->
                Log.i(NAPLO, "telepítve")
            PackageInstaller.STATUS_FAILURE_ABORTED ->
                Log.i(NAPLO, "a telepítést a felhasználó elvetette")
            else -> {
                // Other statuses are logged and shown with the message, or with the numeric status
                // when there is no message.
                Log.w(NAPLO, "a telepítés nem sikerült ($allapot): $uzenet")
                Toast.makeText(c, "A frissítés nem sikerült: ${uzenet ?: allapot}",
                    Toast.LENGTH_LONG).show()
            }
        }
    }
}

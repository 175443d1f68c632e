/*
 * Runs a VPN service that starts a native core process from the app's native library directory and
 * keeps the Android VPN interface in step with the state the core reports. The core gets a random
 * secret, a random abstract socket name and its settings through environment variables.
 * onStartCommand starts the core and then a watcher thread. Every 1.5 seconds the watcher polls
 * HaloApi.allapot(), rebuilds the interface only when the "vpn" plan changes, hands the new
 * descriptor to the core over the control socket, and updates the notifications. leall tears
 * everything down, may run repeatedly from several paths, and shares the service lock with
 * csatoloIgazit so an interface built during shutdown is not kept.
 */
package hu.obtavel.halo

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.LocalSocket
import android.net.LocalSocketAddress
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.ParcelFileDescriptor
import android.provider.Settings
import android.util.Log

import java.io.File
import java.io.OutputStream
import java.security.SecureRandom
import java.util.concurrent.TimeUnit

import org.json.JSONObject

/**
 * A Háló VPN-szolgáltatása. Elindítja a `libhalod.so` Go-magot, a `HaloApi`
 * állapotát figyelve igazítja a VPN-csatolót, és előtérben tartja magát
 * egy értesítéssel.
 */
class HaloVpnService : VpnService() {

    companion object {
        const val INDIT = "hu.obtavel.halo.INDIT"
        const val LEALLIT = "hu.obtavel.halo.LEALLIT"

        private const val CSATORNA = "halo"

        private const val NAPLO = "Halo"

        /** Az UI-nak szóló állapot: fut-e a szolgáltatás, és mi volt az utolsó hiba. */
        @Volatile var fut = false
            private set
        @Volatile var utolsoHiba = ""
            private set

        /** Indítás előtérszolgáltatásként. */
        fun indit(c: Context) {
            c.startForegroundService(Intent(c, HaloVpnService::class.java).setAction(INDIT))
        }

        /**
         * The stored choice is cleared before LEALLIT is sent, so Inditas will not bring the
         * service back after a reboot or an app update.
         */
        fun leallit(c: Context) {
            beallit(c, false)
            c.startService(Intent(c, HaloVpnService::class.java).setAction(LEALLIT))
        }

        /** A felhasználó döntése, be van-e kapcsolva a Háló; az `Inditas` is ezt olvassa. */
        fun bekapcsolva(c: Context): Boolean =
            c.getSharedPreferences("halo", Context.MODE_PRIVATE).getBoolean("bekapcsolva", false)

        /**
         * The choice is kept in the "halo" preferences under "bekapcsolva", and apply() writes it
         * asynchronously.
         */
        private fun beallit(c: Context, be: Boolean) {
            c.getSharedPreferences("halo", Context.MODE_PRIVATE)
                .edit().putBoolean("bekapcsolva", be).apply()
        }
        private const val CSATORNA_FRISSITES = "frissites"

        /** A telepítést kérő extra kulcsa a `MainActivity` felé. */
        const val TELEPIT = "telepit"
    }

    /**
     * megy is true from a successful core start until leall, and the watcher loop and
     * csatoloIgazit both check it from the watcher thread.
     */
    @Volatile private var megy = false
    private var csatolo: ParcelFileDescriptor? = null
    private var mag: Process? = null
    private var magBe: OutputStream? = null
    private var szal: Thread? = null
    /**
     * vezerloNev is the random abstract socket name passed to the core as HALO_VEZERLO, and
     * vezerlo connects to it.
     */
    private var vezerloNev = ""
    /**
     * csatoloTerv is empty whenever no interface is held, so a null plan then needs no work.
     */
    private var csatoloTerv = ""   // a legutóbb beállított vpn-terv
    /**
     * This is kept only in memory, so after the service restarts a pending version is announced
     * once more.
     */
    private var ertesitettVerzio = ""   // melyik verziónál kértük már a telepítést

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == LEALLIT) {
            leall()
            return START_NOT_STICKY
        }
        if (!megy) {
            // startForeground comes before the slow core start because a service launched with
            // startForegroundService must enter the foreground promptly.
            startForeground(1, ertesites("Csatlakozás…"))
            utolsoHiba = ""
            if (!magIndit()) {
                leall()
                return START_NOT_STICKY
            }
            // megy and fut are set only after magIndit succeeds; on failure leall runs with megy
            // still false.
            megy = true
            fut = true
            beallit(this, true)
            // A second INDIT while running skips this block and only returns START_STICKY.
            szal = Thread({ figyel() }, "halo-figyelo").also { it.start() }
        }
        return START_STICKY
    }

    override fun onRevoke() {
        // a rendszer elvette a VPN-engedélyt
        beallit(this, false)
        leall()
    }

    override fun onDestroy() {
        leall()
        super.onDestroy()
    }

    // ------------------------------------------------------------------
    // Mag indítása
    // ------------------------------------------------------------------

    private fun veletlen(n: Int): String {
        // Produces n random bytes as lowercase hex, 2n characters; veletlen(8) gives 16.
        val b = ByteArray(n)
        SecureRandom().nextBytes(b)
        return b.joinToString("") { "%02x".format(it) }
    }

    /**
     * A telefon neve: az eszköz beállított neve, ennek hiányában a típusa.
     */
    private fun gepnev(): String {
        // Reading DEVICE_NAME may fail or give null; the fallback is Build.MODEL, then "telefon",
        // and the result is trimmed.
        val nev = try {
            Settings.Global.getString(contentResolver, Settings.Global.DEVICE_NAME)
        } catch (e: Exception) {
            null
        }
        return (nev ?: Build.MODEL ?: "telefon").trim()
    }

    /**
     * Az aktív hálózat DNS-kiszolgálói vesszővel elválasztva; ha nem
     * kérdezhetők le, üres szöveg.
     */
    private fun telefonDNS(): String {
        // Empty when there is no active network, no link properties or any exception. Addresses
        // without a hostAddress are dropped, and two servers give "a,b".
        var dns = ""
        try {
            val cm = getSystemService(ConnectivityManager::class.java)
            val kiszolgalok = cm.getLinkProperties(cm.activeNetwork)?.dnsServers
            if (kiszolgalok != null) {
                dns = kiszolgalok.mapNotNull { it.hostAddress }.joinToString(",")
            }
        } catch (_: Exception) {}
        return dns
    }

    private fun magIndit(): Boolean {
        val lib = File(applicationInfo.nativeLibraryDir, "libhalod.so")
        // Without the library the error lists the supported ABIs, and returning false makes
        // onStartCommand call leall.
        if (!lib.exists()) {
            Log.e(NAPLO, "hiányzik a Go-mag: $lib")
            utolsoHiba = "A Háló magja hiányzik erről az eszközről (${Build.SUPPORTED_ABIS.joinToString()})."
            return false
        }

        // A fresh 48-hex-character secret and a "halo-" plus 16 hex name are made on every start.
        val titok = veletlen(24)
        vezerloNev = "halo-" + veletlen(8)

        // stderr is merged into stdout so the single reader thread below logs both.
        val pb = ProcessBuilder(lib.absolutePath).redirectErrorStream(true)
        pb.environment().apply {
            put("HALO_ADAT", File(filesDir, "halo").absolutePath)
            put("HALO_TITOK", titok)
            put("HALO_VEZERLO", vezerloNev)
            put("HALO_KOZPONT", BuildConfig.KOZPONT)
            put("HALO_UJJ", BuildConfig.UJJLENYOMAT)
            put("HALO_NEV", gepnev())
            put("HALO_DNS", telefonDNS())
        }

        return try {
            val p = pb.start()
            mag = p
            magBe = p.outputStream
            // HaloApi.titok is set only once the process exists, and leall clears it again.
            HaloApi.titok = titok

            // a Go-mag naplója a logcatbe (adb logcat -s Halo:I)
            Thread({
                try {
                    // The loop ends when the core closes its output, normally when it exits; read
                    // errors are ignored.
                    p.inputStream.bufferedReader().forEachLine { Log.i(NAPLO, it) }
                } catch (_: Exception) {
                }
            }, "halo-naplo").start()
            true
        } catch (e: Exception) {
            Log.e(NAPLO, "a Go-mag nem indult: $e")
            utolsoHiba = "A Háló magja nem indult el: $e"
            false
        }
    }

    // ------------------------------------------------------------------
    // Figyelés: állapot-lekérdezés, VPN-igazítás, értesítés
    // ------------------------------------------------------------------

    private fun figyel() {
        var utolso = ""
        while (megy) {
            val m = mag
            if (m == null || !m.isAlive) {
                Log.e(NAPLO, "a Go-mag leállt")
                // exitValue throws if the process has not exited, and a null code shows as "?".
                val kod = try { m?.exitValue()?.toString() } catch (e: Exception) { null }
                utolsoHiba = "A Háló magja váratlanul leállt (kilépési kód: ${kod ?: "?"})." +
                    " Részletek: Napló."
                break
            }
            // A null state skips this round, and the loop simply sleeps and polls again.
            val st = HaloApi.allapot()
            if (st != null) {
                try {
                    // csatoloTerv is updated only on success, so a plan that failed is tried again
                    // on the next poll.
                    csatoloIgazit(st.optJSONObject("vpn"))
                } catch (e: Exception) {
                    Log.e(NAPLO, "VPN-csatoló: $e")
                }
                val szoveg = allapotSzoveg(st)
                // The foreground notification (id 1) is reissued only when its text changes.
                if (szoveg != utolso) {
                    getSystemService(NotificationManager::class.java).notify(1, ertesites(szoveg))
                    utolso = szoveg
                }
                // Frissítés: verziónként egyszer szólunk értesítésben; a
                // telepítést a felhasználó indítja az értesítésre koppintva.
                val frissites = st.optJSONObject("frissites")
                // The update info goes to Frissito on each poll, and the pending version it
                // returns decides whether to notify.
                Frissito.megjegyez(this, frissites)
                val varakozo = Frissito.varakozo(this)
                if (varakozo != null && varakozo.verzio != ertesitettVerzio) {
                    ertesitettVerzio = varakozo.verzio
                    val nm = getSystemService(NotificationManager::class.java)
                    if (nm.getNotificationChannel(CSATORNA_FRISSITES) == null) {
                        nm.createNotificationChannel(
                            NotificationChannel(
                                CSATORNA_FRISSITES, "Frissítés",
                                NotificationManager.IMPORTANCE_DEFAULT
                            )
                        )
                    }
                    // Request code 2 and notification id 2 keep this apart from the foreground
                    // notification's code 0 and id 1.
                    val nyit = PendingIntent.getActivity(
                        this, 2,
                        Intent(this, MainActivity::class.java).putExtra(TELEPIT, true),
                        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                    )
                    nm.notify(
                        2,
                        Notification.Builder(this, CSATORNA_FRISSITES)
                            .setSmallIcon(R.drawable.ic_ertesites)
                            .setContentTitle("Új Háló-verzió: ${varakozo.verzio}")
                            .setContentText("Koppints ide a telepítéshez.")
                            .setContentIntent(nyit)
                            .setAutoCancel(true)
                            .build()
                    )
                    Log.i(NAPLO, "új verzió várja a telepítést: ${varakozo.verzio}")
                }
            }
            try {
                // leall interrupts this sleep, which ends the loop at once.
                Thread.sleep(1500)
            } catch (e: InterruptedException) {
                break
            }
        }
        // If megy is still true, the loop ended because the core died, and leall is posted to the
        // main thread rather than run here.
        if (megy) {
            // a figyelő magától állt le (a mag leállt): a szolgáltatást is le kell vinni
            Handler(mainLooper).post { leall() }
        }
    }

    private fun allapotSzoveg(s: JSONObject): String = when (s.optString("allapot")) {
        "fut" -> buildString {
            val nev = s.optString("nev")
            val ip = s.optString("ip")
            val pont = s.optString("kilepo")
            append("Csatlakozva: $nev")
            append(" · $ip")
            if (pont.isNotEmpty()) append(" · kilépő pont: $pont")
        }
        "varakozik" -> "Jóváhagyásra vár. Kód: ${s.optString("jovahagyo_kod")}"
        "megallitva" -> "Megállítva: ${s.optString("uzenet")}"
        "nincs-kozpont" -> "A központ nem érhető el"
        else -> "Csatlakozás…"
    }

    /**
     * Az állapotból levezeti a kívánt VPN-csatolót, és csak változáskor épít
     * újat; az új csatolót a vezérlő socketen adja át a Go-magnak.
     */
    private fun csatoloIgazit(vpn: JSONObject?) {
        // A null plan becomes "", so when no interface exists the early return below handles it.
        val terv = vpn?.toString() ?: ""
        if (terv == csatoloTerv) return   // már ez van beállítva
        if (vpn == null) {
            // nincs terv: a csatoló le
            vezerlo('L', null)
            csatolo?.close()
            csatolo = null
            csatoloTerv = ""
            return
        }
        val p = vpn.getString("cim").split("/")
        val ip = p[0]
        val bit = p[1].toInt()

        val b = Builder()
            .setSession("Háló")
            .setMtu(vpn.optInt("mtu", 1280))
            .addAddress(ip, bit)
            .addDisallowedApplication(packageName)  // a saját kapcsolatai ne menjenek a csatolóba

        val utv = vpn.optJSONArray("utvonalak")
        var teljes = false
        for (i in 0 until (utv?.length() ?: 0)) {
            val r = utv!!.getString(i).split("/")
            b.addRoute(r[0], r[1].toInt())
            if (r[1].toInt() == 1) teljes = true    // /1-es útvonal: teljes alagút
        }
        if (teljes) {
            b.addDnsServer("1.1.1.1")
            b.addDnsServer("8.8.8.8")
        }

        // establish returns null when the VPN consent is missing or has been revoked.
        val fd = b.establish() ?: throw IllegalStateException("a VPN nincs engedélyezve")
        // On failure the new descriptor is closed here, and the thrown error reaches figyel's log.
        if (!vezerlo('F', fd)) {
            fd.close()
            throw IllegalStateException("a Go-mag nem vette át a csatolót")
        }
        // leall may have run meanwhile; then the new interface is closed, not kept up.
        synchronized(this) {
            if (!megy) { fd.close(); return }
            // The previous interface is closed only after the core has accepted the new one.
            csatolo?.close()     // előző csatoló (ha volt)
            csatolo = fd
            csatoloTerv = terv
        }
        Log.i(NAPLO, "VPN-csatoló: $terv")
    }

    /** A vezérlő UNIX-socket: ASCII parancsbájt + opcionális fd (SCM_RIGHTS); a válasz 'K', ha sikerült. */
    private fun vezerlo(parancs: Char, fd: ParcelFileDescriptor?): Boolean {
        // Each command uses a new connection, and only a reply byte equal to 'K' counts as
        // success. Any other byte, -1 from a closed stream, or an exception gives false.
        return try {
            LocalSocket().use { s ->
                s.connect(LocalSocketAddress(vezerloNev, LocalSocketAddress.Namespace.ABSTRACT))
                if (fd != null) {
                    // The descriptor travels with the next write as SCM_RIGHTS ancillary data.
                    s.setFileDescriptorsForSend(arrayOf(fd.fileDescriptor))
                }
                s.outputStream.write(parancs.code)
                s.outputStream.flush()
                s.inputStream.read() == 'K'.code
            }
        } catch (e: Exception) {
            Log.e(NAPLO, "vezérlő socket: $e")
            false
        }
    }

    // ------------------------------------------------------------------
    // Leállítás (idempotens)
    // ------------------------------------------------------------------

    private fun leall() {
        // volt only decides whether the stop is logged, so repeated calls stay quiet.
        val volt = megy || mag != null
        megy = false
        fut = false
        // The interrupt wakes the watcher from its sleep.
        szal?.interrupt()
        szal = null

        // A mag bemenetét lezárjuk, és külön szálon legfeljebb 4 mp-et várunk
        // a kilépésére, utána leállítjuk; a leállítás így azonnal visszatér.
        try { magBe?.close() } catch (_: Exception) {}
        magBe = null
        val m = mag
        mag = null
        if (m != null) Thread({
            // waitFor returns early if the core exits by itself, and destroy afterwards has no
            // effect on an exited process.
            try { m.waitFor(4, TimeUnit.SECONDS) } catch (_: Exception) {}
            m.destroy()
        }).start()
        HaloApi.titok = ""
        // This is the same lock as in csatoloIgazit, so a descriptor it is installing is either
        // closed there or closed here.
        synchronized(this) {
            try { csatolo?.close() } catch (_: Exception) {}
            csatolo = null
            csatoloTerv = ""
        }

        if (volt) Log.i(NAPLO, "Háló leállítva")
        // onDestroy calls leall again after stopSelf, and the volt check keeps that second pass
        // silent.
        stopForeground(true)
        stopSelf()
    }

    // ------------------------------------------------------------------
    // Értesítés
    // ------------------------------------------------------------------

    private fun ertesites(szoveg: String): Notification {
        val nm = getSystemService(NotificationManager::class.java)
        // The low-importance channel is created lazily, and notify with id 1 reuses this builder
        // to update the foreground text.
        if (nm.getNotificationChannel(CSATORNA) == null) {
            nm.createNotificationChannel(
                NotificationChannel(CSATORNA, "Háló", NotificationManager.IMPORTANCE_LOW)
            )
        }
        val nyit = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        return Notification.Builder(this, CSATORNA)
            .setSmallIcon(R.drawable.ic_ertesites)
            .setContentTitle("Háló")
            .setContentText(szoveg)
            .setContentIntent(nyit)
            .setOngoing(true)
            .build()
    }
}

/*
 * Drives MainActivity and HaloVpnService together. The core is steered only through
 * halo/kozpont.json, and results are read off the screen, the notifications, naplo.txt, the
 * clipboard and the tunnels that ShadowVpnBuilder records. Each instance builds its own activity
 * in field initialisers, and tests that switch on go through bekapcsol. The @After method stops
 * the service and waits for the core's port to close, so the next test can bind it. HaloApi's
 * secret and HaloVpnService's static fields show state shared between the service and the screen.
 */
package hu.obtavel.halo

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.ClipboardManager
import android.widget.TextView
import hu.obtavel.halo.stubs.ShadowVpnBuilder
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** A képernyő és a szolgáltatás a helyettes maggal (stubs/libhalod.so). */
@RunWith(RobolectricTestRunner::class)
class HaloVpnServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val kepernyo = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val a: Activity = kepernyo.get()
    private var szolg: ServiceController<HaloVpnService>? = null

    /**
     * This is a per-instance object, so nas.put in one test never leaks into another.
     */
    private val nas = JSONObject("""{"nev": "iroda-nas", "ip": "100.96.0.2", "ut": "közvetlen", "rtt_ms": 12.4,
        "online": true, "kilepo": true}""")

    /** A központ üzenete a magnak (kozpont.json), mint a README példája. */
    private fun kozpont(k: JSONObject) = File(app.filesDir, "halo/kozpont.json").apply { parentFile!!.mkdirs() }
        .writeText(k.toString())

    /**
     * Builds a joined-state message: approved, with the device's own /16 address, one shared
     * subnet, and the given peers in order.
     */
    private fun csatlakozva(vararg tarsak: JSONObject) = JSONObject().put("jovahagyva", true)
        .put("cim", "100.96.0.5/16").put("alhalok", JSONArray().put("192.168.10.0/24")).put("tarsak", JSONArray(tarsak))

    /**
     * Returns null when no notification has that id. In these tests id 1 carries the connection
     * state and id 2 the update offer.
     */
    private fun ertesites(id: Int) = shadowOf(app.getSystemService(NotificationManager::class.java))
        .getNotification(id)?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()

    private fun naplo() = File(app.filesDir, "halo/naplo.txt").readText()

    private fun bekapcsolva(allapot: String) {
        // The list lives in a companion object, so it is cleared here to make first() and last()
        // refer only to tunnels built by this test.
        ShadowVpnBuilder.letrehozott.clear()
        szolg = bekapcsol(a)
        assertTrue(varj { szoveg(a, allapot) != null })
    }

    @After
    fun vege() { szolg?.let { kikapcsol(it) } }

    @Test
    fun csatlakozva_nevIpGepekUtvonallal_ertesites_csatoloTerv() {
        kozpont(csatlakozva(nas, JSONObject("""{"nev": "otthon", "ip": "100.96.0.7", "ut": "közvetítő", "online": true}"""),
            JSONObject("""{"nev": "laptop", "ip": "100.96.0.3", "online": false}""")))
        bekapcsolva("Csatlakozva")
        assertEquals("robolectric · 100.96.0.5", szoveg(a, "robolectric"))
        // The subnet line comes first. Each peer then shows a route with its RTT in whole
        // milliseconds for a direct path (12.4 gives 12), a relay note, or "unreachable" when
        // offline.
        assertEquals("Alháló: 192.168.10.0/24\n\nGépek:\n• iroda-nas  100.96.0.2  (közvetlen, 12 ms)\n" +
            "• otthon  100.96.0.7  (közvetítőn át)\n• laptop  100.96.0.3  (nem elérhető)", szoveg(a, "Alháló"))
        assertTrue(varj { ertesites(1) == "Csatlakozva: robolectric · 100.96.0.5" })
        // a mag a BuildConfig központját és ujjlenyomatát kapta, a titkot a HaloApi is
        assertTrue(naplo().contains("központ: ${BuildConfig.KOZPONT}; ujjlenyomat: ${BuildConfig.UJJLENYOMAT}"))
        assertEquals(48, HaloApi.titok.length)
        assertTrue(HaloVpnService.bekapcsolva(app))

        val cs = ShadowVpnBuilder.letrehozott.first()
        // The /16 address also yields its network route, followed by the shared subnet. The app's
        // own package is kept out of the tunnel, and no DNS is set without an exit point.
        assertEquals(listOf("100.96.0.5/16"), cs.cimek)
        assertEquals(listOf("100.96.0.0/16", "192.168.10.0/24"), cs.utvonalak)
        assertEquals(emptyList<String>(), cs.dns)
        assertEquals(listOf(app.packageName), cs.kihagyott)
        assertEquals(1280, cs.mtu)
        // a vezérlő socket itt nem érhető el: a mag nem vette át, az új csatoló bezárul
        assertFalse(cs.fd.fileDescriptor.valid())
    }

    @Test
    fun jovahagyasraVar_aKodKoppintasraAVagolapra() {
        kozpont(JSONObject().put("jovahagyva", false).put("jovahagyo_kod", "K7QM-2X"))
        bekapcsolva("Jóváhagyásra vár")
        assertTrue(varj { ertesites(1) == "Jóváhagyásra vár. Kód: K7QM-2X" })
        // Tapping the TextView whose whole text is the code copies it; first() throws if no such
        // view exists.
        nezetek(a).filterIsInstance<TextView>().first { it.text == "K7QM-2X" }.performClick()
        assertEquals("K7QM-2X", app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        assertEquals("A kód a vágólapra került", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun kilepoPont_aValasztasAMaghozJut_teljesAlagut_elerhetetlenulIsLatszik() {
        kozpont(csatlakozva(nas))
        bekapcsolva("Csatlakozva")
        gomb(a, "Kilépő pont: nincs").performClick()
        val d = ShadowAlertDialog.getLatestAlertDialog()
        // Entry 0 turns the exit point off, and the peers follow; clicking index 1 picks
        // iroda-nas.
        assertEquals(listOf("Nincs (közvetlenül az internetre)", "iroda-nas"),
            (0 until d.listView.adapter.count).map { d.listView.adapter.getItem(it).toString() })
        shadowOf(d).clickOnItem(1)
        assertTrue(varj { szoveg(a, "Kilépő pont:") == "Kilépő pont: iroda-nas" })
        assertTrue(naplo().contains("kilépő pont: iroda-nas"))
        // Choosing an exit point rebuilds the tunnel, so the newest recorded Csatolo is the one
        // checked. Its two /1 routes together cover all of IPv4, and DNS servers are added.
        assertTrue(varj { ShadowVpnBuilder.letrehozott.last().utvonalak.contains("0.0.0.0/1") })
        val cs = ShadowVpnBuilder.letrehozott.last()
        assertTrue(cs.utvonalak.contains("128.0.0.0/1"))
        assertEquals(listOf("1.1.1.1", "8.8.8.8"), cs.dns)

        // put mutates nas and returns it, so the same peer reappears offline; the selection stays
        // and is marked unreachable.
        kozpont(csatlakozva(nas.put("online", false)))
        assertTrue(varj { szoveg(a, "Kilépő pont:") == "Kilépő pont: iroda-nas (most nem elérhető)" })
    }

    @Test
    fun frissitesKeresese_letolt_verzionkentEgyErtesites_koppintasraTelepit() {
        gomb(a, "Frissítés keresése").performClick()
        assertEquals("A frissítés kereséséhez kapcsold be a Hálót.", ShadowToast.getTextOfLatestToast())

        val apk = File("target/frissites/halo-0.15.0.apk").absolutePath
        // The update offer travels inside the same central message as the join state.
        kozpont(csatlakozva().put("frissites", JSONObject().put("verzio", "0.15.0").put("apk", apk)))
        bekapcsolva("Csatlakozva")
        gomb(a, "Frissítés keresése").performClick()
        assertTrue(varj { ShadowToast.getTextOfLatestToast() == "Új verzió: 0.15.0. Telepítés a gombbal." })
        assertTrue(varj { szoveg(a, "Frissítés: ") == "Frissítés: 0.15.0 telepítése" })

        val nm = app.getSystemService(NotificationManager::class.java)
        assertTrue(varj { shadowOf(nm).getNotification(2) != null })
        val n = shadowOf(nm).getNotification(2)
        assertEquals("Új Háló-verzió: 0.15.0", n.extras.getString(Notification.EXTRA_TITLE))
        // The notification is cancelled first, so anything showing up within the wait would be a
        // repeat.
        nm.cancel(2)
        halad(3200)    // két újabb lekérdezés: ugyanarról a verzióról nem szól újra
        assertNull(shadowOf(nm).getNotification(2))

        // a koppintás a MainActivity-t nyitja "telepit"-tel: futó képernyőn és újonnan is a telepítés indul
        val koppintas = shadowOf(n.contentIntent).savedIntent
        // newIntent reaches the running screen. Then a fresh activity is built from the same
        // Intent, and a different dialog proves it asked again.
        kepernyo.newIntent(koppintas)
        val elso = engedelyKerdes()!!
        elso.dismiss()
        Robolectric.buildActivity(MainActivity::class.java, koppintas).setup()
        assertTrue(engedelyKerdes().let { it != null && it !== elso })
    }

    @Test
    fun kikapcsolas_aMagVeget_aTitokTorlodik_kikapcsolva() {
        kozpont(csatlakozva())
        bekapcsolva("Csatlakozva")
        gomb(a, "Kikapcsolás").performClick()
        // The Kikapcsolás click only records a service intent, and replaying it with startId 2
        // makes the running service handle it.
        szolg!!.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        // The secret is emptied at once, before the core has finished shutting down.
        assertEquals("", HaloApi.titok)
        assertFalse(HaloVpnService.bekapcsolva(app))
        assertTrue(varj { naplo().contains("a bemenet lezárult, a mag leáll") })
        assertTrue(varj { szoveg(a, "Kikapcsolva") != null })
        assertTrue(shadowOf(szolg!!.get()).isStoppedBySelf)
    }

    @Test
    fun aMagMagatolLeall_kilepesiKodAzUtolsoHibaban_aSzolgaltatasLeall() {
        // Holding this port keeps the core from starting its API. use closes the socket only after
        // the service is seen to have stopped.
        ServerSocket(41778, 1, InetAddress.getByName("127.0.0.1")).use {   // a mag nem kapja meg a portját
            szolg = bekapcsol(a)
            assertTrue(varj { !HaloVpnService.fut })
        }
        assertEquals("A Háló magja váratlanul leállt (kilépési kód: 1). Részletek: Napló.", HaloVpnService.utolsoHiba)
        assertTrue(naplo().contains("az API nem indul"))
        assertTrue(shadowOf(szolg!!.get()).isStoppedBySelf)
    }

    @Test
    fun kozpontNelkul_haloApiTitokNelkulEsRosszTitokkalNull() {
        bekapcsolva("A központ nem érhető el")
        assertEquals("Nem érhető el: ${BuildConfig.KOZPONT}", szoveg(a, "Nem érhető el"))
        assertTrue(varj { ertesites(1) == "A központ nem érhető el" })
        // Even without a central server, HaloApi reaches the core with the right secret and gets
        // the state nincs-kozpont.
        assertEquals("nincs-kozpont", HaloApi.allapot()!!.getString("allapot"))
        HaloApi.titok = "0".repeat(48)
        assertNull(HaloApi.allapot())   // 403
        HaloApi.titok = ""
        assertNull(HaloApi.kilepo("iroda-nas"))
    }
}

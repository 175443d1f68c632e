/*
 * Drives MainActivity on its own: how the screen shows the last service error, how the switch asks
 * for VPN consent before starting the service, the log dialog with its copy button, and the TV
 * layout. Service starts are only recorded, so the tests read them back and no core runs.
 */
package hu.obtavel.halo

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.ViewGroup
import android.widget.ScrollView
import android.widget.TextView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun nyit(): Activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Test
    fun kikapcsolvaAzUtolsoHibavalASugoFelett() {
        // a mag hiányzik: a szolgáltatás beállítja az utolsó hibát, és leáll
        Robolectric.buildService(HaloVpnService::class.java, Intent(HaloVpnService.INDIT))
            .create().startCommand(0, 1)
        // HaloVpnService.utolsoHiba is static, so a screen opened afterwards reads it without the
        // service running.
        assertTrue(HaloVpnService.utolsoHiba.startsWith("A Háló magja hiányzik"))
        val a = nyit()
        assertEquals("Kikapcsolva", szoveg(a, "Kikapcsolva"))
        // The error comes first, then a blank line, then the general description, all in a single
        // TextView.
        assertEquals(HaloVpnService.utolsoHiba + "\n\nBekapcsolva ez az eszköz a Háló tagja: " +
            "eléri a többi gépet és a megosztott hálókat.", szoveg(a, "A Háló magja"))
    }

    @Test
    fun kapcsoloEngedellyelIndit_elutasitvaSzol() {
        ShadowVpnService.setPrepareResult(null)   // a VPN-engedély megvan
        val a = nyit()
        gomb(a, "Bekapcsolás").performClick()
        // This is a recorded start Intent aimed at HaloVpnService with INDIT; the service itself
        // is not created.
        val indito = shadowOf(app).nextStartedService
        assertEquals(HaloVpnService.INDIT, indito.action)
        assertEquals(HaloVpnService::class.java.name, indito.component!!.className)

        ShadowVpnService.setPrepareResult(Intent())   // nincs engedély: a rendszer kérdez
        gomb(a, "Bekapcsolás").performClick()
        val kerdes = shadowOf(a).nextStartedActivityForResult
        // Refusing consent shows a toast and starts no service, which the null check on recorded
        // starts confirms.
        shadowOf(a).receiveResult(kerdes.intent, Activity.RESULT_CANCELED, null)
        assertEquals("A Hálóhoz engedélyezni kell a VPN-t.", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun naploAzUtolso80Sor_nelkuleHelyettesSzoveg_masolas() {
        val a = nyit()
        gomb(a, "Napló").performClick()
        assertEquals("Még nincs napló.", dialogSzoveg())

        val fajl = File(File(app.filesDir, "halo").apply { mkdirs() }, "naplo.txt")
        fajl.writeText((1..100).joinToString("\n") { "sor $it" })
        gomb(a, "Napló").performClick()
        assertEquals((21..100).joinToString("\n") { "sor $it" }, dialogSzoveg())
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        // Runs the click handler queued on the main looper before the clipboard is read.
        shadowOf(Looper.getMainLooper()).idle()
        val vago = app.getSystemService(ClipboardManager::class.java).primaryClip!!
        assertEquals(dialogSzoveg(), vago.getItemAt(0).text.toString())
        assertEquals("A napló a vágólapra került", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun teven_szelesMargo_aSzovegNemKijelolheto() {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
        val a = nyit()
        // The content root is a ScrollView whose single child carries the padding.
        val gyoker = (a.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ScrollView).getChildAt(0)
        // On a TV the padding on each side is a fifth of the screen width, by integer division; a
        // width of 1920 px gives 384.
        val szeles = a.resources.displayMetrics.widthPixels / 5
        assertEquals(szeles, gyoker.paddingLeft)
        assertEquals(szeles, gyoker.paddingRight)
        assertTrue(nezetek(a).filterIsInstance<TextView>().none { it.isTextSelectable })
    }

    /**
     * Picks the first dialog TextView that is either the log body or the placeholder, which skips
     * the title and the buttons.
     */
    private fun dialogSzoveg(): String = szovegek(ShadowAlertDialog.getLatestAlertDialog())
        .first { it.startsWith("sor") || it.startsWith("Még") }
}

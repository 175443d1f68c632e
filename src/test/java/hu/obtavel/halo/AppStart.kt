/*
 * Opens the app the way a launcher tap would, can switch the VPN on against a central message
 * file, lets time pass so the core is polled, and then prints what is visible. The top-level
 * helpers walk the view tree depth-first and find buttons and texts by prefix. halad and varj
 * advance real time and main-looper time together. bekapcsol starts the service through the
 * consent path, and kikapcsol waits for the core to free its port; the other test classes reuse
 * these helpers.
 */
package hu.obtavel.halo

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.app.Notification
import android.app.NotificationManager
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import java.io.File
import java.net.Socket
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowVpnService

/**
 * A README indítóparancsa (nem teszt; a sima tesztfutás nem indítja): a Robolectric a launcher
 * MainActivity-t úgy nyitja meg, ahogy az Android. Ha `-Dkozpont=fájl` megadja a központ üzenetét,
 * bekapcsolja a Hálót a helyettes maggal (stubs/), és néhány lekérdezés után kiírja a képernyő
 * szövegeit és az értesítést.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun indit() {
        val app = RuntimeEnvironment.getApplication()
        val inditas = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val a = Robolectric.buildActivity(MainActivity::class.java, inditas).setup().get()
        val kozpont = System.getProperty("kozpont")
        var szolg: ServiceController<HaloVpnService>? = null
        if (kozpont != null) {
            // The file is copied before bekapcsol so the first poll already sees it, and overwrite
            // replaces a file left by an earlier run.
            File(kozpont).copyTo(File(app.filesDir, "halo/kozpont.json"), overwrite = true)
            szolg = bekapcsol(a)
            // Four 1.5 s steps advance both real time and looper time by 6 s in all before the
            // screen is read.
            repeat(4) { halad(1500) }
        }
        println("── Háló képernyő ──")
        nezetek(a).filterIsInstance<TextView>().filter { it.isShown && it.text.isNotEmpty() }
            .forEach { println(it.text) }
        for (n in shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications)
            println("── értesítés: ${n.extras.getString(Notification.EXTRA_TITLE)} · " +
                "${n.extras.getCharSequence(Notification.EXTRA_TEXT)}")
        szolg?.let { kikapcsol(it) }
    }
}

/** A nézetfa minden eleme, sorrendben. */
fun nezetek(a: Activity): List<View> = nezetek(a.window.decorView)

/**
 * This is a pre-order walk: the view comes first, then each child's subtree in index order, so a
 * parent always precedes its descendants.
 */
fun nezetek(v: View): List<View> =
    listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { nezetek(v.getChildAt(it)) } else emptyList()

/**
 * first throws NoSuchElementException when no Button's text starts with the prefix, and hidden
 * buttons match too.
 */
fun gomb(a: Activity, szoveg: String): Button =
    nezetek(a).filterIsInstance<Button>().first { it.text.startsWith(szoveg) }

/** Az első látható szöveg, amely így kezdődik; null, ha nincs ilyen. */
fun szoveg(a: Activity, eleje: String): String? = nezetek(a).filterIsInstance<TextView>()
    .firstOrNull { it.isShown && it.text.startsWith(eleje) }?.text?.toString()

/** A párbeszédablak szövegei (cím, üzenet, tartalom). */
fun szovegek(d: Dialog): List<String> =
    nezetek(d.window!!.decorView).filterIsInstance<TextView>().map { it.text.toString() }

/** A frissítés engedélyét kérő párbeszédablak, ha éppen látszik. */
fun engedelyKerdes(): AlertDialog? = ShadowAlertDialog.getLatestAlertDialog()
    ?.takeIf { it.isShowing && "Engedély kell a frissítéshez" in szovegek(it) }

/** Telik az idő: a háttérszálak valóban, a főszál órája ugyanannyit. */
fun halad(ms: Long) {
    // Sleeping first lets background threads really run. idleMainLooper then moves the main
    // looper's clock by the same amount and runs the tasks due in that span.
    Thread.sleep(ms)
    ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)
}

/** Vár, amíg a feltétel teljesül (legfeljebb 15 s). */
fun varj(feltetel: () -> Boolean): Boolean {
    // 75 checks 200 ms apart make about 15 s, and the final check after the loop decides the
    // result.
    repeat(75) { if (feltetel()) return true; halad(200) }
    return feltetel()
}

/**
 * A felhasználó megnyomja a kapcsolót és megadja a VPN-engedélyt; az Android (itt a Robolectric)
 * elindítja a kért szolgáltatást. A mag a stubs/ mappából indul, mint a telepített libhalod.so.
 */
fun bekapcsol(a: Activity): ServiceController<HaloVpnService> {
    a.applicationInfo.nativeLibraryDir = File("stubs").absolutePath
    gomb(a, "Bekapcsolás").performClick()
    // An activity is started for result only when VPN consent is missing. In that case prepare is
    // made to return null and RESULT_OK is delivered, as if the user had agreed.
    shadowOf(a).nextStartedActivityForResult?.let {
        ShadowVpnService.setPrepareResult(null)
        shadowOf(a).receiveResult(it.intent, Activity.RESULT_OK, null)
    }
    // Robolectric only records startService, so the recorded Intent is replayed into a real
    // service controller with startId 1.
    val kert = shadowOf(a.application).nextStartedService
    return Robolectric.buildService(HaloVpnService::class.java, kert).create().startCommand(0, 1)
}

/** A szolgáltatás vége; megvárja, hogy a mag elengedje az API portját. */
fun kikapcsol(szolg: ServiceController<HaloVpnService>) {
    szolg.destroy()
    // The connection succeeds while the core still listens; runCatching turns a refused connect
    // into a failure, which ends the wait. varj gives up after about 15 s without failing the
    // caller.
    varj { runCatching { Socket("127.0.0.1", 41778).close() }.isFailure }
}

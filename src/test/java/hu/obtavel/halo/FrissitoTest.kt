/*
 * Checks the app's self-update path against APKs the build produced. Frissito.megjegyez stores
 * what the core would report as downloaded, and MainActivity then shows an update button. Pressing
 * it either asks for install permission, rejects a bad package with a toast, or opens a
 * PackageInstaller session whose result reaches TelepitesFigyelo. The last test pins down
 * Frissito.ujabb's version ordering and the cases where varakozo offers nothing. Install
 * permission lives in Robolectric's package manager and is switched off after each test.
 */
package hu.obtavel.halo

import android.app.Activity
import android.app.AlertDialog
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.provider.Settings
import java.io.File
import java.security.MessageDigest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** A frissítés ellenőrzése és telepítése a build saját csomagjain (target/frissites, aapt2). */
@RunWith(RobolectricTestRunner::class)
class FrissitoTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * A mag állapotának "frissites" része, mint letöltés után: a csomag másolata a mag mappájában,
     * csomagonként más néven (a Robolectric útvonal szerint emlékszik a csomagfájlokra).
     */
    private fun ajanl(csomag: String, verzio: String = "0.15.0", sha: String? = null): File {
        // Each APK keeps its own file name under halo/, so two different packages never share a
        // path.
        val fajl = File(app.filesDir, "halo/" + File(csomag).name).apply { parentFile!!.mkdirs() }
        File(csomag).copyTo(fajl, overwrite = true)
        // This is the hex SHA-256 of the copy, two lowercase digits per byte. It is used unless
        // sha overrides it with a wrong or uppercase value.
        val jo = MessageDigest.getInstance("SHA-256").digest(fajl.readBytes()).joinToString("") { "%02x".format(it) }
        Frissito.megjegyez(app, JSONObject().put("verzio", verzio).put("fajl", fajl.path).put("sha256", sha ?: jo))
        return fajl
    }

    private fun telepitGomb(a: Activity) = gomb(a, "Frissítés: ")

    private fun nyit(): Activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun engedely(van: Boolean = true) = shadowOf(app.packageManager).setCanRequestPackageInstalls(van)

    @After
    fun vege() = engedely(false)   // a Robolectric nem állítja vissza

    @Test
    fun engedelyNelkul_aBeallitasokAzIsmeretlenForrasokhozVisznek() {
        ajanl("target/frissites/halo-0.15.0.apk")
        telepitGomb(nyit()).performClick()
        // Without install permission the button shows this question. Its positive button must lead
        // to the unknown-sources settings page for this package.
        engedelyKerdes()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Runs the queued click so that the settings activity gets recorded.
        ShadowLooper.idleMainLooper()
        val beallitas = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, beallitas.action)
        assertEquals("package:hu.obtavel.halo", beallitas.data.toString())
    }

    @Test
    fun ellenorzes_serultToroltIdegenEsNemUjabbElutasitva() {
        engedely()
        val a = nyit()
        // Waits for the button to come back, clicks it, then waits for a toast newer than the
        // count taken before. The booleans from varj are ignored, so a timeout shows up as a wrong
        // toast text in the assertion.
        fun telepit(): String? {
            varj { szoveg(a, "Frissítés: ") != null }
            val eddig = ShadowToast.shownToastCount()
            telepitGomb(a).performClick()
            varj { ShadowToast.shownToastCount() > eddig }
            return ShadowToast.getTextOfLatestToast()
        }
        val serult = ajanl("target/frissites/halo-0.15.0.apk", sha = "0".repeat(64))
        assertEquals("A frissítés nem sikerült: a letöltött csomag sérült, a Háló újra letölti", telepit())
        // A package that fails the hash check is deleted, so the core has to fetch it again.
        assertFalse(serult.exists())
        ajanl("target/frissites/idegen.apk")
        assertEquals("A frissítés nem sikerült: idegen csomag: hu.obtavel.idegen", telepit())
        ajanl("target/halo-res.apk")   // ugyanaz a versionCode, mint a telepítetté
        assertEquals("A frissítés nem sikerült: a csomag nem újabb ennél", telepit())
        // None of the three rejections opened an installer session.
        assertTrue(app.packageManager.packageInstaller.mySessions.isEmpty())
    }

    @Test
    fun joCsomag_munkamenetbeKerul_azEredmenyATelepitesFigyelohozJut() {
        engedely()
        ajanl("target/frissites/halo-0.15.0.apk")
        val a = nyit()
        telepitGomb(a).performClick()
        // While it prepares, the button changes its label and is disabled; once preparation ends,
        // the original label comes back enabled.
        assertEquals("Telepítés előkészítése…", gomb(a, "Telepítés").text)
        assertFalse(gomb(a, "Telepítés").isEnabled)
        assertTrue(varj { szoveg(a, "Frissítés: ") == "Frissítés: 0.15.0 telepítése" })
        assertTrue(gomb(a, "Frissítés: ").isEnabled)
        // single() proves exactly one session was opened. The FLAG_NO_CREATE lookup below returns
        // only a PendingIntent that already exists, so it proves commit targeted TelepitesFigyelo
        // with the session id as request code.
        val munkamenet = app.packageManager.packageInstaller.mySessions.single()
        assertEquals(app.packageName, munkamenet.appPackageName)

        // a telepítő a munkamenet kimenetelét a commit-nak adott PendingIntent-tel küldi
        val cel = PendingIntent.getBroadcast(app, munkamenet.sessionId, Intent(app, TelepitesFigyelo::class.java),
            PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_NO_CREATE)!!
        val megerosites = Intent("android.content.pm.action.CONFIRM_INSTALL")
        // A pending-user-action result must make the app start the enclosed confirmation Intent.
        // NEW_TASK is needed because Android requires it when an activity is started from a
        // non-activity context.
        cel.send(app, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
            .putExtra(Intent.EXTRA_INTENT, megerosites))
        ShadowLooper.idleMainLooper()
        val nyitott = shadowOf(app).nextStartedActivity
        assertEquals(megerosites.action, nyitott.action)
        assertTrue(nyitott.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)

        // A failure status reaches the user as a toast that carries the installer's message.
        cel.send(app, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_CONFLICT)
            .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "INSTALL_FAILED_UPDATE_INCOMPATIBLE"))
        ShadowLooper.idleMainLooper()
        assertEquals("A frissítés nem sikerült: INSTALL_FAILED_UPDATE_INCOMPATIBLE", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun teven_azAjanlatMagaInditja_verzionkentEgyszer() {
        // FEATURE_LEANBACK marks a TV, where the update offer starts on its own when the screen
        // opens, without a tap.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
        ajanl("target/frissites/halo-0.15.0.apk")
        nyit()
        val d = engedelyKerdes()!!   // engedély nélkül: a kérdés
        d.dismiss()
        halad(4100)    // két lekérdezés: ugyanarra a verzióra nem indul újra
        // assertSame shows that no newer dialog was created during the wait, so the same version
        // was not offered twice.
        assertSame(d, ShadowAlertDialog.getLatestAlertDialog())
        assertFalse(d.isShowing)
    }

    @Test
    fun verzioSzabalyok() {
        assertTrue(Frissito.ujabb("0.15", "0.14.8"))
        assertTrue(Frissito.ujabb("0.14.10", "0.14.9"))     // számként, nem betűrendben
        assertFalse(Frissito.ujabb("1.0", "1"))              // a hiányzó tag 0
        assertFalse(Frissito.ujabb("0.14.8", "0.14.8"))
        assertFalse(Frissito.ujabb("0.15-beta", "0.14"))     // `a` nem szám tagja: nem újabb
        assertTrue(Frissito.ujabb("0.1", "0.x"))             // `b` nem szám tagja 0

        assertNull(Frissito.varakozo(app))
        val fajl = ajanl("target/frissites/halo-0.15.0.apk", sha = "AB".repeat(32))
        // varakozo lowercases the stored sha256 and returns it together with the version and the
        // file while every check passes.
        assertEquals(Frissito.Uj("0.15.0", fajl, "ab".repeat(32)), Frissito.varakozo(app))
        ajanl("target/frissites/halo-0.15.0.apk", verzio = "0.14.8")
        assertNull(Frissito.varakozo(app))                   // nem újabb a telepítettnél
        ajanl("target/frissites/halo-0.15.0.apk")
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = "0.15.0"
        assertNull(Frissito.varakozo(app))                   // az app már frissült rá
        fajl.delete()
        Frissito.megjegyez(app, JSONObject().put("verzio", "0.15.0").put("fajl", fajl.path).put("sha256", "ab"))
        assertNull(Frissito.varakozo(app))                   // a fájl már nincs meg
        Frissito.megjegyez(app, JSONObject().put("verzio", "0.15.0"))
        assertNull(Frissito.varakozo(app))                   // hiányos adat
    }
}

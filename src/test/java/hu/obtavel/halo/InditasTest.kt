/*
 * Checks the receiver that restarts the service on boot and after an app update. It starts
 * HaloVpnService with INDIT only when the saved "bekapcsolva" preference is true and
 * VpnService.prepare shows that consent was already given.
 */
package hu.obtavel.halo

import android.content.Context
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class InditasTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun indulas(action: String): Intent? {
        // setPackage limits the broadcast to this app's receivers, and idling the main looper
        // delivers it. Each recorded start Intent is taken off the queue, so every call sees only
        // its own.
        app.sendBroadcast(Intent(action).setPackage(app.packageName))
        ShadowLooper.idleMainLooper()
        return shadowOf(app).nextStartedService
    }

    private fun bekapcsolva(be: Boolean) =
        app.getSharedPreferences("halo", Context.MODE_PRIVATE).edit().putBoolean("bekapcsolva", be).commit()

    @Test
    fun csakBekapcsoltHaloEsMegadottEngedelyMellettIndulUjra() {
        ShadowVpnService.setPrepareResult(null)
        assertNull(indulas(Intent.ACTION_BOOT_COMPLETED))          // a felhasználó kikapcsolta

        bekapcsolva(true)
        assertEquals(HaloVpnService.INDIT, indulas(Intent.ACTION_BOOT_COMPLETED)!!.action)
        assertEquals(HaloVpnService.INDIT, indulas(Intent.ACTION_MY_PACKAGE_REPLACED)!!.action)

        ShadowVpnService.setPrepareResult(Intent())               // a VPN-engedély elveszett
        assertNull(indulas(Intent.ACTION_BOOT_COMPLETED))
    }
}

/*
 * On boot or after an app update, restarts the VPN service only if the user's stored choice is on
 * and VPN consent already exists; otherwise it logs why it did nothing.
 */
package hu.obtavel.halo

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.util.Log

/** A telefon bekapcsolásakor/frissítés után visszakapcsolja a hálót. */
class Inditas : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED -> {
                if (!HaloVpnService.bekapcsolva(context)) return   // a felhasználóé a választás
                // VPN-engedély nélkül nem indítjuk:
                if (VpnService.prepare(context) != null) {
                    Log.i("Halo", "${intent.action}: a VPN-engedély hiányzik, nem indítom")
                    return
                }
                Log.i("Halo", "${intent.action}: a Háló újraindul")
                HaloVpnService.indit(context)
            }
        }
    }
}

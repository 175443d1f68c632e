/*
 * Unpacks the installer's result broadcast into three values for Frissito.visszajelzes. A
 * PENDING_USER_ACTION result carries the system's confirmation Intent in EXTRA_INTENT.
 */
package hu.obtavel.halo

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller

/** A PackageInstaller-munkamenet eredménye: továbbadja a `Frissito.visszajelzes`-nek. */
class TelepitesFigyelo : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // This covers the untyped getParcelableExtra overload, which is deprecated since API 33.
        // An absent status counts as STATUS_FAILURE.
        @Suppress("DEPRECATION")
        Frissito.visszajelzes(
            context,
            intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE),
            intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE),
            intent.getParcelableExtra(Intent.EXTRA_INTENT)
        )
    }
}

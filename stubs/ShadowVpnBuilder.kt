/*
 * establish() hands out a descriptor on a temporary file, not a tunnel device. Android's Builder
 * throws IllegalArgumentException on an invalid address, prefix length or MTU, but these setters
 * accept any value without checking.
 */
package hu.obtavel.halo.stubs

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

/**
 * Stand-in for the device's VPN interface, a host part that Robolectric lacks (its Builder throws
 * NoSuchMethodError on addresses and routes). Loaded for every Robolectric run by
 * robolectric.properties. It records what the app sets, and establish() gives a descriptor of its
 * own, or null while VPN consent is missing, as the system does.
 */
@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    /** Egy létrehozott csatoló: amit az alkalmazás beállított, és a kapott leíró. */
    class Csatolo(val cimek: List<String>, val utvonalak: List<String>, val dns: List<String>,
                  val kihagyott: List<String>, val mtu: Int, val fd: ParcelFileDescriptor)

    @RealObject private lateinit var valodi: VpnService.Builder
    private val cimek = mutableListOf<String>()
    private val utvonalak = mutableListOf<String>()
    private val dns = mutableListOf<String>()
    private val kihagyott = mutableListOf<String>()
    private var mtu = 0

    @Implementation fun setMtu(m: Int): VpnService.Builder { mtu = m; return valodi }
    @Implementation fun addAddress(cim: String, hossz: Int): VpnService.Builder { cimek += "$cim/$hossz"; return valodi }
    @Implementation fun addRoute(cim: String, hossz: Int): VpnService.Builder { utvonalak += "$cim/$hossz"; return valodi }
    @Implementation fun addDnsServer(cim: String): VpnService.Builder { dns += cim; return valodi }
    @Implementation fun addDisallowedApplication(csomag: String): VpnService.Builder { kihagyott += csomag; return valodi }

    @Implementation
    fun establish(): ParcelFileDescriptor? {
        if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null) return null
        val tun = File.createTempFile("halo-tun", null).apply { deleteOnExit() }
        val fd = ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE)
        letrehozott += Csatolo(cimek.toList(), utvonalak.toList(), dns.toList(), kihagyott.toList(), mtu, fd)
        return fd
    }

    companion object {
        /** A futás alatt létrehozott csatolók, sorrendben. */
        @JvmField val letrehozott: MutableList<Csatolo> = java.util.Collections.synchronizedList(mutableListOf())
    }
}

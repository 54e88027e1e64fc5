/*
 * A plain stand-in for the TUN device, which no machine here has: a Robolectric shadow of
 * VpnService.Builder, registered in robolectric.properties and compiled with the tests only. It
 * parses String addresses with java.net.InetAddress for the Builder's own InetAddress overloads,
 * checks apps against the app's PackageManager, and establishes a temporary file as the TUN,
 * keeping the Builder so that a test can read what it was given.
 */
package com.melvazo.tun

import android.net.LinkAddress
import android.net.VpnService
import android.os.ParcelFileDescriptor
import com.android.internal.net.VpnConfig
import java.io.File
import java.net.InetAddress
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers

@Implements(VpnService.Builder::class)
class ShadowVpnServiceBuilder {
    companion object {
        /** The last Builder that established a TUN, with that TUN. */
        @Volatile var last: ShadowVpnServiceBuilder? = null
    }

    @RealObject lateinit var builder: VpnService.Builder
    lateinit var tun: ParcelFileDescriptor

    val config: VpnConfig get() = ReflectionHelpers.getField(builder, "mConfig")
    val addresses: List<LinkAddress> get() = ReflectionHelpers.getField(builder, "mAddresses")

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder =
        builder.addAddress(InetAddress.getByName(address), prefixLength)

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder =
        builder.addRoute(InetAddress.getByName(address), prefixLength)

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder =
        builder.addDnsServer(InetAddress.getByName(address))

    /** Throws NameNotFoundException for a package that isn't installed. */
    @Implementation
    fun verifyApp(packageName: String) {
        RuntimeEnvironment.getApplication().packageManager.getApplicationInfo(packageName, 0)
    }

    @Implementation
    fun establish(): ParcelFileDescriptor {
        val file = File.createTempFile("tun", null).apply { deleteOnExit() }
        tun = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE)
        last = this
        return tun
    }
}

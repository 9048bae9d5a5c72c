/*
 * Makes this BouncyCastle provider the JVM's top-priority security provider once per process and
 * points sshj at it.
 */
package dev.keel.core

import java.security.Security
import net.schmizz.sshj.common.SecurityUtils
import org.bouncycastle.jce.provider.BouncyCastleProvider

object KeelCore {
    @Volatile
    private var installed = false

    @JvmStatic
    @Synchronized
    fun installSecurityProvider() {
        if (installed) return
        val bc = Security.getProvider("BC")
        // A BC provider of another class, or none at all, is replaced at position 1; an existing
        // instance of this class stays where it is.
        if (bc?.javaClass != BouncyCastleProvider::class.java) {
            Security.removeProvider("BC")
            Security.insertProviderAt(BouncyCastleProvider(), 1)
        }
        // sshj is told to skip its own registration and use the BC provider set above.
        SecurityUtils.setRegisterBouncyCastle(false)
        SecurityUtils.setSecurityProvider("BC")
        installed = true
    }
}

/*
 * Robolectric's runner for the app's tests. Apache MINA SSHD (the test servers) stays outside the
 * sandbox: its SFTP file-system provider is found by the JDK's own loader, and a second copy inside
 * the sandbox fails its casts. The app's crash handler (installed JVM-wide by each KeelApp) is
 * dropped after every test, so a stray thread's failure in a later test doesn't end the test JVM.
 */
package dev.keel.android

import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.bytecode.InstrumentationConfiguration

class KeelTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun createClassLoaderConfig(method: FrameworkMethod): InstrumentationConfiguration =
        InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
            .doNotAcquirePackage("org.apache.sshd")
            .build()

    override fun finallyAfterTest(method: FrameworkMethod) {
        super.finallyAfterTest(method)
        Thread.setDefaultUncaughtExceptionHandler(null)
    }
}

/*
 * Robolectric's runner for the app's tests. Apache MINA SSHD (the test servers) stays outside the
 * sandbox: its SFTP file-system provider is found by the JDK's own loader, and a second copy inside
 * the sandbox fails its casts. The JVM's default uncaught-exception handler is put back after each
 * test: KeelApp's crash capture installs one that ends the process, as it should on a device.
 */
package dev.keel.android

import org.junit.runner.notification.RunNotifier
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.bytecode.InstrumentationConfiguration

class KeelTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun createClassLoaderConfig(method: FrameworkMethod): InstrumentationConfiguration =
        InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
            .doNotAcquirePackage("org.apache.sshd")
            .build()

    override fun runChild(method: FrameworkMethod, notifier: RunNotifier) {
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        try {
            super.runChild(method, notifier)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
    }
}

/*
 * A real WebDAV server for the sync tests: Debian's apache2 with mod_dav/mod_dav_fs, started on
 * 127.0.0.1 in a temporary folder and stopped by close().
 */
package dev.keel.core.sync

import java.io.File
import java.net.ServerSocket
import java.net.Socket

/** apache2 serving [root] over WebDAV at [url] (no sign-in). */
class ApacheDav(base: File) : AutoCloseable {
    /**
     * The served folder is made writable by everyone, so the apache2 user can write into it
     * whether or not it has dropped to www-data.
     */
    private val root = File(base, "dav").apply { mkdirs() }
    /**
     * Binding port 0 on loopback makes the OS choose a free port; the socket closes right away,
     * and the port number is written into the config below.
     */
    val port: Int = ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1")).use { it.localPort }
    val url = "http://127.0.0.1:$port/"
    private val process: Process

    init {
        // apache2 drops root to User/Group, so the served folders must be writable by it.
        root.setWritable(true, false)
        base.setWritable(true, false)
        // Walks from base up through its parents and stops before /tmp or the top folder, making
        // each one world-executable so the server user can reach base.
        generateSequence(base) { it.parentFile }.takeWhile { it.path != "/tmp" && it.parent != null }
            .forEach { it.setExecutable(true, false) }
        val mods = "/usr/lib/apache2/modules"
        // Only when the tests run as root does the config carry User and Group lines; otherwise
        // that template line is left empty.
        val asRoot = System.getProperty("user.name") == "root"
        val conf = File(base, "httpd.conf")
        conf.writeText(
            """
            ServerName 127.0.0.1
            Listen 127.0.0.1:$port
            PidFile ${base.path}/httpd.pid
            ErrorLog ${base.path}/error.log
            LoadModule mpm_event_module $mods/mod_mpm_event.so
            LoadModule authz_core_module $mods/mod_authz_core.so
            LoadModule dav_module $mods/mod_dav.so
            LoadModule dav_fs_module $mods/mod_dav_fs.so
            ${if (asRoot) "User www-data\nGroup www-data" else ""}
            DAVLockDB ${base.path}/DavLock
            DocumentRoot ${root.path}
            <Directory ${root.path}>
              Dav On
              Require all granted
            </Directory>
            """.trimIndent(),
        )
        // With -DFOREGROUND, apache2 stays in this process, so close() can stop it with destroy();
        // stdout and stderr both go to apache.out.
        process = ProcessBuilder("apache2", "-f", conf.path, "-DFOREGROUND")
            .redirectErrorStream(true).redirectOutput(File(base, "apache.out")).start()
        val deadline = System.currentTimeMillis() + 10_000
        // Tries a TCP connect every 50 ms until one succeeds. If apache2 exits or 10 s pass first,
        // the check throws with apache.out and any error.log text.
        while (runCatching { Socket("127.0.0.1", port).close() }.isFailure) {
            check(process.isAlive && System.currentTimeMillis() < deadline) {
                "apache2 did not start: " + File(base, "apache.out").readText() +
                    File(base, "error.log").takeIf { it.exists() }?.readText().orEmpty()
            }
            Thread.sleep(50)
        }
    }

    override fun close() {
        process.destroy()
        // Blocks until apache2 has exited, so the port is free once close() returns.
        process.waitFor()
    }
}

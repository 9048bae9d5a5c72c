/*
 * FolderServer over a temp folder on 127.0.0.1: the escaped listing, a file with its content type,
 * the folder redirect, and the refusals (foreign Host, a way out of the folder, dotfiles, writes).
 */
package dev.keel.core.serve

import dev.keel.core.sftp.LocalFiles
import java.io.File
import java.net.Socket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class FolderServerTest {
    @get:Rule val tmp = TemporaryFolder()
    private var server: FolderServer? = null

    @After fun stop() { server?.stop() }

    /** One raw HTTP exchange: the status line and the body. */
    private fun ask(port: Int, path: String, host: String = "127.0.0.1:$port", method: String = "GET"): Pair<String, String> =
        Socket("127.0.0.1", port).use { s ->
            s.getOutputStream().write("$method $path HTTP/1.1\r\nHost: $host\r\n\r\n".toByteArray())
            val all = s.getInputStream().readBytes().toString(Charsets.UTF_8)
            all.substringBefore("\r\n") to all.substringAfter("\r\n\r\n")
        }

    @Test
    fun servesListingAndFilesAndRefusesTheRest() {
        val root = tmp.newFolder("site")
        File(root, "a<b>&c.txt").writeText("x")
        File(root, "app.js").writeText("let a = 1")
        File(root, "sub").mkdir()
        File(root, "sub/page.txt").writeText("inner")
        File(root, ".env").writeText("SECRET")
        val s = FolderServer(LocalFiles(root), root.path).start().also { server = it }
        val port = s.port

        val (status, page) = ask(port, "/")
        assertEquals("HTTP/1.1 200 OK", status)
        assertTrue(page, page.contains("<h1>Index of /</h1><ul>"))
        assertTrue(page, page.contains("<li><a href=\"sub/\">sub/</a></li>"))
        assertTrue(page, page.contains(">a&lt;b&gt;&amp;c.txt</a>"))
        assertTrue(!page.contains(".env"))
        assertTrue(ask(port, "/sub/").second.contains("<li><a href=\"../\">../</a></li>"))

        assertEquals("HTTP/1.1 200 OK" to "inner", ask(port, "/sub/page.txt", host = "localhost:$port"))
        val js = Socket("127.0.0.1", port).use { sock ->
            sock.getOutputStream().write("HEAD /app.js HTTP/1.1\r\nHost: 127.0.0.1:$port\r\n\r\n".toByteArray())
            sock.getInputStream().readBytes().toString(Charsets.UTF_8)
        }
        assertTrue(js, js.contains("Content-Type: text/javascript; charset=utf-8"))
        assertTrue(ask(port, "/sub").first.startsWith("HTTP/1.1 301"))

        assertTrue(ask(port, "/", host = "evil.example:$port").first.startsWith("HTTP/1.1 403"))
        assertTrue(ask(port, "/%2e%2e/").first.startsWith("HTTP/1.1 403"))
        assertTrue(ask(port, "/.env").first.startsWith("HTTP/1.1 404"))
        assertTrue(ask(port, "/x", method = "PUT").first.startsWith("HTTP/1.1 405"))
    }
}

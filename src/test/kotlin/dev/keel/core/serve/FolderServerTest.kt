/*
 * FolderServer over a temp folder on 127.0.0.1: the escaped listing, a file with its content type,
 * the folder redirect, and the refusals (foreign Host, a way out of the folder, dotfiles, writes,
 * links on the way down or as the index), and a dropped client that leaves the server serving.
 */
package dev.keel.core.serve

import dev.keel.core.sftp.LocalFiles
import java.io.File
import java.net.Socket
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class FolderServerTest {
    @get:Rule val tmp = TemporaryFolder()
    /**
     * Kept in a field so stop() can close it after each test, even one whose assertions fail.
     */
    private var server: FolderServer? = null

    @After fun stop() { server?.stop() }

    /** One raw HTTP exchange: the status line and the body. */
    private fun ask(port: Int, path: String, host: String = "127.0.0.1:$port", method: String = "GET"): Pair<String, String> =
        Socket("127.0.0.1", port).use { s ->
            s.getOutputStream().write("$method $path HTTP/1.1\r\nHost: $host\r\n\r\n".toByteArray())
            // readBytes reads until the server closes the socket, so each exchange depends on the
            // server ending the connection after one response.
            val all = s.getInputStream().readBytes().toString(Charsets.UTF_8)
            // The status is the text before the first CRLF, and the body is everything after the
            // blank line that ends the headers.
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
        // start() binds a free port and returns the running server, whose port every request here
        // uses.
        val s = FolderServer(LocalFiles(root), root.path).start().also { server = it }
        val port = s.port

        val (status, page) = ask(port, "/")
        assertEquals("HTTP/1.1 200 OK", status)
        assertTrue(page, page.contains("<h1>Index of /</h1><ul>"))
        assertTrue(page, page.contains("<li><a href=\"sub/\">sub/</a></li>"))
        // Each of <, > and & in the file name must reach the page as an entity.
        assertTrue(page, page.contains(">a&lt;b&gt;&amp;c.txt</a>"))
        // Dotfiles are left out of the listing as well as refused by path.
        assertTrue(!page.contains(".env"))
        assertTrue(ask(port, "/sub/").second.contains("<li><a href=\"../\">../</a></li>"))

        // A localhost Host header is accepted as well as the numeric loopback one.
        assertEquals("HTTP/1.1 200 OK" to "inner", ask(port, "/sub/page.txt", host = "localhost:$port"))
        // The request is written by hand because ask returns only the status and the body, and the
        // Content-Type check needs the headers.
        val js = Socket("127.0.0.1", port).use { sock ->
            sock.getOutputStream().write("HEAD /app.js HTTP/1.1\r\nHost: 127.0.0.1:$port\r\n\r\n".toByteArray())
            sock.getInputStream().readBytes().toString(Charsets.UTF_8)
        }
        assertTrue(js, js.contains("Content-Type: text/javascript; charset=utf-8"))
        // A folder asked for without its trailing slash answers with a redirect, not the listing.
        assertTrue(ask(port, "/sub").first.startsWith("HTTP/1.1 301"))

        // Only a loopback Host is served; any other name gets 403, even on the right port.
        assertTrue(ask(port, "/", host = "evil.example:$port").first.startsWith("HTTP/1.1 403"))
        // %2e%2e is a percent-encoded "..", which must not lead out of the served root.
        assertTrue(ask(port, "/%2e%2e/").first.startsWith("HTTP/1.1 403"))
        // A dotfile answers 404, as if it were not there, unlike the 403 for paths outside the
        // root.
        assertTrue(ask(port, "/.env").first.startsWith("HTTP/1.1 404"))
        // Only GET and HEAD are handled; a write method gets 405.
        assertTrue(ask(port, "/x", method = "PUT").first.startsWith("HTTP/1.1 405"))
    }

    @Test
    fun refusesAFileBeneathALinkedFolder() {
        val root = tmp.newFolder("site")
        val outside = tmp.newFolder("outside")
        File(outside, "notes.txt").writeText("private")
        // "out" lies inside the root but points to a folder outside it.
        Files.createSymbolicLink(File(root, "out").toPath(), outside.toPath())
        val s = FolderServer(LocalFiles(root), root.path).start().also { server = it }

        val (status, body) = ask(s.port, "/out/notes.txt")
        assertTrue(status, status.startsWith("HTTP/1.1 403"))
        assertFalse(body.contains("private"))
    }

    @Test
    fun doesNotServeALinkedIndex() {
        val root = tmp.newFolder("site")
        val outside = tmp.newFolder("outside")
        File(outside, "page.html").writeText("private")
        File(root, "docs").mkdir()
        // The index file is a link to a page outside the root, so the folder must fall back to its
        // generated listing.
        Files.createSymbolicLink(File(root, "docs/index.html").toPath(), File(outside, "page.html").toPath())
        val s = FolderServer(LocalFiles(root), root.path).start().also { server = it }

        val (status, page) = ask(s.port, "/docs/")
        assertEquals("HTTP/1.1 200 OK", status)
        assertTrue(page, page.contains("<h1>Index of /docs/</h1>"))
        assertFalse(page.contains("private"))
    }

    /**
     * The timeout ends the test if the server stops answering instead of letting it hang.
     */
    @Test(timeout = 20_000)
    fun keepsServingAfterAClientDropsMidRequest() {
        val root = tmp.newFolder("site")
        File(root, "a.txt").writeText("still here")
        val s = FolderServer(LocalFiles(root), root.path).start().also { server = it }

        // A client that sends half a request and then resets the connection.
        Socket("127.0.0.1", s.port).use { sock ->
            sock.getOutputStream().write("GET /a.txt HTTP/1.1\r\n".toByteArray())
            // SO_LINGER on with a zero timeout makes close() reset the connection instead of
            // ending it cleanly.
            sock.setSoLinger(true, 0)
        }
        // Gives the server time to hit the reset before the next request.
        Thread.sleep(500)
        assertEquals("HTTP/1.1 200 OK" to "still here", ask(s.port, "/a.txt"))
    }
}

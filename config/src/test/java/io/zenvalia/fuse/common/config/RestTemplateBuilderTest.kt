/*
 * Checks the RestTemplate that the `build` extension makes from a RestTemplateBuilder, an SSL
 * bundle registry and HttpClientProperties, against HTTP and HTTPS servers on loopback. Each test
 * starts a server through serve, which echoes the raw request path and records the server so
 * stopServers shuts it down after the test. The tests cover three cases. Template variables must
 * reach the server unchanged. A readTimeout must surface as a SocketTimeoutException. The ssl
 * bundle name and trustSelfSigned flag decide whether a self-signed server is accepted, rejected
 * or never reached.
 */
package io.zenvalia.fuse.common.config

import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import java.nio.file.Path
import java.security.KeyStore
import java.time.Duration
import javax.net.ssl.SSLHandshakeException
import kotlin.io.path.inputStream

import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.springframework.boot.ssl.DefaultSslBundleRegistry
import org.springframework.boot.ssl.NoSuchSslBundleException
import org.springframework.boot.ssl.SslBundle
import org.springframework.boot.ssl.SslStoreBundle
import org.springframework.boot.web.client.RestTemplateBuilder
import org.springframework.web.client.ResourceAccessException

class RestTemplateBuilderTest {
    @TempDir
    lateinit var dir: Path

    /**
     * Every server that serve starts is kept here, so stopServers can stop each one, with no grace
     * delay, after every test.
     */
    private val servers = mutableListOf<HttpServer>()

    @AfterEach
    fun stopServers() = servers.forEach { it.stop(0) }

    /** Answers each request with its raw path, after a pause for paths under /slow. */
    private fun serve(server: HttpServer): String {
        // The "/" context matches every path. The one-second pause for /slow is well past the 100
        // ms readTimeout used below.
        server.createContext("/") { exchange ->
            if (exchange.requestURI.rawPath.startsWith("/slow")) Thread.sleep(1000)
            // The raw path keeps percent-escapes as they arrived, so the assertions can see
            // exactly how the client encoded the URL.
            val body = exchange.requestURI.rawPath.toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        servers += server
        // address() binds port 0, so the OS picks a free port, and server.address reports the one
        // actually bound.
        return "127.0.0.1:${server.address.port}"
    }

    private fun address() = InetSocketAddress("127.0.0.1", 0)

    @Test
    fun `a plain GET answers and passes template variables as given`() {
        val url = "http://${serve(HttpServer.create(address(), 0))}"
        val restTemplate = RestTemplateBuilder().build(DefaultSslBundleRegistry(), HttpClientProperties())

        // The variable "a%2Fb" must arrive as sent. Its % is not re-encoded to %25, and %2F is not
        // turned into a slash.
        assertEquals("/echo/a%2Fb", restTemplate.getForObject("$url/echo/{value}", String::class.java, "a%2Fb"))
    }

    @Test
    fun `a read slower than readTimeout fails`() {
        val url = "http://${serve(HttpServer.create(address(), 0))}"
        // A 100 ms read timeout against the handler's 1000 ms sleep guarantees the read expires
        // first.
        val properties = HttpClientProperties(request = HttpClientProperties.Request(readTimeout = Duration.ofMillis(100)))
        val restTemplate = RestTemplateBuilder().build(DefaultSslBundleRegistry(), properties)

        val failure = assertThrows(ResourceAccessException::class.java) {
            restTemplate.getForObject("$url/slow", String::class.java)
        }
        // The timeout reaches the caller wrapped: a ResourceAccessException whose cause is the
        // SocketTimeoutException.
        assertInstanceOf(SocketTimeoutException::class.java, failure.cause)
    }

    @Test
    fun `a self-signed server is trusted only with trustSelfSigned, and an unregistered bundle fails`() {
        val keyStorePath = dir.resolve("server.p12")
        val keytool = ProcessBuilder(
            Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
            "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-dname", "CN=localhost",
            "-ext", "SAN=ip:127.0.0.1", "-validity", "1", "-storetype", "PKCS12",
            "-keystore", keyStorePath.toString(), "-storepass", "secret",
        ).inheritIO().start()
        // Exit code 0 means the store was written. inheritIO sends keytool's output to the test
        // log.
        assertEquals(0, keytool.waitFor())
        val keyStore = KeyStore.getInstance("PKCS12").apply {
            keyStorePath.inputStream().use { load(it, "secret".toCharArray()) }
        }
        val server = HttpsServer.create(address(), 0).apply {
            httpsConfigurator = HttpsConfigurator(SslBundle.of(SslStoreBundle.of(keyStore, "secret", null)).createSslContext())
        }
        val url = "https://${serve(server)}/secure"
        // The client bundle trusts the JDK's default authorities, which do not hold the server's certificate.
        val bundles = DefaultSslBundleRegistry("client", SslBundle.of(SslStoreBundle.NONE))
        fun get(bundle: String, trustSelfSigned: Boolean) = RestTemplateBuilder()
            .build(bundles, HttpClientProperties(ssl = HttpClientProperties.Ssl(bundle, trustSelfSigned)))
            .getForObject(url, String::class.java)

        // With trustSelfSigned the unknown chain is accepted and the path comes back.
        assertEquals("/secure", get("client", true))
        val failure = assertThrows(ResourceAccessException::class.java) { get("client", false) }
        // Without it the same bundle rejects the chain during the handshake.
        assertInstanceOf(SSLHandshakeException::class.java, failure.cause)
        // An unregistered bundle name fails even with trustSelfSigned true.
        assertThrows(NoSuchSslBundleException::class.java) { get("unregistered", true) }
    }
}

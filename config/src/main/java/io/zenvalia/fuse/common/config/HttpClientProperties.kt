/*
 * Builds a RestTemplate backed by a pooled Apache HttpClient 5 client, configured from nested
 * property holders. The build extension sets the request factory, connect timeout and URI handling
 * on a RestTemplateBuilder. The request factory calls createHttpClient, which adds a socket read
 * timeout, a connection time-to-live, optional SSL from a named Spring SSL bundle, and pool
 * limits. A null duration leaves the library default in place.
 */
package io.zenvalia.fuse.common.config

import java.time.Duration
import javax.net.ssl.SSLContext
import javax.net.ssl.X509TrustManager

import org.apache.hc.client5.http.config.ConnectionConfig
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManagerBuilder
import org.apache.hc.client5.http.ssl.DefaultHostnameVerifier
import org.apache.hc.client5.http.ssl.SSLConnectionSocketFactory
import org.apache.hc.client5.http.ssl.TrustSelfSignedStrategy
import org.apache.hc.core5.http.io.SocketConfig
import org.apache.hc.core5.util.Timeout
import org.springframework.boot.ssl.SslBundle
import org.springframework.boot.ssl.SslBundles
import org.springframework.boot.web.client.RestTemplateBuilder
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory
import org.springframework.web.client.RestTemplate
import org.springframework.web.util.DefaultUriBuilderFactory

data class HttpClientProperties(
    val pool: Pool = Pool(),
    val request: Request = Request(),
    val ssl: Ssl = Ssl(),
) {
    data class Request(
        var connectionRequestTimeout: Duration? = null,
        var connectTimeout: Duration? = null,
        var readTimeout: Duration? = null,
    )

    /**
     * With the defaults, at most 20 connections are open in total and 2 per route, so a third
     * concurrent request to the same route waits for a free connection.
     */
    data class Pool(
        var maxSize: Int = 20,
        var maxPerRoute: Int = 2,
        var timeToLive: Duration? = null,
    )

    /**
     * trustSelfSigned only takes effect when a bundle is also named, because the SSL block below
     * runs only for a resolved bundle.
     */
    data class Ssl(
        var bundle: String? = null,
        var trustSelfSigned: Boolean = false,
    )
}

fun RestTemplateBuilder.build(bundles: SslBundles, properties: HttpClientProperties): RestTemplate {
    val builder = this
        .requestFactory { ->
            HttpComponentsClientHttpRequestFactory(createHttpClient(bundles, properties)).apply {
                properties.request.connectionRequestTimeout?.let { setConnectionRequestTimeout(it) }
            }
        }
        .setConnectTimeout(properties.request.connectTimeout)

    return builder.uriTemplateHandler(
            DefaultUriBuilderFactory().apply {
                // With NONE, template variables are expanded without encoding, so callers must
                // pass values that are already encoded.
                encodingMode = DefaultUriBuilderFactory.EncodingMode.NONE
            },
        )
        .build()
}

private fun createHttpClient(
    sslBundles: SslBundles,
    properties: HttpClientProperties,
): CloseableHttpClient {
    val connectionManagerBuilder = PoolingHttpClientConnectionManagerBuilder.create()

    // The read timeout is applied as the socket timeout on pooled connections, not on the request
    // factory.
    properties.request.readTimeout?.let {
        connectionManagerBuilder.setDefaultSocketConfig(
            SocketConfig.custom()
                .setSoTimeout(Timeout.of(it))
                .build(),
        )
    }

    properties.pool.timeToLive?.let {
        connectionManagerBuilder.setDefaultConnectionConfig(
            ConnectionConfig.custom()
                .setTimeToLive(Timeout.of(it))
                .build(),
        )
    }

    // This stays null when no bundle is named, and the pool keeps its default SSL setup. A named
    // bundle that cannot be resolved fails the build.
    val sslBundle: SslBundle? = properties.ssl.bundle?.let {
        sslBundles.getBundle(it)
    }

    sslBundle?.let { bundle ->
        val sslContext: SSLContext = if (properties.ssl.trustSelfSigned) {
            // A fresh context is built from the bundle's protocol and key managers. Each X509
            // trust manager is paired with a TrustSelfSignedStrategy in TrustManagerDelegate, and
            // other trust managers pass through unchanged.
            SSLContext.getInstance(bundle.protocol).also {
                val trustStrategy = TrustSelfSignedStrategy()
                val trustManagers = bundle.managers.trustManagers.map { trustManager ->
                    if (trustManager is X509TrustManager) {
                        TrustManagerDelegate(trustManager, trustStrategy)
                    } else {
                        trustManager
                    }
                }.toTypedArray()

                // A null SecureRandom lets the JSSE provider pick its default source.
                it.init(bundle.managers.keyManagers, trustManagers, null)
            }
        } else {
            bundle.createSslContext()
        }

        // Hostnames are still checked by DefaultHostnameVerifier, even when self-signed trust is
        // enabled.
        connectionManagerBuilder.setSSLSocketFactory(
            SSLConnectionSocketFactory(
                sslContext,
                bundle.options.enabledProtocols,
                bundle.options.ciphers,
                DefaultHostnameVerifier(),
            ),
        )
    }

    val connectionManager = connectionManagerBuilder
        .setMaxConnTotal(properties.pool.maxSize)
        .setMaxConnPerRoute(properties.pool.maxPerRoute)
        .useSystemProperties()
        .build()

    return HttpClientBuilder.create()
        .useSystemProperties()
        .setConnectionManager(connectionManager)
        .build()
}

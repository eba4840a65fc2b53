package io.zenvalia.fuse.common.config

import java.time.Duration

data class HttpClientProperties(
    val pool: Pool = Pool(),
    val request: Request = Request(),
    val ssl: Ssl = Ssl(),
) {
    /**
     * A null timeout leaves the client's own default in place.
     */
    data class Request(
        var connectionRequestTimeout: Duration? = null,
        var connectTimeout: Duration? = null,
        var readTimeout: Duration? = null,
    )

    /**
     * The pool caps all connections at maxSize and each route at maxPerRoute, so defaults allow
     * two per host.
     */
    data class Pool(
        var maxSize: Int = 20,
        var maxPerRoute: Int = 2,
        var timeToLive: Duration? = null,
    )

    data class Ssl(
        var bundle: String? = null,
        var trustSelfSigned: Boolean = false,
    )
}

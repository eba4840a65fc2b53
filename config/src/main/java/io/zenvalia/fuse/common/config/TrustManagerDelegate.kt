package io.zenvalia.fuse.common.config

import java.security.cert.X509Certificate
import javax.net.ssl.X509TrustManager

import org.apache.hc.core5.ssl.TrustStrategy

/**
 * Accepts a server chain that the strategy trusts, and leaves every other check to the wrapped
 * trust manager.
 */
class TrustManagerDelegate(
    private val trustManager: X509TrustManager,
    private val trustStrategy: TrustStrategy,
) : X509TrustManager {
    override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) =
        trustManager.checkClientTrusted(chain, authType)

    override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
        if (!trustStrategy.isTrusted(chain, authType)) {
            trustManager.checkServerTrusted(chain, authType)
        }
    }

    override fun getAcceptedIssuers(): Array<X509Certificate> = trustManager.acceptedIssuers
}

package app.json.holder

import app.http.client.ResponseCode
import app.json.schema.ConfigReader

/**
 * Holds the shared JSON reader/writer and the server environment the API key selects
 * (0 = alfa, 1 = beta, anything else = production).
 */
object JsonSerializerHolder {

    /** Environment code of production: neither alfa (0) nor beta (1). */
    private const val PRODUCTION = 2

    /**
     * Built on first use, then shared.
     */
    private val readerLazy = lazy { ConfigReader() }

    /**
     * Starts as production until something sets another value. Java sees static getEnvironment()
     * and setEnvironment().
     */
    @JvmStatic
    var environment: ResponseCode = ResponseCode(PRODUCTION)

    @JvmStatic
    fun getConfigReader(): ConfigReader = readerLazy.value
}

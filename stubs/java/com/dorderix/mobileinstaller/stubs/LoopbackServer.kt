package com.dorderix.mobileinstaller.stubs

import java.io.Closeable
import java.net.InetAddress
import java.util.logging.Level
import java.util.logging.Logger
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

/**
 * What the stand-ins share: an HTTP server on 127.0.0.1 (OkHttp's MockWebServer) that hands each
 * request to the stand-in's answer.
 */
abstract class LoopbackServer : Closeable {
    private val server = MockWebServer()

    /** How many requests it has answered. */
    val requestCount: Int get() = server.requestCount

    init {
        Logger.getLogger(MockWebServer::class.java.name).level = Level.WARNING
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = answer(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
    }

    protected abstract fun answer(request: RecordedRequest): MockResponse

    /** This server's address of the path. */
    protected fun url(path: String): String = server.url(path).toString()

    override fun close() = server.shutdown()
}

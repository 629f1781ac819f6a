// Stand-in for the app's data server: the JDK's built-in HTTP server serves links.json,
// stations.json and tips.json from this folder on 127.0.0.1. The start and the tests point the
// "LINKS" setting at it.
package com.misavia.metroalarm

import com.sun.net.httpserver.HttpServer

import java.io.File
import java.net.InetSocketAddress

object DataServer {
    const val LINKS = "http://127.0.0.1:18357/links.json"

    /** Starts serving, once per JVM, whichever Robolectric sandbox loads this; [folder] holds the JSON files. */
    fun start(folder: File = File("../stubs/server")) {
        if (System.getProperty("metroalarm.dataServer") != null) return
        HttpServer.create(InetSocketAddress("127.0.0.1", 18357), 0).apply {
            createContext("/") { exchange ->
                val file = File(folder, exchange.requestURI.path.substringAfterLast('/'))
                val body = if (file.isFile && file.name.endsWith(".json")) file.readBytes() else null
                exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
                exchange.responseBody.use { if (body != null) it.write(body) }
            }
            start()
        }
        System.setProperty("metroalarm.dataServer", LINKS)
    }
}

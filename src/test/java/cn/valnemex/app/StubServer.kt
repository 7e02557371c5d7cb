package cn.valnemex.app

import java.io.File
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL

/** Starts stubs/server/server.js once per test JVM on a free port and points `api.base` at it. */
object StubServer {
    val base: String by lazy {
        val port = ServerSocket(0).use { it.localPort }
        val proc = ProcessBuilder("node", File("stubs/server/server.js").absolutePath, port.toString())
            .redirectErrorStream(true).start()
        Runtime.getRuntime().addShutdownHook(Thread { proc.destroy() })
        val first = proc.inputStream.bufferedReader().readLine()
        check(first?.startsWith("listening") == true) { "stub server did not start: $first" }
        Thread { proc.inputStream.copyTo(System.out) }.apply { isDaemon = true }.start()
        "http://127.0.0.1:$port"
    }

    /** A fresh seeded store, with `api.base` pointing at it. */
    fun reset() {
        System.setProperty("api.base", base)
        post("/stub/reset", "{}")
    }

    /** Queues the transcript that the next speech recognition call answers. */
    fun queueTranscript(text: String) = post("/stub/asr", org.json.JSONObject().put("text", text).toString())

    fun post(path: String, json: String): String {
        val c = URL(base + path).openConnection() as HttpURLConnection
        c.requestMethod = "POST"; c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        c.outputStream.use { it.write(json.toByteArray()) }
        return c.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
    }
}

/*
 * Stand-in for an OpenAI-compatible model server, on 127.0.0.1 and a port chosen when it starts
 * (the JDK's own HTTP server). POST /v1/chat/completions streams the user's words back as
 * text/event-stream chunks, then "data: [DONE]"; a wrong Bearer key gets 401 with an error body.
 * POST /v1/audio/transcriptions reads the multipart body and answers the length of the WAV it got,
 * since no model is here.
 */
package stubs

import com.garritec.kit.Json
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

object ModelServer {
    const val key = "stand-in-key"
    private var server: HttpServer? = null

    /** The chat address's base, "http://127.0.0.1:port"; empty until started. */
    var url = ""; private set

    fun start() {
        if (server != null) return
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        s.createContext("/v1/chat/completions") { x -> if (keyOk(x)) chat(x) }
        s.createContext("/v1/audio/transcriptions") { x -> if (keyOk(x)) hear(x) }
        s.start()
        server = s
        url = "http://127.0.0.1:${s.address.port}"
    }

    private fun keyOk(x: HttpExchange): Boolean {
        if (x.requestHeaders.getFirst("Authorization") == "Bearer $key") return true
        reply(x, 401, "application/json", Json.write(mapOf("error" to mapOf("message" to "열쇠가 틀렸습니다"))))
        return false
    }

    private fun reply(x: HttpExchange, code: Int, type: String, body: String) {
        val b = body.toByteArray(Charsets.UTF_8)
        x.responseHeaders.add("Content-Type", type)
        x.sendResponseHeaders(code, b.size.toLong())
        x.responseBody.use { it.write(b) }
    }

    private fun chat(x: HttpExchange) {
        val req = Json.obj(x.requestBody.readBytes().toString(Charsets.UTF_8))
        val user = Json.list(req, "messages").lastOrNull()
        val said = Json.str(user, "content.0.text").ifEmpty { Json.str(user, "content") }
        val words = said.split(' ').filter { it.isNotEmpty() }
        val out = StringBuilder()
        for ((i, w) in words.withIndex()) {
            val piece = if (i == 0) w else " $w"
            out.append("data: ").append(Json.write(mapOf("choices" to listOf(mapOf("delta" to mapOf("content" to piece)))))).append("\n\n")
        }
        out.append("data: ").append(Json.write(mapOf("choices" to listOf(mapOf("delta" to mapOf<String, Any>(), "finish_reason" to "stop"))))).append("\n\n")
        out.append("data: [DONE]\n\n")
        reply(x, 200, "text/event-stream", out.toString())
    }

    private fun hear(x: HttpExchange) {
        val body = x.requestBody.readBytes()
        // The WAV part starts at its "RIFF" mark; its data length sits at byte 40.
        val at = String(body, Charsets.ISO_8859_1).indexOf("RIFF")
        val n = if (at < 0) 0 else (0..3).sumOf { (body[at + 40 + it].toInt() and 0xFF) shl (8 * it) }
        reply(x, 200, "application/json", Json.write(mapOf("text" to "소리 ${n / 2}표본")))
    }
}

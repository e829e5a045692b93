/*
 * Sends a prompt, with an optional JPEG, to a chat model whose settings come from a shared content
 * provider, and sends WAV audio to a transcription address built from the same settings. Both
 * paths try the routes from conf.order() in turn on a background thread. ask reads the
 * event-stream reply through Model.Stream and posts partial text, the final text or a failure to
 * the main thread through tell. Only one ask runs at a time: a new ask or cancel sets the earlier
 * request's flag, which stops its reading loop and drops its pending callbacks.
 */
package com.garritec.kit

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.Base64
import java.util.concurrent.atomic.AtomicBoolean

class Mind(private val ctx: Context) {

    companion object {
        val CONF: Uri = Uri.parse("content://com.garritec.ask.conf/now")
        const val NEED =
            "AI 설정이 아직 없습니다. 휴대폰으로 ai-setup.example/setup 을 열어 모델 주소·열쇠를 넣고 QR 을 만든 뒤, '보고 묻기' 앱을 열어 그 QR 을 바라보세요. 한 번 넣으면 모든 Glim 앱이 같이 씁니다."
    }

    interface To {
        fun done(whole: String)
        fun failed(reason: String)
        fun piece(whole: String) {}
    }

    private val uiHandler = Handler(Looper.getMainLooper())
    /**
     * Holds the cancel flag of the running ask; null means idle, which busy reports.
     */
    @Volatile private var live: AtomicBoolean? = null
    /**
     * Shared across calls, so shape always uses the raw value from the most recent ask.
     */
    @Volatile private var raw = false

    /**
     * Parses the first column of the first row; a missing row, a null cursor or any exception
     * gives null, which callers treat as not configured.
     */
    fun conf(): Model.Conf? = try {
        ctx.contentResolver.query(CONF, null, null, null, null)?.use { c ->
            if (c.moveToFirst()) Model.parse(c.getString(0)) else null
        }
    } catch (e: Exception) { null }

    /**
     * The settings are read again on every hear call, so the returned object picks up later
     * changes.
     */
    fun hearer(model: String = "gpt-4o-mini-transcribe"): Ears.Cloud = object : Ears.Cloud {
        override fun hear(wav: ByteArray, lang: String, done: (String?, String?) -> Unit) {
            val conf = conf()
            if (conf == null) {
                done(null, "AI 설정이 없습니다. ai-setup.example/setup 에서 QR 을 만들어 '보고 묻기'로 읽어 주세요")
            } else {
                Thread({
                    var lastWhy: String? = null
                    // Returns at the first 2xx reply; otherwise it keeps only the newest reason,
                    // so if both routes answer 401 the key message is reported. done runs on this
                    // worker thread, not the main thread.
                    for (li in conf.order()) {
                        var c: HttpURLConnection? = null
                        try {
                            val (ct, body) = Clip.multipart(wav, model, lang)
                            c = URL(Clip.transcribeUrl(conf.chatUrl(li))).openConnection() as HttpURLConnection
                            c.requestMethod = "POST"; c.connectTimeout = 8000; c.readTimeout = 30000
                            c.doOutput = true
                            for ((k, v) in conf.headers(li)) c.setRequestProperty(k, v)
                            c.setRequestProperty("Content-Type", "multipart/form-data; boundary=$ct")
                            c.outputStream.use { it.write(body) }
                            val code = c.responseCode
                            if (code in 200..299) {
                                val reply = Json.obj(InputStreamReader(c.inputStream, Charsets.UTF_8).readText())
                                val text = Json.str(reply, "text")
                                done(text, null)
                                return@Thread
                            } else {
                                lastWhy = when (code) {
                                    401 -> "모델 열쇠가 맞지 않습니다"
                                    404 -> "이 모델 서버는 받아 적기를 하지 않습니다"
                                    else -> "받아 적기를 받지 못했습니다 ($code)"
                                }
                            }
                        } catch (e: Exception) {
                            lastWhy = "받아 적기 서버에 닿지 못했습니다"
                        } finally {
                            c?.disconnect()
                        }
                    }
                    done(null, lastWhy)
                }, "glim-hear").start()
            }
        }
    }

    /**
     * Setting the flag makes the running thread stop reading and makes tell drop its later posts.
     */
    fun cancel() { live?.set(true); live = null }

    val busy: Boolean
        get() = live != null

    fun ask(system: String, user: String, jpeg: ByteArray? = null,
            tokens: Int = 200, max: Int = 400, raw: Boolean = false, to: To) {
        this.raw = raw
        cancel()
        // The thread keeps its own flag, so the check in the finally block clears live only if no
        // newer ask has replaced it.
        val mine = AtomicBoolean(false); this.live = mine
        // Matched by Hud.Work.end in the finally block, which also runs on an early return or an
        // exception.
        Hud.Work.begin()
        Thread({
            try {
                val conf = conf()
                if (conf == null) {
                    tell(mine) { to.failed(NEED) }
                    return@Thread
                }
                val image = jpeg?.let { Base64.getEncoder().encodeToString(it) }
                val body = Model.body(conf.model, system, user, image, tokens).toByteArray(Charsets.UTF_8)
                val line = conf.order()
                for (idx in line.indices) {
                    if (mine.get()) return@Thread
                    // more is true for every route but the last, so only earlier routes can
                    // quietly hand over to the next one.
                    if (one(conf, line[idx], body, idx < line.size - 1, max, mine, to)) break
                }
            } catch (t: Throwable) {
                tell(mine) { to.failed("답을 받다가 문제가 생겼습니다") }
            } finally {
                if (live === mine) live = null
                Hud.Work.end()
            }
        }, "glim-mind").apply { isDaemon = true }.start()
    }

    private fun tell(stop: AtomicBoolean, give: () -> Unit) {
        // The flag is checked when the post runs on the main thread, so a cancel after posting
        // still suppresses the callback.
        uiHandler.post { if (!stop.get()) give() }
    }

    /**
     * In raw mode the text is only trimmed and cut to max characters; otherwise Model.tidy shapes
     * it.
     */
    private fun shape(s: String, max: Int): String = if (raw) s.trim().take(max) else Model.tidy(s, max)

    // Returns false when the next road should be tried instead.
    private fun one(conf: Model.Conf, road: Model.Road, body: ByteArray,
                    more: Boolean, max: Int, stop: AtomicBoolean, to: To): Boolean {
        var c: HttpURLConnection? = null
        var sent = false
        try {
            c = (URL(conf.chatUrl(road)).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                // A route with a fallback gets 2500 ms to connect and 12000 ms to read, while the
                // last route gets 8000 ms and 60000 ms.
                connectTimeout = if (more) 2500 else 8000
                readTimeout = if (more) 12000 else 60000
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("Accept", "text/event-stream")
                for ((k, v) in conf.headers(road)) setRequestProperty(k, v)
            }
            c.outputStream.use { it.write(body) }
            val code = c.responseCode
            // An HTTP error reply ends the ask here with its reason and does not move to the next
            // route.
            if (code !in 200..299) {
                val err = c.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
                tell(stop) { to.failed(Model.httpReason(code, err)) }
                return true
            }
            val stream = Model.Stream()
            c.inputStream.bufferedReader(Charsets.UTF_8).use { r ->
                while (!stop.get()) {
                    // A null line means the server closed the stream, so the text gathered so far
                    // is sent as the final answer.
                    val ln = r.readLine() ?: break
                    val part = stream.line(ln)
                    val err = stream.error
                    if (err != null) { tell(stop) { to.failed(Model.tidy(err, 90)) }; return true }
                    if (part.isNotEmpty()) {
                        sent = true
                        // Each new part posts the whole text gathered so far, shaped again, not
                        // just the new part.
                        val so = shape(stream.text(), max)
                        tell(stop) { to.piece(so) }
                    }
                    if (stream.done) break
                }
            }
            val fin = shape(stream.text(), max)
            tell(stop) { to.done(fin) }
            return true
        } catch (e: Exception) {
            if (stop.get()) return true
            // The next route is tried only when no piece has been posted yet and another route
            // remains, so one answer never mixes text from two routes.
            if (!sent && more) return false
            tell(stop) { to.failed(Model.reason(e.javaClass.simpleName, e.message ?: "")) }
            return true
        } finally {
            try { c?.disconnect() } catch (e: Exception) {}
        }
    }
}

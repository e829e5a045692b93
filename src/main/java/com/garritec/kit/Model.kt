/*
 * Turns a one-line settings token into a model-server configuration, then builds streaming chat
 * requests and reads their replies. parse checks the token and passes the text after the prefix to
 * fields, and write produces text that fields can read back, quoting values that contain
 * whitespace. A Conf picks the home address or the away address by Road, and derives the endpoint
 * and headers from that choice. body builds the request JSON, Stream takes reply lines one at a
 * time and keeps the text plus a done or error state, and httpReason and reason turn failures into
 * short messages clipped by tidy.
 */
package com.garritec.kit

/**
 * 모델 서버 설정 토큰과 OpenAI 호환 요청·응답을 다룬다.
 *
 * 집 Wi-Fi 주소와 외부 터널 주소를 한 토큰에 같이 싣는다.
 */
object Model {

    /**
     * Every token must start with this. write puts it first, and parse rejects any input that does
     * not start with it.
     */
    const val PREFIX = "GLIM1"

    /**
     * 모델 서버 설정.
     *
     * cfId / cfSecret 은 Cloudflare Access 서비스 토큰으로, 밖(터널)으로 보낼 때만 헤더에 싣는다.
     */
    data class Conf(
        val url: String,             // 같은 와이파이에서 직접
        val model: String,
        val key: String = "",
        val name: String = "",       // 표시용 별명
        val away: String = "",       // 밖에서 (터널)
        val cfId: String = "",
        val cfSecret: String = "",
    ) {
        /** 길에 맞는 주소: 밖이면 터널, 아니면 와이파이. */
        fun addr(road: Road): String = if (road == Road.AWAY) away else url

        fun has(road: Road): Boolean = addr(road).isNotBlank()

        /** 주소가 있는 길만, 선언 순서대로. */
        fun order(): List<Road> = Road.values().filter { has(it) }

        fun label(): String = name.ifBlank {
            url.ifBlank { away }.substringAfter("://").substringBefore('/').substringBefore(':')
        }

        /**
         * `/chat/completions` 를 붙인다.
         *  - 이미 `/chat/completions` 로 끝나면 그대로 둔다.
         *  - `.../v1` → `.../v1/chat/completions`
         *  - 그 외 → `.../v1/chat/completions`
         */
        fun chatUrl(road: Road): String {
            val u = addr(road).trimEnd('/')
            return when {
                u.endsWith("/chat/completions") -> u
                u.endsWith("/v1") -> "$u/chat/completions"
                else -> "$u/v1/chat/completions"
            }
        }

        /** 요청 헤더. Bearer 키 + 외부에서만 Cloudflare Access 토큰을 더한다. */
        fun headers(road: Road): Map<String, String> = buildMap {
            if (key.isNotBlank()) put("Authorization", "Bearer $key")
            // Both access-token parts must be present. If only one is set, neither header is sent.
            if (road == Road.AWAY && cfId.isNotBlank() && cfSecret.isNotBlank()) {
                put("CF-Access-Client-Id", cfId)
                put("CF-Access-Client-Secret", cfSecret)
            }
        }
    }

    fun parse(raw: String?): Conf? {
        // A null or blank input becomes empty, fails the prefix check and returns null.
        val t = raw?.trim().orEmpty()
        if (!t.startsWith(PREFIX)) return null
        val f = fields(t.removePrefix(PREFIX))

        val url = f["url"].orEmpty()
        val away = f["away"].orEmpty()
        val model = f["model"].orEmpty()
        if (model.isBlank()) return null
        // A token needs a model and at least one address; either address alone is enough.
        if (url.isBlank() && away.isBlank()) return null

        // 주소는 http(s) 여야 한다.
        if (url.isNotBlank() && !web(url)) return null
        if (away.isNotBlank() && !web(away)) return null

        // Keys are matched exactly in lower case. Unknown keys are ignored, and missing optional
        // keys become empty strings.
        return Conf(
            url = url,
            model = model,
            key = f["key"].orEmpty(),
            name = f["name"].orEmpty(),
            away = away,
            cfId = f["cfid"].orEmpty(),
            cfSecret = f["cfsecret"].orEmpty(),
        )
    }

    private fun web(u: String) = u.startsWith("http://") || u.startsWith("https://")

    /** 빈 값은 빼고, 공백이 있으면 따옴표로 감싼다. */
    fun write(c: Conf): String = buildString {
        append(PREFIX)
        listOf(
            "url" to c.url,
            "away" to c.away,
            "model" to c.model,
            "key" to c.key,
            "name" to c.name,
            "cfid" to c.cfId,
            "cfsecret" to c.cfSecret,
        ).forEach { (k, v) ->
            if (v.isBlank()) return@forEach
            append(' ').append(k).append('=')
            // Quoting keeps a value with spaces together as one value when fields reads it back,
            // so name "my pc" is written as name="my pc".
            append(if (v.any { it.isWhitespace() }) "\"$v\"" else v)
        }
    }

    /** 공백 구분 `key=value`. 공백이 들어간 값은 큰따옴표로 감싼다. */
    fun fields(s: String): Map<String, String> {
        val out = linkedMapOf<String, String>()
        var i = 0
        while (i < s.length) {
            while (i < s.length && s[i].isWhitespace()) i++
            val eq = s.indexOf('=', i)
            // When no '=' remains, the rest of the text is ignored.
            if (eq < 0) break
            val k = s.substring(i, eq).trim()
            var j = eq + 1
            val v: String
            if (j < s.length && s[j] == '"') {
                val e = s.indexOf('"', j + 1)
                // An unclosed quote takes the rest of the string as the value.
                if (e < 0) { v = s.substring(j + 1); j = s.length } else { v = s.substring(j + 1, e); j = e + 1 }
            } else {
                val start = j
                while (j < s.length && !s[j].isWhitespace()) j++
                v = s.substring(start, j)
            }
            // Empty keys are dropped. A repeated key overwrites the earlier value but keeps its
            // first position in the linked map.
            if (k.isNotEmpty()) out[k] = v.trim()
            i = j
        }
        return out
    }

    /** OpenAI 호환. 사진이 있으면 멀티모달. */
    fun body(model: String, system: String, user: String, jpegB64: String?, tokens: Int, temp: Double = 0.2): String {
        // With a picture, the user content becomes a text part plus a JPEG data-URL part; without
        // one, it is a plain string.
        val content: Any = if (jpegB64 != null)
            listOf(mapOf("type" to "text", "text" to user),
                   mapOf("type" to "image_url", "image_url" to mapOf("url" to "data:image/jpeg;base64,$jpegB64")))
        else user
        // Because streaming is requested, the reply arrives as lines that are fed to Stream.line.
        return Json.write(linkedMapOf(
            "model" to model,
            "messages" to listOf(mapOf("role" to "system", "content" to system),
                                 mapOf("role" to "user", "content" to content)),
            "stream" to true,
            "max_tokens" to tokens,
            "temperature" to temp,
        ))
    }

    /** 마크다운 기호를 지우고 공백·빈 줄을 줄인다. max 를 넘으면 잘라 말줄임표를 붙인다. */
    fun tidy(s: String, max: Int = 400): String {
        val t = s.replace(Regex("[*_`#]+"), "")
            .replace(Regex("[ \\t]+"), " ")
            .replace(Regex("\\n{2,}"), "\n")
            .trim()
        // The ellipsis is added after the cut, so the result can be max plus one characters long.
        // For example, max 5 on "hello world" gives "hello…".
        return if (t.length > max) t.take(max).trimEnd() + "…" else t
    }

    /** HTTP 오류를 사람 말로. 그 밖의 코드는 본문의 error.message 를 쓴다. */
    fun httpReason(code: Int, detail: String): String = when (code) {
        401, 403 -> "키가 거절됐습니다. 보고 묻기에서 설정 QR 을 다시 읽어 주세요"
        404 -> "주소에 그 끝점이 없습니다. 모델 서버 주소를 확인해 주세요"
        429 -> "요청이 너무 잦습니다. 잠시 뒤 다시"
        in 500..599 -> "모델 서버가 오류를 냈습니다 ($code)"
        413 -> "사진이 너무 큽니다"
        else -> {
            // For any other code, the body is parsed as JSON and its error.message is used,
            // clipped to 80 characters.
            val m = Json.str(Json.parse(detail), "error.message")
            if (m.isNotBlank()) tidy(m, 80) else "모델 서버가 거절했습니다 ($code)"
        }
    }

    /** 통신 예외를 사람 말로. */
    fun reason(kind: String, message: String): String = when {
        // The exception kind is checked before the message, and the first matching case wins.
        kind.contains("UnknownHost") -> "주소를 찾지 못했습니다. 안경이 Wi-Fi 에 붙어 있는지 보세요"
        kind.contains("Timeout") -> "모델 서버가 답하지 않습니다"
        kind.contains("SSL") -> "보안 연결이 되지 않습니다"
        message.contains("refused", true) ->
            "모델 서버가 연결을 받지 않습니다. PC 에서 켜져 있는지 보세요"
        message.contains("unreachable", true) ->
            "안경이 Wi-Fi 에 붙어 있지 않습니다"
        message.isBlank() -> "보내지 못했습니다"
        else -> tidy(message, 70)
    }

    /**
     * 스트리밍 응답을 조각째 모은다.
     */
    class Stream {
        /**
         * Set by [DONE], a finish_reason, a done flag of true, or an error.
         */
        var done = false
            private set
        var error: String? = null
            private set
        private val sb = StringBuilder()

        /** SSE 한 줄 또는 NDJSON 한 줄. 새로 붙은 글자를 돌려준다. */
        fun line(raw: String): String {
            val l = raw.trim()
            if (l.isEmpty()) return ""
            if (l.startsWith(":")) return ""               // 주석·핑

            val data = if (l.startsWith("data:")) l.removePrefix("data:").trim() else l
            // The "data:" prefix is optional, so bare JSON lines take the same path as SSE lines.
            if (data == "[DONE]") { done = true; return "" }

            // A line that does not parse as a JSON object is skipped and adds nothing.
            val o = Json.obj(data) ?: return ""
            if (o["error"] != null) {
                val msg = Json.str(o, "error.message").ifBlank { o["error"] as? String ?: "" }
                error = msg.ifBlank { "모델 서버가 거절했습니다" }
                done = true
                return ""
            }
            // OpenAI 호환 청크
            val choices = Json.list(o, "choices")
            val d = if (choices.isNotEmpty()) {
                // A chunk that carries a finish_reason can still hold content, which is appended
                // and returned.
                if (Json.str(o, "choices.0.finish_reason").isNotBlank()) done = true
                // Streamed chunks carry delta.content; message.content is the fallback for a
                // whole-message reply.
                Json.str(o, "choices.0.delta.content").ifEmpty {
                    Json.str(o, "choices.0.message.content")
                }
            } else {
                // Ollama 네이티브 NDJSON 도 받아 준다.
                if (o["done"] == true) done = true
                // Without choices, the line is read in the other format, using its message.content
                // and its done flag.
                Json.str(o, "message.content")
            }
            if (d.isNotEmpty()) sb.append(d)
            return d
        }

        /**
         * Returns everything appended so far, so it can be read before or after done.
         */
        fun text() = sb.toString()
    }

    /**
     * Declaration order makes order() list HOME before AWAY.
     */
    enum class Road { HOME, AWAY }
}

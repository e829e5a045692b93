/*
 * Small JSON helpers over the platform's org.json. Objects come back as Maps in their order, arrays
 * as Lists, JSON null as null. str and list walk a dotted path whose numeric parts index lists, so
 * "choices.0.delta.content" reads the first choice's delta text.
 */
package com.garritec.kit

import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/** JSON 읽고 쓰기. */
object Json {

    /** 객체면 Map, 아니면 null. */
    @Suppress("UNCHECKED_CAST")
    fun obj(s: String?): Map<String, Any?>? = parse(s) as? Map<String, Any?>

    /** 아무 JSON 값. 읽지 못하면 null. */
    fun parse(s: String?): Any? = try {
        from(JSONTokener(s ?: return null).nextValue())
    } catch (_: Exception) { null }

    private fun from(v: Any?): Any? = when (v) {
        is JSONObject -> linkedMapOf<String, Any?>().also { m -> v.keys().forEach { m[it] = from(v.opt(it)) } }
        is JSONArray -> List(v.length()) { from(v.opt(it)) }
        JSONObject.NULL -> null
        else -> v
    }

    private fun at(o: Any?, path: String): Any? = path.split('.').fold(o) { cur, k ->
        when (cur) {
            is Map<*, *> -> cur[k]
            is List<*> -> k.toIntOrNull()?.let { cur.getOrNull(it) }
            else -> null
        }
    }

    /** 경로의 값을 글로. 없거나 null 이면 "". */
    fun str(o: Any?, path: String): String = at(o, path)?.toString() ?: ""

    /** 경로의 목록. 없으면 빈 목록. */
    fun list(o: Any?, path: String): List<Any?> = at(o, path) as? List<Any?> ?: emptyList()

    private fun to(v: Any?): Any = when (v) {
        null -> JSONObject.NULL
        is Map<*, *> -> JSONObject().also { j -> v.forEach { (k, x) -> j.put(k.toString(), to(x)) } }
        is Iterable<*> -> JSONArray().also { j -> v.forEach { j.put(to(it)) } }
        else -> v
    }

    /** Map·List·글·수·참거짓·null 을 JSON 글로. */
    fun write(v: Any?): String = when (val j = to(v)) {
        is JSONObject, is JSONArray -> j.toString()
        is String -> JSONObject.quote(j)
        is Number -> JSONObject.numberToString(j)
        else -> j.toString()
    }
}

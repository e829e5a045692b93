/*
 * Unit tests for the kit's pure helpers, run under Robolectric. They cover Model's GLIM1 settings
 * token and its routing, the chat request body and the small Json reader and writer, and
 * Model.Stream's handling of event-stream and whole-reply lines. They also cover the Korean
 * failure reasons, tidy, Clip's voice-activity detector, and the WAV and multipart builders used
 * for transcription. Each test builds fresh inputs inline and checks the outputs directly.
 */
package com.garritec.kit

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.nio.ByteBuffer
import java.nio.ByteOrder

@RunWith(RobolectricTestRunner::class)
class ModelTest {

    @Test fun tokensParseWriteAndRoute() {
        // The token is the GLIM1 marker followed by space-separated key=value fields, and a quoted
        // value may hold spaces, as name="my pc" shows.
        val c = Model.parse("GLIM1 url=http://10.0.0.2:8080/v1 away=https://t.example model=m key=k name=\"my pc\" cfid=i cfsecret=s")!!
        assertEquals("my pc", c.name)
        // Writing the Conf and parsing it again must give an equal Conf, so write has to keep
        // every field that parse reads.
        assertEquals(c, Model.parse(Model.write(c)))
        // With both url and away set, order tries HOME first and then AWAY.
        assertEquals(listOf(Model.Road.HOME, Model.Road.AWAY), c.order())
        assertEquals("http://10.0.0.2:8080/v1/chat/completions", c.chatUrl(Model.Road.HOME))
        // The away base has no /v1, yet its chat address still ends in /v1/chat/completions.
        assertEquals("https://t.example/v1/chat/completions", c.chatUrl(Model.Road.AWAY))
        // HOME sends nothing but Authorization, while the CF-Access id from cfid goes on the AWAY
        // headers.
        assertEquals(setOf("Authorization"), c.headers(Model.Road.HOME).keys)
        assertEquals("i", c.headers(Model.Road.AWAY)["CF-Access-Client-Id"])
        // parse gives null for an empty model, for no url or away, for a non-http scheme, or for a
        // marker other than GLIM1.
        assertNull(Model.parse("GLIM1 url=http://a model="))
        assertNull(Model.parse("GLIM1 model=m"))
        assertNull(Model.parse("GLIM1 url=ftp://a model=m"))
        assertNull(Model.parse("GLIM2 url=http://a model=m"))
        // fields splits on runs of spaces and keeps the last of duplicate keys, so d=e wins over
        // d=x. A word with no '=' is dropped.
        assertEquals(mapOf("a" to "b c", "d" to "e"), Model.fields(" a=\"b c\"  d=x d=e junk"))
        assertEquals(listOf(Model.Road.AWAY), Model.parse("GLIM1 away=http://a model=m")!!.order())
    }

    @Test fun requestBodyAndJson() {
        // With an image, the user content is a list: a text part, then an image_url part whose url
        // is a JPEG data URI built from the base64 string.
        val o = Json.obj(Model.body("m", "sys", "hi", "QUJD", 50))!!
        assertEquals(true, o["stream"])
        assertEquals("hi", Json.str(o, "messages.1.content.0.text"))
        assertEquals("data:image/jpeg;base64,QUJD", Json.str(o, "messages.1.content.1.image_url.url"))
        // Without an image, the user content is the plain string.
        assertEquals("hi", Json.str(Json.obj(Model.body("m", "sys", "hi", null, 50)), "messages.1.content"))
        // Json.str walks dotted paths with numeric list indexes and gives "" for a missing index,
        // and Json.list gives an empty list for a missing key.
        assertEquals("", Json.str(o, "messages.5.content"))
        assertEquals(emptyList<Any?>(), Json.list(o, "nothing"))
        // Json.obj gives null unless the text is a JSON object, whether the input is a top-level
        // array or broken.
        assertNull(Json.obj("[1, 2]")); assertNull(Json.obj("{broken"))
        assertEquals(listOf(1, null, "x"), Json.parse("[1, null, \"x\"]"))
        // write keeps map insertion order, emits no spaces and escapes quotes inside strings.
        assertEquals("{\"a\":[1,true,null],\"b\":\"\\\"q\\\"\"}", Json.write(linkedMapOf("a" to listOf(1, true, null), "b" to "\"q\"")))
    }

    @Test fun streamReadsChunksDoneErrorsAndWholeReplies() {
        val s = Model.Stream()
        // A line that is not data, like the ": ping" comment, yields "" and adds nothing.
        assertEquals("", s.line(": ping"))
        // Each data chunk returns only its own delta content, and text() joins all of them.
        assertEquals("안녕", s.line("data: {\"choices\":[{\"delta\":{\"content\":\"안녕\"}}]}"))
        // A data line with bad JSON is skipped, not thrown.
        assertEquals("", s.line("data: not json"))
        assertEquals("하세요", s.line("data: {\"choices\":[{\"delta\":{\"content\":\"하세요\"},\"finish_reason\":\"stop\"}]}"))
        assertTrue(s.done); assertEquals("안녕하세요", s.text())
        // The [DONE] sentinel on its own also sets done.
        val d = Model.Stream(); d.line("data: [DONE]"); assertTrue(d.done)
        // An error message ends the stream. A bare error string on a line without the data: prefix
        // is read too.
        val e = Model.Stream(); e.line("data: {\"error\":{\"message\":\"no key\"}}")
        assertEquals("no key", e.error); assertTrue(e.done)
        val e2 = Model.Stream(); e2.line("{\"error\":\"busy\"}"); assertEquals("busy", e2.error)
        // A line without data: is read as a whole reply, either a message under choices or a
        // top-level message carrying a done flag.
        val w = Model.Stream(); w.line("{\"choices\":[{\"message\":{\"content\":\"통째\"}}]}"); assertEquals("통째", w.text())
        val n = Model.Stream(); n.line("{\"message\":{\"content\":\"올라마\"},\"done\":true}")
        assertEquals("올라마", n.text()); assertTrue(n.done)
    }

    @Test fun reasonsAndTidy() {
        // httpReason prefers the message in the body's error. Without one, 401 gets its own
        // key-refused text, and other codes get a generic refusal or server-error text with the
        // code.
        assertEquals("쿼터 초과", Model.httpReason(400, "{\"error\":{\"message\":\"쿼터 초과\"}}"))
        assertEquals("모델 서버가 거절했습니다 (418)", Model.httpReason(418, "teapot"))
        assertTrue(Model.httpReason(401, "").startsWith("키가 거절"))
        assertEquals("모델 서버가 오류를 냈습니다 (502)", Model.httpReason(502, ""))
        // reason maps exception class names to messages, and "보내지 못했습니다" covers any other, such as
        // a plain IOException.
        assertTrue(Model.reason("UnknownHostException", "").startsWith("주소를 찾지"))
        assertTrue(Model.reason("ConnectException", "Connection refused").startsWith("모델 서버가 연결을 받지"))
        assertEquals("보내지 못했습니다", Model.reason("IOException", ""))
        // tidy strips bold, code and heading marks and collapses repeated spaces and newlines. The
        // space after the removed # stays.
        assertEquals("굵게 제목\n 끝", Model.tidy("**굵게**  `제목`\n\n\n# 끝"))
        // With a limit of 5, the text is cut to 5 characters and an ellipsis is added.
        assertEquals("hello…", Model.tidy("hello world", 5))
    }

    @Test fun vadCutsSpeechAndCountsSilence() {
        val v = Clip.Vad()
        assertEquals(Clip.Vad.State.WAIT, v.feed(0.0, 128))
        assertEquals(Clip.Vad.State.SPEECH, v.feed(2000.0, 128))
        // feed takes a level and a sample count. One 500-sample quiet frame after speech is not
        // yet enough silence, but a second one ends the take with DONE.
        assertEquals(Clip.Vad.State.SPEECH, v.feed(100.0, 500))
        assertEquals(Clip.Vad.State.DONE, v.feed(100.0, 500))
        // frames counts every fed frame, zeros counts only the zero-level one here, and peak keeps
        // the highest level.
        assertEquals(4, v.frames); assertEquals(1, v.zeros); assertEquals(2000.0, v.peak, 0.0)
        assertTrue(v.hadSound()); assertEquals(0.5f, v.level01(2000.0)); assertTrue(v.stats().isNotEmpty())
        val q = Clip.Vad()
        var st = Clip.Vad.State.WAIT; var n = 0
        // Nothing but zero-level frames eventually turns WAIT into EMPTY, and each of them counts
        // in zeros.
        while (st == Clip.Vad.State.WAIT) { st = q.feed(0.0, 128); n++ }
        assertEquals(Clip.Vad.State.EMPTY, st)
        assertEquals(n, q.zeros); assertFalse(q.hadSound())
        val long = Clip.Vad()
        var fed = 1
        // fed starts at 1 to count the frame that broke the loop, so unbroken loud input must stop
        // being SPEECH within 21,000 samples.
        while (long.feed(3000.0, 128) == Clip.Vad.State.SPEECH) fed++
        assertTrue(fed * 128 <= 21_000)
        assertEquals(1000.0, Clip.rms(shortArrayOf(1000, -1000, 1000, -1000)), 1e-9)
    }

    @Test fun wavAndTranscriptionRequest() {
        val pcm = ShortArray(100) { (it * 10).toShort() }
        // Only the first 60 samples are written, which gives 120 data bytes after the 44-byte
        // header.
        val w = Clip.wav(pcm, 60, 16000)
        assertEquals(44 + 120, w.size)
        val b = ByteBuffer.wrap(w).order(ByteOrder.LITTLE_ENDIAN)
        assertEquals("RIFF", String(w, 0, 4)); assertEquals(36 + 120, b.getInt(4)); assertEquals("WAVE", String(w, 8, 4))
        // Offset 22 holds one channel, 24 the sample rate and 34 the bits per sample. The data
        // size sits at 40.
        assertEquals(1, b.getShort(22).toInt()); assertEquals(16000, b.getInt(24)); assertEquals(16, b.getShort(34).toInt())
        // The last written sample, index 59, is 590 and lies at byte 44 + 118.
        assertEquals(120, b.getInt(40)); assertEquals(590, b.getShort(44 + 118).toInt())
        val (bound, body) = Clip.multipart(w, "whisper", "ko-KR")
        // ISO_8859_1 keeps each byte as one char, so the binary WAV part can be searched as text.
        val text = String(body, Charsets.ISO_8859_1)
        assertTrue(text.startsWith("--$bound\r\n")); assertTrue(text.endsWith("--$bound--\r\n"))
        assertTrue(text.contains("name=\"file\"; filename=\"speech.wav\"\r\nContent-Type: audio/wav\r\n\r\nRIFF"))
        assertTrue(text.contains("name=\"model\"\r\n\r\nwhisper\r\n"))
        // The ko-KR tag is sent as the language ko.
        assertTrue(text.contains("name=\"language\"\r\n\r\nko\r\n"))
        // transcribeUrl swaps the chat/completions path for audio/transcriptions on the same base.
        assertEquals("http://h:1/v1/audio/transcriptions", Clip.transcribeUrl("http://h:1/v1/chat/completions"))
    }
}

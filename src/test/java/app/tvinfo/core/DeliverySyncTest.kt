/*
 * Checks three things: the reminder gate, which judges a command against trusted time, its start
 * deadline and content limits; DeviceSyncClient's combined sync request with its per-section
 * fallback; and the heartbeat and control-report schedules. The Server fake records each path,
 * advances its clock 10 ms per request, and throws Unsupported for paths with no reply. The
 * client's third lambda marks that exception as an unsupported endpoint rather than a failure.
 */
package app.tvinfo.core

import java.time.Instant
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class DeliverySyncTest {
    private val uuid = "123e4567-e89b-12d3-a456-426614174000"
    private val deadline = Instant.parse("2026-01-05T10:00:00Z").toEpochMilli()
    private val text = TextContent("TEXT", "Hi")
    private fun command(content: TextContent = text, mode: String = "BANNER", display: Int = 10, ttl: Int = 60, startBefore: String = "2026-01-05T10:00:00Z") =
        Command("c", "f", "d", "", startBefore, "", ReminderRequest(content, Presentation(mode, display), ttl, 1))
    /**
     * Judged one millisecond before the deadline, so only content, display and ttl decide the
     * result.
     */
    private fun judge(content: TextContent = text, display: Int = 10, ttl: Int = 60) = gate(command(content, display = display, ttl = ttl), deadline - 1)
    private fun invalid(vararg results: GateResult) = results.forEach { assertEquals(GateResult.INVALID_PAYLOAD, it) }

    @Test fun gateNeedsTimeAndDeadline() {
        // With no trusted time the result is TIME_UNTRUSTED, while an unparsable deadline is
        // INVALID_PAYLOAD even at time 0.
        assertEquals(GateResult.TIME_UNTRUSTED, gate(command(), null))
        invalid(gate(command(startBefore = "soon"), 0))
    }

    @Test fun gateDeadlineExclusive() {
        // The deadline is exclusive: at the deadline the command is EXPIRED, one millisecond
        // earlier it is READY.
        assertEquals(GateResult.EXPIRED to GateResult.READY, gate(command(), deadline) to gate(command(), deadline - 1))
    }

    @Test fun gateUnsupported() {
        assertEquals(GateResult.UNSUPPORTED to GateResult.UNSUPPORTED, judge(TextContent("VIDEO", "Hi")) to gate(command(mode = "FULLSCREEN"), deadline - 1))
    }

    @Test fun gateReadAloud() {
        // Read-aloud passes with zh-Hant. It is refused with fr, as a locale without readAloud, on
        // AUDIO content, and on COMPOSITE content carrying audio.
        assertEquals(GateResult.READY, judge(text.copy(readAloud = true, speechLocale = "zh-Hant")))
        invalid(judge(text.copy(readAloud = true, speechLocale = "fr")), judge(text.copy(speechLocale = "en")),
            judge(TextContent("AUDIO", assetId = uuid, assetVersion = 1, fallbackText = "Hi", readAloud = true, speechLocale = "en")),
            judge(TextContent("COMPOSITE", "Hi", readAloud = true, speechLocale = "en", audio = AssetReference(uuid, 1))))
    }

    @Test fun gateMediaParts() {
        val image = TextContent("IMAGE", assetId = uuid, assetVersion = 1, fallbackText = "Picture")
        val composite = TextContent("COMPOSITE", "Hi", image = AssetReference(uuid, 1))
        assertEquals(GateResult.READY to GateResult.READY, judge(image) to judge(composite))
        // IMAGE needs a UUID asset id, version 1 and no image reference. COMPOSITE needs an image
        // reference and takes neither an asset id nor fallback text.
        invalid(judge(image.copy(assetVersion = 2)), judge(image.copy(assetId = "x")), judge(image.copy(image = AssetReference(uuid, 1))),
            judge(composite.copy(image = null)), judge(composite.copy(assetId = uuid)), judge(composite.copy(fallbackText = "Hi")))
    }

    @Test fun gateMessageLength() {
        // 500 emoji are 1_000 UTF-16 chars and pass, while 501 fail, so the limit is not counted
        // in UTF-16 units. Blank text fails, and so does message text on IMAGE.
        assertEquals(GateResult.READY, judge(TextContent("TEXT", "😀".repeat(500))))
        invalid(judge(TextContent("TEXT", "😀".repeat(501))), judge(TextContent("TEXT", " ")), judge(TextContent("IMAGE", "Hi", assetId = uuid, assetVersion = 1)))
    }

    @Test fun gateDisplayAndTtl() {
        // Both ranges are inclusive: display 5..90 and ttl 30..120.
        assertEquals(setOf(GateResult.READY), setOf(judge(display = 5), judge(display = 90), judge(ttl = 30), judge(ttl = 120)))
        invalid(judge(display = 4), judge(display = 91), judge(ttl = 29), judge(ttl = 121))
    }

    private class Unsupported : Exception()
    private class Server {
        var now = 0L
        val calls = mutableListOf<String>()
        val replies = mutableMapOf("sync" to """{"features":{},"pinReset":{},"manualLock":{},"viewingRelief":{},"controlPolicy":{},"commands":{},"serverTime":"T"}""",
            "features" to "{}", "time" to """{"serverTime":"T2"}""", "pin-reset" to "{}", "manual-lock" to "{}", "viewing-relief" to "{}",
            "control-policy" to "{}", "commands" to "{}")
        val client = DeviceSyncClient({ path ->
            val name = path.removePrefix("/v1/device/").also { calls += it }
            now += 10
            // A missing reply throws Unsupported, which counts as unsupported; the "boom" reply
            // throws IllegalStateException, which does not.
            when (val reply = replies[name]) { null -> throw Unsupported(); "boom" -> throw IllegalStateException(); else -> reply }
        }, { now }, { it is Unsupported || it is IllegalArgumentException })
    }
    private val fallback = listOf("features", "time", "pin-reset", "manual-lock", "viewing-relief", "control-policy", "commands")

    @Test fun supportedSync() {
        val server = Server()
        // One sync call at elapsed 0 that answers at 10 yields the whole snapshot.
        assertEquals(DeviceSnapshot(protocolJson.parseToJsonElement(server.replies["sync"]!!).jsonObject, 0, 10), server.client.poll())
        assertEquals(listOf("sync"), server.calls)
    }

    @Test fun unsupportedSyncFallsBack() {
        val server = Server().apply { replies.remove("sync") }
        val snapshot = server.client.poll()
        assertEquals(listOf("sync") + fallback, server.calls)
        // The calls run sync 0→10, features 10→20 and time 20→30, so the snapshot takes its timing
        // and serverTime from the time call.
        assertEquals(Triple(20L, 30L, JsonPrimitive("T2")), Triple(snapshot.requestElapsed, snapshot.responseElapsed, snapshot.payload["serverTime"]))
        server.calls.clear()
        // The sync endpoint is skipped until 60_000 ms after its failed reply at elapsed 10, then
        // tried again at 60_010.
        server.now = 60_009
        server.client.poll()
        assertEquals(fallback, server.calls)
        server.now = 60_010
        server.client.poll()
        assertEquals("sync", server.calls[fallback.size])
    }

    @Test fun otherSyncErrorsThrow() {
        val server = Server().apply { replies["sync"] = "boom" }
        // Errors other than unsupported propagate without any fallback calls.
        assertTrue(runCatching { server.client.poll() }.exceptionOrNull() is IllegalStateException)
        assertEquals(listOf("sync"), server.calls)
    }

    @Test fun viewingReliefOptional() {
        val server = Server().apply { replies.remove("sync"); replies.remove("viewing-relief") }
        val payload = server.client.poll().payload
        // A missing viewing-relief section is left out of the payload, and the other sections are
        // still fetched.
        assertEquals(false to true, payload.containsKey("viewingRelief") to payload.containsKey("commands"))
    }

    @Test fun heartbeatInterval() {
        val schedule = HeartbeatSchedule()
        assertTrue(schedule.due(0))
        schedule.succeeded(1_000)
        // A heartbeat is due at first, then 300_000 ms after a success.
        assertEquals(false to true, schedule.due(300_999) to schedule.due(301_000))
    }

    @Test fun failedHeartbeatRetry() {
        val schedule = HeartbeatSchedule()
        schedule.failed(1_000)
        // A failure retries after 15_000 ms. After a later success, a failure does not pull the
        // heartbeat forward: it stays due at success plus 300_000. screenChanged makes it due at
        // once.
        assertEquals(false to true, schedule.due(15_999) to schedule.due(16_000))
        schedule.succeeded(20_000)
        schedule.failed(30_000)
        assertEquals(false to true, schedule.due(45_000) to schedule.due(320_000))
        schedule.screenChanged()
        assertTrue(schedule.due(30_000))
    }

    @Test fun controlReportSchedule() {
        val schedule = ControlReportSchedule()
        assertTrue(schedule.due(0, "k"))
        schedule.succeeded(1_000, "k")
        // Each key has its own 30_000 ms interval, a new key is due at once, and reset makes every
        // key due.
        assertEquals(listOf(false, true, true), listOf(schedule.due(30_999, "k"), schedule.due(31_000, "k"), schedule.due(1_000, "j")))
        schedule.reset()
        assertTrue(schedule.due(1_000, "k"))
    }
}

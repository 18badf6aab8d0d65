/*
 * Pins down the telemetry queue's age and size pruning, its batch limits and acknowledgement, and
 * how UsageWireEncoder turns a ForegroundSlice into a JSON event, including when an earlier
 * event's interval is reused. The queue helper adds every entry at the one fixed clock `now`, so
 * each age is an exact offset from it. The encode helper wraps UsageWireEncoder.encode with
 * defaults that each test overrides one at a time. Many assertions pair a list with a counter so a
 * single equality checks both.
 */
package app.tvinfo.core

import java.time.Instant
import java.util.UUID
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test

class TelemetryWireTest {
    private val now = 1_000_000_000_000L
    /**
     * The defaults of 500 entries and 500 KiB stay out of the way unless a test lowers one of
     * them. Entries are added in argument order, all stamped with `now`.
     */
    private fun queue(vararg entries: TelemetryQueueEntry, maxEntries: Int = 500, maxBytes: Int = 500 * 1024) =
        TelemetryQueue(maxEntries, maxBytes).apply { entries.forEach { add(it, now) } }
    private fun entry(id: String, at: Long = now, body: String = "x") = TelemetryQueueEntry(id, at, body)
    private fun TelemetryQueue.ids() = all().map { it.id }

    @Test fun pruneByAge() {
        // The bounds are inclusive: "edge" sits exactly 604_800_000 ms back and "soon" exactly
        // 300_000 ms ahead, so both stay. One millisecond past either bound drops "old" and
        // "future", and droppedCount counts them both, giving 2.
        val q = queue(entry("old", now - 604_800_001), entry("edge", now - 604_800_000), entry("future", now + 300_001), entry("soon", now + 300_000))
        assertEquals(listOf("edge", "soon") to 2L, q.ids() to q.droppedCount)
    }

    @Test fun pruneBySizeOldestFirst() {
        val counted = queue(entry("a"), entry("b"), entry("c"), maxEntries = 2)
        assertEquals(listOf("b", "c") to 1L, counted.ids() to counted.droppedCount)
        // "é" takes 2 bytes in UTF-8, so the bodies weigh 4 + 2 = 6 and exactly fit maxBytes 6.
        // Adding "c" brings the total to 7, so the oldest entry "a" goes and "b" and "c" remain at
        // 3 bytes.
        val sized = queue(entry("a", body = "éé"), entry("b", body = "é"), maxBytes = 6)
        assertEquals(listOf("a", "b"), sized.ids())
        sized.add(entry("c"), now)
        assertEquals(listOf("b", "c"), sized.ids())
    }

    @Test fun batchLimits() {
        // From 60 queued entries a batch takes the first 50, in insertion order.
        assertEquals((1..50).map { "$it" }, queue(*Array(60) { entry("${it + 1}") }).batch(now).map { it.id })
        // "a" alone fits. Adding "b" would reach 70_002 body characters, and the batch then stops
        // without skipping ahead to the 1-byte "c".
        assertEquals(listOf("a"), queue(entry("a", body = "x".repeat(40_001)), entry("b", body = "x".repeat(30_001)), entry("c")).batch(now).map { it.id })
    }

    @Test fun acknowledge() {
        val q = queue(entry("a"), entry("b"), entry("c"))
        // Only an id found in both sets is removed: "b" goes, while "a" (first set only) and "c"
        // (second set only) stay.
        q.acknowledge(setOf("a", "b"), setOf("b", "c"))
        assertEquals(listOf("a", "c"), q.ids())
    }

    /**
     * A 30-second child slice ending at elapsed 31_000 and wall time now + 30_000, with continuity
     * id "k" and clock epoch 3 as the encoded fields below show.
     */
    private val slice = ForegroundSlice(1_000, 31_000, now, now + 30_000, 30, "a", true, "CHILD", "DEFAULT", "", 2, "k", 3,
        UsageObservation("FOREGROUND_APP", "PLAYING", false))
    /**
     * The bootId "b" here matches encode's default boot, so a fresh event and the encoder agree
     * unless a test changes one of them.
     */
    private val fresh = { JsonObject(mapOf("eventId" to JsonPrimitive("e"), "bootId" to JsonPrimitive("b"))) }
    private fun encode(s: ForegroundSlice = slice, boot: String = "b", prior: JsonObject? = null, continuity: Boolean = true,
        observation: Boolean = true, event: () -> JsonObject = fresh) = UsageWireEncoder.encode(s, boot, prior, continuity, observation, event)
    private fun JsonObject.usage() = getValue("usage").jsonObject

    @Test fun canUpload() {
        // At 0 only an event carrying an observation is refused. The same event at 1, an event
        // without an observation and an empty object all pass.
        assertEquals(listOf(false, true, true, true), listOf(UsageWireEncoder.canUpload(encode(), 0), UsageWireEncoder.canUpload(encode(), 1),
            UsageWireEncoder.canUpload(encode(observation = false), 0), UsageWireEncoder.canUpload(JsonObject(emptyMap()), 0)))
    }

    @Test fun newInterval() {
        val event = encode()
        val u = event.usage()
        // fromString throws unless intervalId parses as a UUID, so this line is itself the check.
        UUID.fromString(u.getValue("intervalId").jsonPrimitive.content)
        assertEquals(listOf("e", Instant.ofEpochMilli(now + 30_000).toString(), "31000"),
            listOf("eventId", "observedAt", "elapsedMs").map { event.getValue(it).jsonPrimitive.content })
        assertEquals(listOf("30", "ESTIMATED", "k", "3"),
            listOf("childChargeSeconds", "confidence", "continuityId", "clockEpoch").map { u.getValue(it).jsonPrimitive.content })
        assertEquals(JsonObject(mapOf("reason" to JsonPrimitive("FOREGROUND_APP"), "playbackEvidence" to JsonPrimitive("PLAYING"),
            "enforcementActive" to JsonPrimitive(false))), u["observation"])
    }

    @Test fun adultAndUnknownApp() {
        val u = encode(slice.copy(viewerCategory = "ADULT", known = false, app = null)).usage()
        // An adult slice is charged 0 child seconds, and an unknown app gives confidence UNKNOWN
        // with appPackage written as JSON null rather than left out.
        assertEquals(listOf(JsonPrimitive(0L), JsonPrimitive("UNKNOWN"), JsonNull), listOf(u["childChargeSeconds"], u["confidence"], u["appPackage"]))
    }

    @Test fun optionalFields() {
        // Turning continuity off drops continuityId, an empty continuity id also drops clockEpoch,
        // and turning observation off drops the observation object.
        assertEquals(listOf(false, false, false), listOf(encode(continuity = false).usage().containsKey("continuityId"),
            encode(slice.copy(continuityId = "")).usage().containsKey("clockEpoch"), encode(observation = false).usage().containsKey("observation")))
    }

    @Test fun matchingPriorExtended() {
        val prior = encode()
        val later = slice.copy(endElapsed = 61_000, endWall = now + 60_000, managedSeconds = 60, observation = UsageObservation("STANDBY", "NOT_APPLICABLE"))
        val merged = encode(later, prior = prior, continuity = false, observation = false, event = { JsonObject(mapOf("eventId" to JsonPrimitive("x"))) })
        // The merged event keeps the prior's intervalId, observation, continuityId "k" and eventId
        // "e", even though continuity and observation are off and the factory offers "x". It only
        // takes the new managedSeconds of 60.
        assertEquals(listOf(prior.usage()["intervalId"], prior.usage()["observation"], JsonPrimitive("k"), JsonPrimitive("e"), JsonPrimitive(60L)),
            listOf(merged.usage()["intervalId"], merged.usage()["observation"], merged.usage()["continuityId"], merged["eventId"], merged.usage()["managedSeconds"]))
        val bare = encode(continuity = false)
        // A prior without a continuity id still matches a slice carrying "z": the interval is
        // joined and continuityId stays absent.
        val joined = encode(slice.copy(continuityId = "z"), prior = bare)
        assertEquals(bare.usage()["intervalId"] to false, joined.usage()["intervalId"] to joined.usage().containsKey("continuityId"))
    }

    @Test fun unmatchedPriorStartsNewInterval() {
        val prior = encode()
        // A different boot, start elapsed, mode epoch, or a continuity id "z" against the prior's
        // "k" each gives a new intervalId.
        listOf(encode(boot = "c", prior = prior), encode(slice.copy(startElapsed = 2_000), prior = prior),
            encode(slice.copy(modeEpoch = 3), prior = prior), encode(slice.copy(continuityId = "z"), prior = prior))
            .forEach { assertNotEquals(prior.usage()["intervalId"], it.usage()["intervalId"]) }
    }
}

package app.tvinfo.agent

import android.os.Looper
import android.os.SystemClock
import app.tvinfo.core.Command
import app.tvinfo.core.Presentation
import app.tvinfo.core.ReminderRequest
import app.tvinfo.core.ServerClock
import app.tvinfo.core.TextContent
import app.tvinfo.core.protocolJson
import familyservice.FamilyService
import familyservice.Media
import java.time.Instant
import java.util.UUID
import kotlinx.serialization.decodeFromString
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSettings

/**
 * J7's command path from behind the licence check, one flow: a TV paired with the family service
 * stand-in that has received no service entitlement yet (no sync has run, as the code leaves it).
 * Commands go through NativeAgent's own path (journal accept, then execute, as the sync's loop
 * calls them); a media reminder on screen is then rechecked by the sync itself.
 */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class CommandGateTest {
    private val service = FamilyService("target/stand-in/keystore.p12", "stand-in").start()
    private val agent by lazy { NativeAgent(appContext()) }

    @After fun stop() { agent.stop(); service.stop() }

    private fun <T> field(name: String): T =
        @Suppress("UNCHECKED_CAST") (NativeAgent::class.java.getDeclaredField(name).apply { isAccessible = true }.get(agent) as T)

    private fun call(name: String, vararg args: Any?): Any? = NativeAgent::class.java.declaredMethods
        .single { it.name == name && it.parameterCount == args.size }.apply { isAccessible = true }.invoke(agent, *args)

    private fun command(startBefore: Instant, content: TextContent, seconds: Int = 10) = Command(
        UUID.randomUUID().toString(), "family-1", "tv-1", Instant.now().toString(), startBefore.toString(),
        startBefore.plusSeconds(90).toString(), ReminderRequest(content, Presentation("BANNER", seconds), 60, 0)
    )

    /** As the sync's command loop hands a new command on: accepted, RECEIVED, then executed. */
    private fun deliver(command: Command) {
        assertEquals("NEW", field<AgentJournal>("journal").accept(command))
        call("receipt", command.commandId, "RECEIVED", null, SystemClock.elapsedRealtime(), Instant.now().toString())
        call("execute", command)
    }

    @Test fun gateRefusalsAndMediaRevokedWhileShownEndInTheirReceipts() {
        ShadowSettings.setCanDrawOverlays(true)
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(3_000, 0) }
        // Pairing as the agent's tick runs it before credentials exist; the TV confirms.
        call("pairTick")
        service.joinPairing(service.pairingCodes().single(), "Lin family")
        call("pairTick")
        agent.confirm()
        waitForAgent("pairing") { NativeState(appContext()).read().has("credentials") }
        assertTrue(ServiceAuthority.get(appContext()).allowed())
        // The server time, as the sync sets it before commands are looked at.
        val elapsed = SystemClock.elapsedRealtime()
        assertTrue(field<ServerClock>("clock").sync(System.currentTimeMillis(), elapsed, elapsed))
        val journal = field<AgentJournal>("journal")
        val soon = Instant.now().plusSeconds(60)
        val cases = listOf(
            command(Instant.now().minusSeconds(5), TextContent("TEXT", "该休息了")) to ("EXPIRED" to "EXPIRED"),
            command(soon, TextContent("VIDEO", "该休息了")) to ("REJECTED" to "UNSUPPORTED"),
            command(soon, TextContent("TEXT", "该休息了"), seconds = 200) to ("REJECTED" to "INVALID_PAYLOAD"),
        )
        cases.forEach { deliver(it.first) }
        val receipts = generateSequence { journal.pending()?.also { journal.acknowledge(it.id) } }
            .filter { it.kind == "receipts" }.map { it.payload }.toList()
        assertEquals(cases.flatMap { (c, want) -> listOf(Triple(c.commandId, "RECEIVED", ""), Triple(c.commandId, want.first, want.second)) },
            receipts.map { Triple(it.getString("commandId"), it.getString("stage"), it.optString("reasonCode")) })
        assertEquals(List(cases.size) { listOf(1L, 2L) }.flatten(), receipts.map { it.getLong("receiptSeq") })
        // A final stage is kept: a redelivered command is not run again.
        cases.forEach { (c, want) -> assertEquals(want.first, journal.accept(c)) }
        assertTrue(LocalRig.overlays().isEmpty())

        // An audio reminder from the family is shown; the parent then withdraws its media.
        val id = service.queueReminder("AUDIO", "听一听", audio = Media(ByteArray(2048) { it.toByte() }, 3), displaySeconds = 60)
        val wire = (call("authenticated", "GET", "/v1/device/commands", null) as JSONObject).getJSONArray("items").getJSONObject(0)
        val reminder = protocolJson.decodeFromString<Command>(wire.toString())
        deliver(reminder)
        waitForAgent("the reminder on screen") { journal.stage(id) in listOf("DISPLAYED", "PLAYBACK_STARTED", "PLAYBACK_COMPLETED") }
        assertTrue(LocalRig.overlayShows("听一听"))
        service.revokeMedia(id)
        // The sync's media recheck (the stand-in's licence refusal arrives in the same sync).
        runCatching { call("tick") }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("UNKNOWN", journal.stage(id))
        assertFalse(LocalRig.overlayShows("听一听"))
        waitForAgent("the receipt at the family") { service.commandStage(id) == "UNKNOWN" }
        val last = service.receipts.map { it.body }.last { it.getString("commandId") == id }
        assertEquals("MEDIA_REVOKED_OR_EXPIRED", last.getString("reasonCode"))
        assertFalse(ServiceAuthority.get(appContext()).allowed())
    }
}

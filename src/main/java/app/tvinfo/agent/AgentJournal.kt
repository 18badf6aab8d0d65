/*
 * Keeps the agent's durable state in SQLite: received commands with a content hash, stage and
 * receipt counter, a shared outbox of receipts and events, and a separate queue for usage
 * intervals. Commands advance through accept, then receipt calls and intent, and each receipt
 * writes an outbox row and bumps the command's sequence in one transaction. Usage events enter
 * through usage, usually via commitUsage, which also stores a per-device checkpoint. They are
 * screened against per-boot cursors and a per-device last wall end, then either queued or
 * quarantined. Counters in usage_meta record every outcome and are read back by usageDiagnostics,
 * while pending/acknowledge and pendingUsage/acknowledgeUsage drain the two queues oldest first.
 */
package app.tvinfo.agent

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import app.tvinfo.core.Command
import app.tvinfo.core.protocolJson
import java.security.MessageDigest
import java.time.Instant
import kotlinx.serialization.encodeToString
import org.json.JSONObject

/**
 * Schema version 4; the helper creates or upgrades the database lazily on the first
 * readableDatabase or writableDatabase access.
 */
class AgentJournal(context: Context, databaseName: String = "agent-journal.db") :
    SQLiteOpenHelper(context, databaseName, null, 4) {
    /**
     * Builds the full version-4 schema for a new install; the usage and receipt helpers use IF NOT
     * EXISTS so onUpgrade can call the same code.
     */
    override fun onCreate(database: SQLiteDatabase) {
        // payload is nullable because receipts to some stages clear it; seq counts receipts
        // written for the command and starts at 0.
        database.execSQL(
            "CREATE TABLE commands(id TEXT PRIMARY KEY, payload TEXT, hash TEXT NOT NULL, " +
                "stage TEXT NOT NULL, seq INTEGER NOT NULL DEFAULT 0)",
        )
        // One FIFO queue for both receipts and events, told apart by kind; AUTOINCREMENT ids give
        // the order pending reads.
        database.execSQL(
            "CREATE TABLE outbox(id INTEGER PRIMARY KEY AUTOINCREMENT, kind TEXT NOT NULL, " +
                "payload TEXT NOT NULL)",
        )
        usageTables(database)
        usageEvidenceTables(database)
        receiptFailureTable(database)
    }

    /**
     * usage_outbox holds accepted usage events with their end time in epoch millis for expiry;
     * usage_meta holds integer counters and each device's lastEnd.
     */
    private fun usageTables(database: SQLiteDatabase) {
        database.execSQL(
            "CREATE TABLE IF NOT EXISTS usage_outbox(id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "payload TEXT NOT NULL,ended_at INTEGER NOT NULL,device_id TEXT NOT NULL)",
        )
        database.execSQL("CREATE TABLE IF NOT EXISTS usage_meta(key TEXT PRIMARY KEY,value INTEGER NOT NULL)")
    }

    /**
     * The id column takes the outbox id of the rejected receipt, so quarantineReceipt keeps the
     * original id.
     */
    private fun receiptFailureTable(database: SQLiteDatabase) {
        database.execSQL(
            "CREATE TABLE IF NOT EXISTS rejected_receipts(id INTEGER PRIMARY KEY," +
                "payload TEXT NOT NULL,reason TEXT NOT NULL)",
        )
    }

    /**
     * usage_cursors keeps one row per device and boot describing the last queued interval;
     * usage_checkpoint keeps one row per device regardless of boot.
     */
    private fun usageEvidenceTables(database: SQLiteDatabase) {
        database.execSQL(
            "CREATE TABLE IF NOT EXISTS usage_cursors(device_id TEXT NOT NULL," +
                "boot_id TEXT NOT NULL,elapsed_end_ms INTEGER NOT NULL," +
                "wall_end_ms INTEGER NOT NULL,interval_id TEXT NOT NULL," +
                "hash TEXT NOT NULL,seq INTEGER NOT NULL,PRIMARY KEY(device_id,boot_id))",
        )
        database.execSQL(
            "CREATE TABLE IF NOT EXISTS usage_quarantine(id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "device_id TEXT NOT NULL,reason TEXT NOT NULL,payload TEXT NOT NULL)",
        )
        database.execSQL(
            "CREATE TABLE IF NOT EXISTS usage_checkpoint(device_id TEXT PRIMARY KEY," +
                "boot_id TEXT NOT NULL,payload TEXT NOT NULL)",
        )
    }

    /**
     * Returns the device's checkpoint only when it was stored for this boot, and null when there
     * is none.
     */
    fun usageCheckpoint(device: String, boot: String): JSONObject? {
        val stored = readableDatabase.rawQuery(
            "SELECT boot_id,payload FROM usage_checkpoint WHERE device_id=?",
            arrayOf(device),
        ).use { cursor ->
            if (cursor.moveToFirst()) {
                cursor.getString(0) to JSONObject(cursor.getString(1))
            } else {
                null
            }
        } ?: return null
        if (stored.first == boot) {
            return stored.second
        }
        // A checkpoint from an earlier boot is flushed as a finished event and reset for this boot.
        commitUsage(
            device,
            boot,
            listOfNotNull(stored.second.optJSONObject("event")),
            JSONObject(),
        )
        // The flush stored an empty checkpoint under the new boot, so this returns null now, but a
        // second call for the same boot returns that empty object.
        return null
    }

    /**
     * Runs each event through usage and then replaces the device checkpoint. usage's own
     * transaction nests inside this one, so an exception in any event rolls back all events and
     * the checkpoint together.
     */
    fun commitUsage(device: String, boot: String, events: List<JSONObject>, checkpoint: JSONObject) {
        val database = writableDatabase
        database.beginTransaction()
        try {
            events.forEach {
                val usage = it.getJSONObject("usage")
                // The event's usage.endedAt must be an ISO-8601 instant; Instant.parse throws
                // otherwise and aborts the whole commit.
                usage(it, Instant.parse(usage.getString("endedAt")).toEpochMilli(), device)
            }
            database.insertWithOnConflict(
                "usage_checkpoint",
                null,
                ContentValues().apply {
                    put("device_id", device)
                    put("boot_id", boot)
                    put("payload", checkpoint.toString())
                },
                SQLiteDatabase.CONFLICT_REPLACE,
            ).also { check(it != -1L) }
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
    }

    /**
     * Each step runs when the old version predates it, so a version-1 database gets all three;
     * commands and outbox are left as they are.
     */
    override fun onUpgrade(database: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 2) usageTables(database)
        if (oldVersion < 3) receiptFailureTable(database)
        if (oldVersion < 4) usageEvidenceTables(database)
    }

    /**
     * Moves one receipts outbox row into rejected_receipts with code as the reason and queues the
     * diagnostic as an event. If id is not a receipts row, nothing is written, not even the
     * diagnostic.
     */
    fun quarantineReceipt(id: Long, code: String, diagnostic: JSONObject) {
        val database = writableDatabase
        database.beginTransaction()
        try {
            val payload = database.rawQuery(
                "SELECT payload FROM outbox WHERE id=? AND kind='receipts'",
                arrayOf(id.toString()),
            ).use { cursor ->
                if (cursor.moveToFirst()) {
                    cursor.getString(0)
                } else {
                    null
                }
            }
            if (payload != null) {
                // An id already present in rejected_receipts makes this throw, rolling back the
                // whole move.
                database.insertOrThrow(
                    "rejected_receipts",
                    null,
                    ContentValues().apply {
                        put("id", id)
                        put("payload", payload)
                        put("reason", code)
                    },
                )
                database.delete("outbox", "id=?", arrayOf(id.toString()))
                // Keeps only the 64 highest ids, so older rejected receipts are lost.
                database.execSQL(
                    "DELETE FROM rejected_receipts WHERE id NOT IN " +
                        "(SELECT id FROM rejected_receipts ORDER BY id DESC LIMIT 64)",
                )
                // The diagnostic gets a new, higher outbox id, so it is delivered after everything
                // already queued.
                database.insertOrThrow(
                    "outbox",
                    null,
                    ContentValues().apply {
                        put("kind", "events")
                        put("payload", diagnostic.toString())
                    },
                )
            }
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
    }

    /**
     * Classifies one usage event as duplicate, quarantined or queued. The event needs bootId, seq
     * and usage.startedAt, elapsedStartMs, elapsedEndMs and intervalId; a missing field throws
     * JSONException and rolls back.
     */
    fun usage(event: JSONObject, endedAt: Long, deviceId: String) {
        val database = writableDatabase
        database.beginTransaction()
        try {
            val usage = event.getJSONObject("usage")
            val wallStart = Instant.parse(usage.getString("startedAt")).toEpochMilli()
            val bootId = event.getString("bootId")
            // The hash covers the whole serialized event, so any change in any field, even with
            // the same intervalId, counts as new content.
            val payloadHash = MessageDigest.getInstance("SHA-256")
                .digest(event.toString().toByteArray())
                .joinToString("") { "%02x".format(it.toInt() and 0xff) }
            val previous = database.rawQuery(
                "SELECT elapsed_end_ms,wall_end_ms,interval_id,hash,seq FROM usage_cursors " +
                    "WHERE device_id=? AND boot_id=?",
                arrayOf(deviceId, bootId),
            ).use { cursor ->
                if (cursor.moveToFirst()) {
                    UsageCursor(
                        cursor.getLong(0),
                        cursor.getLong(1),
                        cursor.getString(2),
                        cursor.getString(3),
                        cursor.getLong(4),
                    )
                } else {
                    null
                }
            }
            // The same interval with the same content was already recorded.
            if (previous != null && previous.interval == usage.getString("intervalId") && previous.hash == payloadHash) {
                // A duplicate is counted but not measured, and neither the queue nor the cursors
                // change.
                usageCount(database, "duplicate", usage.optLong("managedSeconds"))
                database.setTransactionSuccessful()
                return
            }
            // Defaults to 0, so the first event for a device only meets the wall-clock check when
            // its startedAt is before the epoch.
            val lastEnd = database.rawQuery(
                "SELECT value FROM usage_meta WHERE key=?",
                arrayOf("lastEnd:$deviceId"),
            ).use { cursor ->
                if (cursor.moveToFirst()) {
                    cursor.getLong(0)
                } else {
                    0L
                }
            }
            // Every event measured here is later counted as either quarantined or queued, unless
            // an exception rolls everything back.
            usageCount(database, "measured", usage.optLong("managedSeconds"))
            // The first matching rule wins. If the cursor holds elapsedEnd 5000 and seq 7, an
            // event with elapsedStart 4000 is MONOTONIC_OVERLAP even if it also overlaps lastEnd.
            // The monotonic rule only compares within one boot, and the wall-clock rule spans all
            // boots of the device.
            val quarantineCode = when {
                usage.getLong("elapsedEndMs") <= usage.getLong("elapsedStartMs") || endedAt <= wallStart ->
                    "INVALID_INTERVAL"
                previous != null &&
                    (usage.getLong("elapsedStartMs") < previous.elapsed || event.getLong("seq") <= previous.seq) ->
                    "MONOTONIC_OVERLAP"
                wallStart < lastEnd -> "WALL_CLOCK_OVERLAP"
                else -> ""
            }
            // An empty code means the event passed every check.
            if (quarantineCode.isNotEmpty()) {
                quarantineUsage(database, deviceId, event.toString(), quarantineCode)
                database.setTransactionSuccessful()
                return
            }
            database.insertOrThrow(
                "usage_outbox",
                null,
                ContentValues().apply {
                    put("payload", event.toString())
                    put("ended_at", endedAt)
                    put("device_id", deviceId)
                },
            )
            // Reaching here implies wallStart >= lastEnd and endedAt > wallStart, so the stored
            // lastEnd only grows.
            database.execSQL("INSERT OR REPLACE INTO usage_meta(key,value) VALUES(?,?)", arrayOf<Any>("lastEnd:$deviceId", endedAt))
            // Replaces this boot's cursor, so the next event of the boot is compared with this
            // one.
            database.execSQL(
                "INSERT OR REPLACE INTO usage_cursors(device_id,boot_id,elapsed_end_ms," +
                    "wall_end_ms,interval_id,hash,seq) VALUES(?,?,?,?,?,?,?)",
                arrayOf<Any>(
                    deviceId,
                    bootId,
                    usage.getLong("elapsedEndMs"),
                    endedAt,
                    usage.getString("intervalId"),
                    payloadHash,
                    event.getLong("seq"),
                ),
            )
            usageCount(database, "queued", usage.optLong("managedSeconds"))
            // Only the newest 10000 queued records are kept; older ones are quarantined.
            val keepFrom = database.rawQuery(
                "SELECT id FROM usage_outbox ORDER BY id DESC LIMIT 1 OFFSET 9999",
                null,
            ).use { if (it.moveToFirst()) it.getLong(0) else null }
            // The cap counts rows of every device. With 10005 rows, OFFSET 9999 finds the 10000th
            // newest id, and the five lower ids are quarantined under their own device and then
            // deleted.
            if (keepFrom != null) {
                val expired = database.rawQuery("SELECT device_id,payload FROM usage_outbox WHERE id<?", arrayOf(keepFrom.toString())).use { cursor ->
                    buildList { while (cursor.moveToNext()) add(cursor.getString(0) to cursor.getString(1)) }
                }
                // Because the quarantine keeps only 64 rows, large evictions mostly survive only
                // as counters.
                expired.forEach { (evicted, payload) -> quarantineUsage(database, evicted, payload, "QUEUE_OVERFLOW") }
                database.delete("usage_outbox", "id<?", arrayOf(keepFrom.toString()))
            }
            // Keeps 512 cursors ranked by rowid; a boot whose cursor is dropped loses duplicate
            // and monotonic checks for its later events.
            database.execSQL(
                "DELETE FROM usage_cursors WHERE rowid NOT IN " +
                    "(SELECT rowid FROM usage_cursors ORDER BY rowid DESC LIMIT 512)",
            )
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
    }

    /**
     * Bumps two counters per key. For key queued and 120 seconds, usage:queuedCount gains 1 and
     * usage:queuedSeconds gains 120; INSERT OR IGNORE first creates a missing counter at 0.
     */
    private fun usageCount(database: SQLiteDatabase, key: String, seconds: Long) {
        listOf("Count" to 1L, "Seconds" to seconds).forEach { (suffix, increment) ->
            val meta = "usage:$key$suffix"
            database.execSQL("INSERT OR IGNORE INTO usage_meta(key,value) VALUES(?,0)", arrayOf(meta))
            database.execSQL("UPDATE usage_meta SET value=value+? WHERE key=?", arrayOf<Any>(increment, meta))
        }
    }

    /**
     * Counts the event both under quarantined and under its reason, using 0 seconds when the
     * payload has no usage object.
     */
    private fun quarantineUsage(database: SQLiteDatabase, deviceId: String, payload: String, reason: String) {
        val usage = JSONObject(payload).optJSONObject("usage")
        val seconds = usage?.optLong("managedSeconds") ?: 0L
        usageCount(database, "quarantined", seconds)
        usageCount(database, reason, seconds)
        database.insertOrThrow(
            "usage_quarantine",
            null,
            ContentValues().apply {
                put("device_id", deviceId)
                put("reason", reason)
                put("payload", payload)
            },
        )
        // Only the newest 64 quarantined payloads are kept.
        database.execSQL(
            "DELETE FROM usage_quarantine WHERE id NOT IN " +
                "(SELECT id FROM usage_quarantine ORDER BY id DESC LIMIT 64)",
        )
    }

    /**
     * Counter keys lose their prefix, so usage:queuedCount becomes queuedCount. lastEnd entries
     * and the unprefixed rejected counter are not included, while the pending and buffered totals
     * are computed from the stored rows.
     */
    fun usageDiagnostics(): JSONObject {
        val result = JSONObject()
        readableDatabase.rawQuery("SELECT key,value FROM usage_meta WHERE key LIKE 'usage:%'", null).use { cursor ->
            while (cursor.moveToNext()) result.put(cursor.getString(0).removePrefix("usage:"), cursor.getLong(1))
        }
        var count = 0L
        var seconds = 0L
        readableDatabase.rawQuery("SELECT payload FROM usage_outbox", null).use { cursor ->
            while (cursor.moveToNext()) {
                count += 1
                // Rows reach usage_outbox only through usage, which already required a usage
                // object.
                seconds += JSONObject(cursor.getString(0)).getJSONObject("usage").optLong("managedSeconds")
            }
        }
        result.put("pendingCount", count).put("pendingSeconds", seconds)
        // Reused for the checkpoint total, so bufferedSeconds excludes queued seconds.
        seconds = 0
        readableDatabase.rawQuery("SELECT payload FROM usage_checkpoint", null).use { cursor ->
            while (cursor.moveToNext()) {
                val event = JSONObject(cursor.getString(0)).optJSONObject("event")
                seconds += event?.optJSONObject("usage")?.optLong("managedSeconds") ?: 0L
            }
        }
        result.put("bufferedSeconds", seconds)
        readableDatabase.rawQuery("SELECT COUNT(*) FROM usage_quarantine", null).use { cursor ->
            if (cursor.moveToFirst()) result.put("retainedQuarantineCount", cursor.getLong(0))
        }
        return result
    }

    /**
     * Returns the device's oldest queued usage event. When trustedWall is given, stale rows are
     * quarantined first.
     */
    fun pendingUsage(deviceId: String, trustedWall: Long? = null): Pending? {
        // Records older than 30 days before the trusted wall time are quarantined as expired.
        val notBefore = trustedWall?.minus(30L * 24 * 60 * 60 * 1_000)
        if (notBefore != null) {
            val database = writableDatabase
            database.beginTransaction()
            try {
                // At most 100 expired rows are quarantined per call; the rest stay in the queue
                // until later calls.
                val expired = database.rawQuery("SELECT id,payload FROM usage_outbox WHERE device_id=? AND ended_at<? ORDER BY id LIMIT 100", arrayOf(deviceId, notBefore.toString())).use { cursor ->
                    buildList { while (cursor.moveToNext()) { add(cursor.getLong(0)); quarantineUsage(database, deviceId, cursor.getString(1), "QUEUE_EXPIRED") }}
                }
                expired.forEach { database.delete("usage_outbox", "id=?", arrayOf(it.toString())) }
                database.setTransactionSuccessful()
            } finally {
                database.endTransaction()
            }
        }
        // The same cutoff also filters the read, so expired rows beyond the first 100 are never
        // returned.
        val extra = if (notBefore == null) "" else " AND ended_at>=?"
        val args = if (notBefore == null) arrayOf(deviceId) else arrayOf(deviceId, notBefore.toString())
        // The kind is "events", but the id belongs to usage_outbox and must be confirmed with
        // acknowledgeUsage, not acknowledge.
        return readableDatabase.rawQuery(
            "SELECT id,payload FROM usage_outbox WHERE device_id=?$extra ORDER BY id LIMIT 1",
            args,
        ).use { if (it.moveToFirst()) Pending(it.getLong(0), "events", JSONObject(it.getString(1))) else null }
    }

    /**
     * Removes one queued usage event, counting it as accepted or quarantining it under reason. For
     * an unknown id the delete does nothing, yet a rejection still bumps the rejected counter.
     */
    fun acknowledgeUsage(id: Long, rejected: Boolean = false, reason: String = "SERVER_REJECTED") {
        val database = writableDatabase
        database.beginTransaction()
        try {
            database.rawQuery("SELECT device_id,payload FROM usage_outbox WHERE id=?", arrayOf(id.toString())).use { cursor ->
                if (cursor.moveToFirst()) {
                    if (rejected) quarantineUsage(database, cursor.getString(0), cursor.getString(1), reason) else usageCount(database, "accepted", JSONObject(cursor.getString(1)).getJSONObject("usage").optLong("managedSeconds"))
                }
            }
            database.delete("usage_outbox", "id=?", arrayOf(id.toString()))
            if (rejected) {
                // This counter lacks the usage: prefix, so usageDiagnostics does not report it.
                database.execSQL("INSERT OR IGNORE INTO usage_meta(key,value) VALUES('rejected',0)")
                database.execSQL("UPDATE usage_meta SET value=value+1 WHERE key='rejected'")
            }
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
    }

    /**
     * Returns the stored stage when the same command is delivered again with the same content,
     * throws COMMAND_CONTENT_CHANGED when the content differs, and otherwise stores the command as
     * NEW.
     */
    fun accept(command: Command): String {
        // The hash is taken over a copy with a fixed stage so redelivery of the same command matches.
        val neutral = command.copy(status = "ACCEPTED")
        val payload = protocolJson.encodeToString(neutral)
        // Produces a 64-character lowercase hex SHA-256 string that is compared with the stored
        // hash.
        val hash = MessageDigest.getInstance("SHA-256").digest(payload.toByteArray())
            .joinToString("") { "%02x".format(it) }
        readableDatabase.rawQuery(
            "SELECT stage,hash FROM commands WHERE id=?",
            arrayOf(command.commandId),
        ).use { if (it.moveToFirst()) return if (it.getString(1) == hash) it.getString(0) else error("COMMAND_CONTENT_CHANGED") }
        // A NEW command cannot take intent yet; a RECEIVED receipt has to come first.
        writableDatabase.insertOrThrow("commands", null, ContentValues().apply {
            put("id", command.commandId)
            put("payload", payload)
            put("hash", hash)
            put("stage", "NEW")
        })
        return "NEW"
    }

    /**
     * Null when the command id was never accepted.
     */
    fun stage(id: String): String? = readableDatabase.rawQuery(
        "SELECT stage FROM commands WHERE id=?",
        arrayOf(id),
    ).use { if (it.moveToFirst()) it.getString(0) else null }

    /**
     * Only RECEIVED moves to INTENT; a missing command or any other stage updates zero rows and
     * the check throws IllegalStateException.
     */
    fun intent(id: String) {
        check(writableDatabase.update("commands", ContentValues().apply {
            put("stage", "INTENT")
        }, "id=? AND stage='RECEIVED'", arrayOf(id)) == 1)
    }

    /**
     * Queues a receipt and moves the command to the given stage in one transaction. An unknown id
     * fails the check, and a command in a final stage returns early with nothing written.
     */
    fun receipt(
        id: String,
        stage: String,
        observed: String,
        boot: String,
        elapsed: Long,
        reason: String? = null,
    ) {
        val database = writableDatabase
        database.beginTransaction()
        try {
            val sequence = database.rawQuery(
                "SELECT seq,stage FROM commands WHERE id=?",
                arrayOf(id),
            ).use { cursor ->
                check(cursor.moveToFirst())
                // Commands in a final stage take no further receipts.
                if (cursor.getString(1) in setOf("COMPLETED", "REJECTED", "EXPIRED", "FAILED", "UNKNOWN")) return
                (cursor.getLong(0) + 1).also {
                    // COMPLETED is allowed only from these four stages; from RECEIVED or INTENT
                    // the check throws and rolls back.
                    if (stage == "COMPLETED") {
                        check(
                            cursor.getString(1) in setOf(
                                "DISPLAYED",
                                "PLAYBACK_STARTED",
                                "PLAYBACK_COMPLETED",
                                "DEGRADED",
                            ),
                        )
                    }
                }
            }
            // Receipts share the outbox with events, so pending delivers them in the order they
            // were written.
            database.insertOrThrow("outbox", null, ContentValues().apply {
                put("kind", "receipts")
                put("payload", JSONObject().put("commandId", id).put("receiptSeq", sequence)
                    .put("stage", stage).put("observedAt", observed)
                    .put("bootId", boot).put("elapsedMs", elapsed).apply {
                        reason?.let { put("reasonCode", it) }
                    }.toString())
            })
            database.update("commands", ContentValues().apply {
                put("stage", stage)
                put("seq", sequence)
                // Any stage outside this set, including the final ones, clears the stored payload;
                // the hash and stage remain for matching redeliveries.
                if (stage !in setOf(
                        "RECEIVED",
                        "DISPLAYED",
                        "PLAYBACK_STARTED",
                        "PLAYBACK_COMPLETED",
                        "DEGRADED",
                    )
                ) putNull("payload")
            }, "id=?", arrayOf(id))
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
    }

    /**
     * Lists commands that reached INTENT or a display or playback stage without a final stage; NEW
     * and RECEIVED are not included.
     */
    fun interrupted(): List<String> = readableDatabase.rawQuery(
        "SELECT id FROM commands WHERE stage IN ('INTENT','DISPLAYED','PLAYBACK_STARTED'," +
            "'PLAYBACK_COMPLETED','DEGRADED')",
        null,
    ).use { cursor -> buildList { while (cursor.moveToNext()) add(cursor.getString(0)) } }

    /**
     * Queued behind every receipt and event already in the outbox.
     */
    fun event(payload: JSONObject) {
        writableDatabase.insertOrThrow("outbox", null, ContentValues().apply {
            put("kind", "events")
            put("payload", payload.toString())
        })
    }

    /**
     * Oldest outbox row of either kind, or null when the outbox is empty.
     */
    fun pending(): Pending? = readableDatabase.rawQuery(
        "SELECT id,kind,payload FROM outbox ORDER BY id LIMIT 1",
        null,
    ).use {
        if (!it.moveToFirst()) return null
        Pending(it.getLong(0), it.getString(1), JSONObject(it.getString(2)))
    }

    /**
     * Drops every queued outbound record and marks each non-final command UNKNOWN, which receipt
     * treats as final. usage_cursors and usage_meta stay, so counters and overlap checks carry on.
     */
    fun discardCloudQueue() {
        val database = writableDatabase
        database.beginTransaction()
        try {
            database.delete("outbox", null, null)
            database.delete("usage_outbox", null, null)
            database.delete("rejected_receipts", null, null)
            database.delete("usage_checkpoint", null, null)
            database.delete("usage_quarantine", null, null)
            database.execSQL(
                "UPDATE commands SET payload=NULL,stage='UNKNOWN' WHERE stage NOT IN " +
                    "('COMPLETED','REJECTED','EXPIRED','FAILED','UNKNOWN')",
            )
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
    }

    /**
     * Only for ids from pending; usage ids from pendingUsage belong to usage_outbox.
     */
    fun acknowledge(id: Long) {
        writableDatabase.delete("outbox", "id=?", arrayOf(id.toString()))
    }

    /**
     * id refers to whichever table produced the item, outbox or usage_outbox.
     */
    data class Pending(val id: Long, val kind: String, val payload: JSONObject)

    /**
     * Snapshot of a usage_cursors row; elapsed is the previous interval's elapsedEndMs.
     */
    private data class UsageCursor(
        val elapsed: Long,
        val wall: Long,
        val interval: String,
        val hash: String,
        val seq: Long,
    )
}

package app.tvinfo.core

class TelemetryQueue(private val maxEntries: Int = 500, private val maxBytes: Int = 500 * 1024) {
    private val entries = mutableListOf<TelemetryQueueEntry>()
    var droppedCount = 0L
        private set
    var scope = ""
        private set

    fun restoreDropped(value: Long) { droppedCount = value.coerceIn(0, 1_000_000_000) }
    fun consumeDropped(value: Long) { droppedCount = (droppedCount - value).coerceAtLeast(0) }
    fun switchScope(value: String) {
        // Changing scope discards queued entries and resets the drop count.
        if (scope != value) { entries.clear(); droppedCount = 0; scope = value }
    }
    fun add(entry: TelemetryQueueEntry, now: Long) { entries += entry; prune(now) }

    // Drops entries older than a week or more than five minutes ahead, then the oldest ones until the limits hold.
    fun prune(now: Long) {
        val sizeBefore = entries.size
        entries.removeAll { it.at < now - 7 * 24 * 60 * 60_000L || it.at > now + 5 * 60_000L }
        while (entries.isNotEmpty() && (entries.size > maxEntries || entries.sumOf { it.body.toByteArray().size } > maxBytes)) entries.removeAt(0)
        // Counts every entry removed in this pass, capped at one billion like restoreDropped.
        droppedCount = (droppedCount + sizeBefore - entries.size).coerceAtMost(1_000_000_000)
    }

    // Up to 50 entries whose bodies, plus a 256-byte envelope and one separator byte each, fit in 63000 bytes.
    fun batch(now: Long): List<TelemetryQueueEntry> {
        prune(now)
        var size = 256
        // takeWhile stops at the first overflowing entry, e.g. 256 + 40001 fits but adding 30001
        // reaches 70258, so one entry goes.
        return entries.take(50).takeWhile { entry -> size += entry.body.toByteArray().size + 1; size <= 63_000 }
    }

    fun acknowledge(sent: Set<String>, acknowledged: Set<String>) {
        // Entries sent but not acknowledged stay queued.
        entries.removeAll { it.id in sent && it.id in acknowledged }
    }

    fun clear() { entries.clear(); droppedCount = 0 }
    fun all(): List<TelemetryQueueEntry> = entries.toList()
}

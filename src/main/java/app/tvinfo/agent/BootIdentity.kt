/*
 * Keeps a persistent boot id and a monotonic event counter in private SharedPreferences. Both are
 * reset when no id is stored or the system boot count changes. Construction does that reset under
 * a process-wide lock, which event(), observeBoot() and bootEnqueued() also share, so counter
 * updates never interleave. A boot observation stays stored as pendingBoot until bootEnqueued()
 * clears it.
 */
package app.tvinfo.agent

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import android.provider.Settings
import java.time.Instant
import java.util.UUID
import org.json.JSONObject

class BootIdentity(context: Context) {
    private val prefs = context.getSharedPreferences("boot-observations", Context.MODE_PRIVATE)

    /** 优先使用系统 boot_count；读取失败或缺失时为 -1。 */
    private val bootCount = runCatching {
        Settings.Global.getInt(context.contentResolver, Settings.Global.BOOT_COUNT, -1)
    }.getOrDefault(-1)

    init {
        synchronized(lock) {
            val invalidOldInstance = !prefs.contains("bootId")
            // Example: the stored count is 12 and the system reports 13, so a new id is created
            // and seq restarts at 0. When boot_count is unreadable (-1), only a missing bootId
            // causes a reset.
            val newVerifiedBoot = bootCount >= 0 && prefs.getInt("bootCount", -1) != bootCount
            if (invalidOldInstance || newVerifiedBoot) {
                // 落盘的开机记录一并清理。
                check(prefs.edit()
                    .putString("bootId", UUID.randomUUID().toString())
                    .putInt("bootCount", bootCount)
                    .putLong("seq", 0)
                    .remove("pendingBoot")
                    .commit())
            }
        }
    }

    /** 读取当前持久 boot_instance_id；初始化已保证其存在。 */
    val id: String get() = prefs.getString("bootId", null)!!

    /** 表示可用数字判定新开机；false 只能证明本流程进程。 */
    val verifiedBoot: Boolean get() = bootCount >= 0

    /** 选择权威身份：可验证开机时用 bootId，否则用进程标识。 */
    val authorityId: String get() = if (verifiedBoot) id else processId

    /** 生成事件并持久化性单调序号，保证并发上报时不复用同一Seq。 */
    fun event(kind: String, observed: String = Instant.now().toString(), elapsed: Long = SystemClock.elapsedRealtime()): JSONObject =
        synchronized(lock) {
            // The new seq is committed synchronously before the event is built, so a crash
            // afterwards skips a number rather than reusing it. check throws if the commit fails.
            val seq = prefs.getLong("seq", 0) + 1
            check(prefs.edit().putLong("seq", seq).commit())
            JSONObject()
            .put("eventId", UUID.randomUUID().toString())
            .put("bootId", id)
            .put("seq", seq)
            .put("kind", kind)
            .put("observedAt", observed)
            .put("elapsedMs", elapsed)
        }

    // 记录一次待补传的开机观察事件；已有待处理记录时不覆盖。
    fun observeBoot() = synchronized(lock) {
        if (prefs.getString("pendingBoot", null) == null) {
            val event = event("BOOT_OBSERVED").put(
                "reasonCode", "WALL_CLOCK_AT_SYSTEM_BROADCAST"
            )
            check(prefs.edit().putString("pendingBoot", event.toString()).commit())
        }
    }

    /** 返回尚未确认送达的开机观察对象。 */
    fun pendingBoot(): JSONObject? = prefs.getString("pendingBoot", null)?.let { JSONObject(it) }

    /** 开机事件顺利进入事件队列后清空待处理标记。 */
    fun bootEnqueued() = synchronized(lock) { check(prefs.edit().remove("pendingBoot").commit()) }

    companion object {
        /**
         * This is random for each process, so when the boot count is unavailable, authorityId
         * changes on every process start.
         */
        private val processId = UUID.randomUUID().toString()
        // 进程内事件序号的唯一锁对象，避免多个会话并发写时复用同一Seq。
        private val lock = Any()
    }
}

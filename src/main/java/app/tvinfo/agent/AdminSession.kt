package app.tvinfo.agent

import android.os.SystemClock

// A five-minute write window is granted only while the generation is unchanged.
object AdminSession {
  @Volatile var generation = 0L
    private set
  @Volatile private var until = 0L

  @Synchronized fun grantIfCurrent(expectedGeneration: Long): Boolean {
    if (generation != expectedGeneration) return false
    until = SystemClock.elapsedRealtime() + 300_000
    return true
  }

  /**
   * Bumping the generation makes grantIfCurrent reject any grant prepared before this clear.
   */
  @Synchronized fun clear() { until = 0; generation += 1 }
  fun valid() = SystemClock.elapsedRealtime() < until
}

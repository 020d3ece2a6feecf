/*
 * Keeps process-wide counts of 403 responses in atomic counters, separating the choir-related ones
 * and tallying recoveries that were triggered or skipped. Each record method bumps its counter,
 * writes a warning line through safeForbiddenLog, then logs a fresh snapshot of all four counters.
 * snapshot reads the counters one by one, so under concurrent updates its values may not all come
 * from a single instant.
 */
package com.quatetra.app.network

import android.util.Log
import java.util.concurrent.atomic.AtomicInteger

object Forbidden403Telemetry {
    private val total403Count = AtomicInteger(0)
    private val choir403Count = AtomicInteger(0)
    private val recoveryTriggeredCount = AtomicInteger(0)
    private val recoverySkippedCount = AtomicInteger(0)

    /**
     * Through these calls choir403Count never exceeds total403Count, since it only rises together
     * with a total increment when the analysis marks the event choir-related.
     */
    fun recordDetection(event: ForbiddenApiEvent, analysis: ForbiddenChoirAccessAnalysis) {
        total403Count.incrementAndGet()
        if (analysis.isChoirRelated) {
            choir403Count.incrementAndGet()
        }
        safeForbiddenLog(
            "Forbidden403",
            "403 detected | endpoint=${event.path} | choirId=${event.requestChoirId ?: "none"} | choirRelated=${analysis.isChoirRelated} | reason=${analysis.reason}"
        )
        logStats()
    }

    fun recordRecoveryTriggered(event: ForbiddenApiEvent) {
        recoveryTriggeredCount.incrementAndGet()
        safeForbiddenLog(
            "Forbidden403",
            "403 recovery | triggered=true | endpoint=${event.path} | choirId=${event.requestChoirId ?: "none"}"
        )
        logStats()
    }

    fun recordRecoverySkipped(event: ForbiddenApiEvent, reason: String) {
        recoverySkippedCount.incrementAndGet()
        safeForbiddenLog(
            "Forbidden403",
            "403 recovery | triggered=false | skipped=true | reason=$reason | endpoint=${event.path} | choirId=${event.requestChoirId ?: "none"}"
        )
        logStats()
    }

    fun snapshot(): Forbidden403Stats {
        return Forbidden403Stats(
            total403Count = total403Count.get(),
            choir403Count = choir403Count.get(),
            recoveryTriggeredCount = recoveryTriggeredCount.get(),
            recoverySkippedCount = recoverySkippedCount.get()
        )
    }

    /**
     * Outside this method the counters only grow; it zeroes all four so tests start from a known
     * state.
     */
    fun resetForTests() {
        total403Count.set(0)
        choir403Count.set(0)
        recoveryTriggeredCount.set(0)
        recoverySkippedCount.set(0)
    }

    /**
     * For example, after one choir-related detection and one triggered recovery this logs total=1
     * choir=1 recovery=1 skipped=0.
     */
    private fun logStats() {
        val stats = snapshot()
        safeForbiddenLog(
            "Forbidden403",
            "403 stats | total=${stats.total403Count} choir=${stats.choir403Count} recovery=${stats.recoveryTriggeredCount} skipped=${stats.recoverySkippedCount}"
        )
    }
}

// Logging must never break the request path, so a failing logger is ignored.
internal fun safeForbiddenLog(tag: String, message: String) {
    runCatching { Log.w(tag, message) }
}

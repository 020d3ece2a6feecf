/*
 * Holds the four 403 counter values returned by Forbidden403Telemetry.snapshot.
 */
package com.quatetra.app.network

data class Forbidden403Stats(
    val total403Count: Int,
    val choir403Count: Int,
    val recoveryTriggeredCount: Int,
    val recoverySkippedCount: Int
)

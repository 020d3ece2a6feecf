/*
 * Holds total, present, late and absent attendance counts for display.
 */
package com.quatetra.app.screens

internal data class AttendanceSummaryUi(
    val total: Int,
    val present: Int,
    val late: Int,
    val absent: Int,
)

/*
 * Holds optional attendance counts, each left null unless a value is given.
 */
package com.quatetra.app.network

data class AttendanceSummary(
    val total: Int? = null,
    val present: Int? = null,
    val absent: Int? = null,
    val pending: Int? = null
)

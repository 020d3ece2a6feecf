/*
 * Sends the attendance request for one event and hands the outcome back as a Result.
 */
package com.quatetra.app.screens

import com.quatetra.app.network.ApiClient
import com.quatetra.app.network.AttendanceResponse

internal class FetchEventAttendanceCall(private val eventId: Int) {
    suspend fun invoke(): Result<AttendanceResponse> {
        // Request failures come back as a failed Result instead of throwing.
        return runCatching { ApiClient.apiService.getAsistencia(eventId) }
    }
}

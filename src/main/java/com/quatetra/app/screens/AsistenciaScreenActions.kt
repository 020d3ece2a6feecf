/*
 * Holds the loading, scanning and device-auth logic the attendance screen calls, all written
 * against state holders the screen owns. loadEvents and loadSelectedEventContext fetch from
 * ApiClient, write into those holders and fill AttendanceMemoryCache, which the screen reads back
 * for instant display on a later visit. A scanned value goes through qrTokenFromPayload, the
 * submit, attendanceScanFeedbackKind and attendanceScanFeedback. On success the submit reloads
 * events first and then rows, so the selected id is settled before its rows are fetched.
 * requestQrLocalAuthentication gates the scanner on the device lock and leaves its outcome in the
 * screen's state.
 */
package com.quatetra.app.screens

import android.content.Context
import android.content.ContextWrapper
import android.util.Log
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.PhonelinkLock
import androidx.compose.material.icons.filled.QrCode2
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.fragment.app.FragmentActivity
import com.quatetra.app.network.ApiClient
import com.quatetra.app.network.AttendanceCurrentEventResponse
import com.quatetra.app.network.AttendanceEventSheetResponse
import com.quatetra.app.network.AttendanceRecord
import com.quatetra.app.network.AttendanceResponse
import com.quatetra.app.network.AttendanceSummary
import com.quatetra.app.network.Event
import com.quatetra.app.network.stableKey
import com.quatetra.app.session.BiometricAuth
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import okhttp3.FormBody
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.time.LocalDateTime

/**
 * Tag for the debug line the submit logs for each scan.
 */
private const val TAG = "AsistenciaScreen"

private val SuccessAccent = Color(0xFF0FA67E)
private val CautionAccent = Color(0xFFC98A16)
private val ErrorAccent = Color(0xFFB24747)

/**
 * Loads the choir's events into the list, keeps or picks the selected one (the focused event, the
 * one already selected, the most relevant for attendance, else the first) and caches the result.
 * A silent load keeps the loading flag as it is; a silent failure over a loaded list becomes
 * feedback instead of the error card.
 */
internal suspend fun loadEvents(
    activeChoirId: Int,
    hasAttendanceAccess: Boolean,
    focusedEventId: Int?,
    directScanMode: Boolean,
    eventsState: MutableState<List<Event>>,
    selectedEventIdState: MutableIntState,
    errorMessageState: MutableState<String?>,
    isLoadingState: MutableState<Boolean>,
    feedbackState: MutableState<AttendanceFeedback?>,
    silent: Boolean,
) {
    // Without a choir or any permission, the list is emptied and nothing is fetched. The error
    // message is left as it was.
    if (activeChoirId <= 0 || !hasAttendanceAccess) {
        eventsState.value = emptyList()
        selectedEventIdState.intValue = 0
        isLoadingState.value = false
        return
    }
    if (!silent) isLoadingState.value = true
    try {
        val events = ApiClient.apiService.getEventos(activeChoirId).items()
            .sortedBy { it.eventMoment() ?: LocalDateTime.MAX }
        // Only positive ids can be selected, though events with null or non-positive ids still
        // appear in the list. Example: with ids 4, 7 and 9, focusedEventId 12 and an earlier pick
        // of 7 outside direct scan, 12 is not listed, so 7 stays. In direct scan the earlier pick
        // is skipped, and the first relevant event wins, else 4.
        val ids = events.mapNotNull { it.id?.takeIf { id -> id > 0 } }
        // Direct scan always goes to the event that matters now, not to an earlier pick.
        val selected = focusedEventId?.takeIf { it in ids }
            ?: selectedEventIdState.intValue.takeIf { !directScanMode && it in ids }
            ?: events.firstRelevantAttendanceEvent()?.id
            ?: ids.firstOrNull()
            ?: 0
        eventsState.value = events
        // Ends as 0 only when no event has a positive id, which also stops the screen's rows
        // effect.
        selectedEventIdState.intValue = selected
        errorMessageState.value = null
        // Cached with no error, so a later visit shows this list at once and reloads it silently.
        AttendanceMemoryCache.putEvents(activeChoirId, AttendanceEventsCacheEntry(events, selected, null))
    } catch (error: Exception) {
        val message = attendanceErrorMessage(error, "No pudimos cargar los eventos del coro.")
        // A silent refresh over a shown list keeps the list and reports through feedback.
        // Otherwise the message goes to the error state, which the screen shows as a card only
        // while the list is empty.
        if (silent && eventsState.value.isNotEmpty()) {
            feedbackState.value = AttendanceFeedback(
                kind = AttendanceFeedbackKind.Error,
                title = "No pudimos actualizar",
                message = message,
                accent = ErrorAccent,
                icon = Icons.Filled.ErrorOutline,
            )
        } else {
            errorMessageState.value = message
        }
    } finally {
        // A silent load never raised the flag, so it also leaves the flag alone here.
        if (!silent) isLoadingState.value = false
    }
}

/**
 * Loads the rows and summary of one event: its attendance and, for those who may see it, its
 * sheet, both at once. A fresh cached sheet shows at once on a non-silent load, without the
 * loading flag, until the answer replaces it.
 */
internal suspend fun loadSelectedEventContext(
    sheetResponseState: MutableState<AttendanceEventSheetResponse?>,
    attendanceRowsState: MutableState<List<AttendanceRecord>>,
    attendanceSummaryState: MutableState<AttendanceSummary?>,
    isLoadingState: MutableState<Boolean>,
    errorMessageState: MutableState<String?>,
    canViewAttendanceSheet: Boolean,
    canManageAttendance: Boolean,
    selectedEventId: Int,
    silent: Boolean,
) {
    // With no selected event there is nothing to load.
    if (selectedEventId <= 0) return
    // show writes all four holders together, so the rows, summary, sheet and error always come
    // from the same payload.
    fun show(payload: AttendanceContextPayload) {
        sheetResponseState.value = payload.sheetResponse
        attendanceRowsState.value = payload.rows
        attendanceSummaryState.value = payload.summary
        errorMessageState.value = payload.errorMessage
    }
    // A silent reload skips the cache and keeps whatever is on screen until the fresh answer
    // lands.
    val cached = AttendanceMemoryCache.getSheet(selectedEventId)?.takeIf { it.isFresh() && !silent }
    cached?.let { show(AttendanceContextPayload(it.rows, it.sheetResponse, it.summary, it.errorMessage)) }
    // The loading flag is raised only when nothing came from the cache.
    val showLoading = !silent && cached == null
    if (showLoading) isLoadingState.value = true
    val payload = try {
        // Both requests run in parallel and hand back Results, so one failure does not cancel the
        // other. The finally clears the flag even if the scope is cancelled.
        coroutineScope {
            val attendance = async { FetchEventAttendanceCall(selectedEventId).invoke() }
            val sheet = async {
                FetchAttendanceSheetCall(canViewAttendanceSheet, canManageAttendance, selectedEventId).invoke()
            }
            attendanceContextPayload(attendance.await(), sheet.await())
        }
    } finally {
        if (showLoading) isLoadingState.value = false
    }
    // Overwrites any rows shown from the cache, and carries the error message when neither request
    // answered.
    show(payload)
    // Only error-free payloads are cached, so a failed load is never replayed as fresh on a later
    // visit.
    if (payload.errorMessage == null) {
        AttendanceMemoryCache.putSheet(
            selectedEventId,
            AttendanceSheetCacheEntry(payload.rows, payload.sheetResponse, payload.summary, payload.errorMessage),
        )
    }
}

/**
 * The sheet's rows win over the attendance list when the sheet came back; an error only when
 * neither request answered.
 */
private fun attendanceContextPayload(
    attendance: Result<AttendanceResponse>,
    sheet: Result<AttendanceEventSheetResponse>?,
): AttendanceContextPayload {
    val sheetResponse = sheet?.getOrNull()
    val attendanceResponse = attendance.getOrNull()
    // An empty sheet falls back to the attendance list. Example: a sheet with 0 rows and an
    // attendance answer with 12 items shows the 12.
    val rows = sheetResponse?.rows()?.takeIf { it.isNotEmpty() } ?: attendanceResponse?.items().orEmpty()
    // A failure is reported only when both answers are missing. The sheet's exception is
    // preferred, and a null sheet result counts as missing with no exception of its own.
    val failure = if (sheetResponse == null && attendanceResponse == null) {
        sheet?.exceptionOrNull() ?: attendance.exceptionOrNull()
    } else {
        null
    }
    // The sheet's summary wins over the attendance one, even when the rows came from the
    // attendance list.
    return AttendanceContextPayload(
        rows = rows,
        sheetResponse = sheetResponse,
        summary = sheetResponse?.summary ?: attendanceResponse?.summary,
        errorMessage = failure?.let { attendanceErrorMessage(it, "No pudimos cargar la asistencia del evento.") },
    )
}

/**
 * Sends one scanned (or typed) QR value for check-in with this device's id, shows the answer as
 * feedback and, after a success, hides the central button's QR cue for the event and reloads the
 * rows. Runs one submit at a time.
 */
internal suspend fun asistenciaScreenSubmitScannedQr(
    qrManualRequiredTitle: String,
    qrDeviceAlreadyUsedMessage: String,
    focusedEventId: Int?,
    onSuppressCentralQrAfterScan: (Int) -> Unit,
    scanOnlyUser: Boolean,
    preferEventHub: Boolean,
    feedback: MutableState<AttendanceFeedback?>,
    userId: Int,
    scanContext: MutableState<AttendanceCurrentEventResponse?>,
    selectedEventId: MutableIntState,
    activeChoirId: Int,
    hasAttendanceAccess: Boolean,
    directScanMode: Boolean,
    events: MutableState<List<Event>>,
    errorMessage: MutableState<String?>,
    isLoading: MutableState<Boolean>,
    sheetResponse: MutableState<AttendanceEventSheetResponse?>,
    attendanceRows: MutableState<List<AttendanceRecord>>,
    attendanceSummary: MutableState<AttendanceSummary?>,
    isLoadingEventData: MutableState<Boolean>,
    canViewAttendanceSheet: Boolean,
    canManageAttendance: Boolean,
    isScanning: MutableState<Boolean>,
    rawValue: String,
) {
    // A second detection during a running submit is dropped, not queued.
    if (isScanning.value) return
    isScanning.value = true
    // Old feedback is cleared so the sending card shows on its own.
    feedback.value = null
    try {
        // A scan-only user outside the hub checks in to the event in course, found first if
        // needed; everyone else to the selected event.
        if (scanOnlyUser && !preferEventHub && scanContext.value == null) {
            // A failure here is swallowed. The check-in is then sent with the focused event, or
            // with no event at all.
            scanContext.value = runCatching { ApiClient.apiService.getCurrentAttendanceEvent(activeChoirId) }.getOrNull()
        }
        // The focused event is the last fallback in both modes. Example: direct scan with no event
        // in the context and focusedEventId 5 sends event_id 5. With neither, event_id is left
        // out.
        val targetEventId = if (directScanMode) {
            scanContext.value?.event?.id
        } else {
            selectedEventId.intValue.takeIf { it > 0 }
        } ?: focusedEventId
        // The form carries the token taken from the scanned value, this install's device id and
        // the choir id.
        val body = FormBody.Builder()
            .add("qr_token", qrTokenFromPayload(rawValue))
            .add("device_id", ApiClient.getOrCreateDeviceId())
            .add("choir_id", activeChoirId.toString())
            .apply { targetEventId?.takeIf { it > 0 }?.let { add("event_id", it.toString()) } }
            .build()
        Log.d(TAG, "qr_scan | user=$userId | choir=$activeChoirId | event=${targetEventId ?: 0}")
        val response = ApiClient.apiService.scanAttendanceQr(body)
        // code wins over status when both are present, and the manual flag outranks either.
        val answered = attendanceScanFeedbackKind(response.code ?: response.status, response.manual_attendance_required == true)
        // A 2xx answer whose code names nothing else is a check-in.
        val kind = if (answered == AttendanceFeedbackKind.Error) AttendanceFeedbackKind.Success else answered
        feedback.value = attendanceScanFeedback(kind, response.message, qrManualRequiredTitle, qrDeviceAlreadyUsedMessage)
        if (kind == AttendanceFeedbackKind.Success) {
            // Only a positive target id reaches the callback, so a scan without an event never
            // hides the central QR cue.
            targetEventId?.takeIf { it > 0 }?.let(onSuppressCentralQrAfterScan)
            // Direct scan has no list or rows to refresh, because its event card and feedback
            // already show the result.
            if (!directScanMode) {
                // Events reload first because this may change selectedEventId, which the rows
                // reload reads next. Both reloads are silent, so the success feedback and the
                // shown rows stay in place.
                loadEvents(
                    activeChoirId = activeChoirId,
                    hasAttendanceAccess = hasAttendanceAccess,
                    focusedEventId = focusedEventId,
                    directScanMode = directScanMode,
                    eventsState = events,
                    selectedEventIdState = selectedEventId,
                    errorMessageState = errorMessage,
                    isLoadingState = isLoading,
                    feedbackState = feedback,
                    silent = true,
                )
                loadSelectedEventContext(
                    sheetResponse,
                    attendanceRows,
                    attendanceSummary,
                    isLoadingEventData,
                    errorMessage,
                    canViewAttendanceSheet,
                    canManageAttendance,
                    selectedEventId.intValue,
                    true,
                )
            }
        }
    } catch (error: Exception) {
        // Error bodies are read for the same code and manual flag as an answer, so a rejection
        // such as an expired QR gets its own card. Without a parseable body, the kind falls to
        // Error.
        val apiError = ApiClient.parseApiMessageError(error)
        val kind = attendanceScanFeedbackKind(apiError?.code, apiError?.manual_attendance_required == true)
        feedback.value = attendanceScanFeedback(
            kind,
            apiError?.message?.takeIf { it.isNotBlank() } ?: error.message,
            qrManualRequiredTitle,
            qrDeviceAlreadyUsedMessage,
        )
    } finally {
        // Released in finally, so a failed request never leaves scanning blocked.
        isScanning.value = false
    }
}

/**
 * The kind of a check-in answer from its code; a code it does not know is an error.
 */
internal fun attendanceScanFeedbackKind(code: String?, manualAttendanceRequired: Boolean): AttendanceFeedbackKind {
    // Manual attendance wins over any code. Codes are trimmed and lowercased, so " Present "
    // counts as a success, and a null or unknown code gives Error.
    if (manualAttendanceRequired) return AttendanceFeedbackKind.Caution
    return when (code?.trim()?.lowercase()) {
        "present", "registered", "attendance_registered", "success", "ok" -> AttendanceFeedbackKind.Success
        "already_registered", "duplicate", "already_present" -> AttendanceFeedbackKind.Duplicate
        "device_already_used", "device_mismatch" -> AttendanceFeedbackKind.DeviceMismatch
        "invalid_qr", "qr_invalid", "invalid_token", "missing_qr_token" -> AttendanceFeedbackKind.InvalidQr
        "qr_expired", "expired", "attendance_window_closed" -> AttendanceFeedbackKind.Expired
        "attendance_not_open" -> AttendanceFeedbackKind.Caution
        "forbidden", "role_not_allowed", "choir_access_denied", "feature_unavailable" -> AttendanceFeedbackKind.Forbidden
        else -> AttendanceFeedbackKind.Error
    }
}

/**
 * Builds the title, message, accent and icon for each kind. A non-blank server message replaces
 * the default text, except for a device mismatch, which always uses the caller's localized
 * message.
 */
private fun attendanceScanFeedback(
    kind: AttendanceFeedbackKind,
    message: String?,
    qrManualRequiredTitle: String,
    qrDeviceAlreadyUsedMessage: String,
): AttendanceFeedback {
    val text = message?.takeIf { it.isNotBlank() }
    return when (kind) {
        AttendanceFeedbackKind.Success -> AttendanceFeedback(
            kind, "Asistencia registrada", text ?: "Tu asistencia quedó registrada.", SuccessAccent, Icons.Filled.CheckCircle,
        )
        AttendanceFeedbackKind.Caution -> AttendanceFeedback(
            kind, qrManualRequiredTitle, text ?: "Pide a quien dirige que registre tu asistencia.", CautionAccent, Icons.Filled.Info,
        )
        AttendanceFeedbackKind.Duplicate -> AttendanceFeedback(
            kind, "Ya estabas registrado", text ?: "Tu asistencia a este evento ya estaba registrada.", CautionAccent, Icons.Filled.DoneAll,
        )
        AttendanceFeedbackKind.DeviceMismatch -> AttendanceFeedback(
            kind, "Dispositivo ya usado", qrDeviceAlreadyUsedMessage, ErrorAccent, Icons.Filled.PhonelinkLock,
        )
        AttendanceFeedbackKind.InvalidQr -> AttendanceFeedback(
            kind, "QR no válido", text ?: "Este código no corresponde a un evento de tu coro.", ErrorAccent, Icons.Filled.QrCode2,
        )
        AttendanceFeedbackKind.Expired -> AttendanceFeedback(
            kind, "QR vencido", text ?: "La ventana de asistencia de este evento ya cerró.", ErrorAccent, Icons.Filled.Schedule,
        )
        AttendanceFeedbackKind.Forbidden -> AttendanceFeedback(
            kind, "Sin permiso", text ?: "Tu rol o tu plan no permiten registrar asistencia con QR.", ErrorAccent, Icons.Filled.Block,
        )
        AttendanceFeedbackKind.Error -> AttendanceFeedback(
            kind, "No pudimos registrar la asistencia", text ?: "Intenta escanear de nuevo.", ErrorAccent, Icons.Filled.ErrorOutline,
        )
    }
}

/** The token of a scanned value: the token parameter of a check-in link, or the value itself. */
internal fun qrTokenFromPayload(rawValue: String): String {
    // Example: a value ending in "?event=3&token=ab%2Bc" gives "ab+c". A value with no '?', or
    // with no token parameter, or with an empty one, is sent whole after trimming.
    val value = rawValue.trim()
    val fromLink = value.substringAfter('?', "").split('&')
        .firstOrNull { it.startsWith("token=") }
        ?.substringAfter('=')
        ?.let { URLDecoder.decode(it, StandardCharsets.UTF_8.name()) }
        ?.trim()
    return fromLink?.takeIf { it.isNotEmpty() } ?: value
}

/**
 * Asks for the device's own lock (biometrics or PIN) before the scanner opens; once granted it
 * stays granted while the screen lives. A refusal, a cancel or a device without a lock leaves a
 * message and feedback; a rejected attempt leaves the prompt open.
 */
internal fun requestQrLocalAuthentication(
    activity: FragmentActivity?,
    context: Context,
    qrLocalAuthUnavailable: String,
    qrLocalAuthTitle: String,
    qrLocalAuthSubtitle: String,
    qrLocalAuthCancel: String,
    qrLocalAuthFailed: String,
    qrLocalAuthInProgressState: MutableState<Boolean>,
    qrLocalAuthGrantedState: MutableState<Boolean>,
    qrLocalAuthMessageState: MutableState<String?>,
    qrLocalAuthRequiredTitle: String,
    feedbackState: MutableState<AttendanceFeedback?>,
    qrLocalAuthCanceled: String,
    onGranted: () -> Unit,
) {
    // Once granted, the scanner opens with no prompt.
    if (qrLocalAuthGrantedState.value) {
        onGranted()
        return
    }
    // While a prompt is showing, repeated taps are swallowed.
    if (qrLocalAuthInProgressState.value) return
    // A refusal clears the in-progress flag, keeps the message for the gate card and shows the
    // same message as caution feedback.
    val refuse: (String) -> Unit = { message ->
        qrLocalAuthInProgressState.value = false
        qrLocalAuthMessageState.value = message
        feedbackState.value = AttendanceFeedback(
            kind = AttendanceFeedbackKind.Caution,
            title = qrLocalAuthRequiredTitle,
            message = message,
            accent = CautionAccent,
            icon = Icons.Filled.Fingerprint,
        )
    }
    // With no activity to host the prompt, or no usable lock, the request is refused at once
    // without prompting.
    if (activity == null || !BiometricAuth.isAvailable(context)) {
        refuse(qrLocalAuthUnavailable)
        return
    }
    qrLocalAuthInProgressState.value = true
    // Clears an earlier refusal so the gate shows the waiting text.
    qrLocalAuthMessageState.value = null
    BiometricAuth.authenticate(
        activity = activity,
        title = qrLocalAuthTitle,
        subtitle = qrLocalAuthSubtitle,
        cancelButtonText = qrLocalAuthCancel,
        authenticationFailedMessage = qrLocalAuthFailed,
        onSuccess = {
            qrLocalAuthInProgressState.value = false
            qrLocalAuthGrantedState.value = true
            qrLocalAuthMessageState.value = null
            onGranted()
        },
        onError = { message ->
            if (message == qrLocalAuthFailed) {
                // A rejected attempt only records its message and leaves in-progress set, because
                // the prompt stays open for another try. Any other error ends the attempt as a
                // refusal.
                qrLocalAuthMessageState.value = message
            } else {
                refuse(message)
            }
        },
        onCancel = { refuse(qrLocalAuthCanceled) },
    )
}

/** The mark action of one row, kept while its inputs stay the same. */
@Composable
internal fun rememberAttendanceRowAction(
    record: AttendanceRecord,
    scope: CoroutineScope,
    selectedEventId: MutableIntState,
    markingAttendeeId: MutableState<Int?>,
    attendanceRows: MutableState<List<AttendanceRecord>>,
    attendanceSummary: MutableState<AttendanceSummary?>,
    feedback: MutableState<AttendanceFeedback?>,
    sheetResponse: MutableState<AttendanceEventSheetResponse?>,
    isLoadingEventData: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    canViewAttendanceSheet: Boolean,
    canManageAttendance: Boolean,
): () -> Unit = remember(record, scope, canViewAttendanceSheet, canManageAttendance) {
    // The state holders are not remember keys, so a new holder instance reaches the action only
    // when the record, the scope or a permission also changes.
    AttendeeMarkClick(
        row = record,
        scope = scope,
        selectedEventId = selectedEventId,
        markingAttendeeId = markingAttendeeId,
        attendanceRows = attendanceRows,
        attendanceSummary = attendanceSummary,
        feedback = feedback,
        sheetResponse = sheetResponse,
        isLoadingEventData = isLoadingEventData,
        errorMessage = errorMessage,
        canViewAttendanceSheet = canViewAttendanceSheet,
        canManageAttendance = canManageAttendance,
    )
}

/** The attendee's user id, 0 when the row carries none. */
internal fun attendeeId(record: AttendanceRecord): Int = record.user_id ?: record.usuario_id ?: 0

/** A list key per attendee, falling back to the record's own key. */
internal fun attendeeStableKey(record: AttendanceRecord): Any =
    attendeeId(record).takeIf { it > 0 }?.let { "attendee:$it" } ?: stableKey(record)

/** The list with the attendee's row replaced by [attendance], or with it added at the end. */
internal fun List<AttendanceRecord>.replaceAttendanceRow(attendance: AttendanceRecord): List<AttendanceRecord> {
    val id = attendeeId(attendance)
    val index = indexOfFirst { id > 0 && attendeeId(it) == id }
    // A record with id 0 never matches and is always appended. The list is copied, never changed
    // in place, so the state holder receives a new value.
    return if (index >= 0) toMutableList().also { it[index] = attendance } else this + attendance
}

/** Late arrivals are not counted by the server summary, so they are counted from the rows. */
internal fun attendanceSummaryUi(summary: AttendanceSummary?, rows: List<AttendanceRecord>): AttendanceSummaryUi {
    // Status is the first non-null of three fields, trimmed and lowercased. Both English and
    // Spanish words count.
    fun AttendanceRecord.status() = (effective_status ?: estado_asistencia ?: estado).orEmpty().trim().lowercase()
    // Example: a server total of 20, present 15 and absent null, with rows holding 3 late and 2
    // absent, gives 20, 15, 3 and 2.
    return AttendanceSummaryUi(
        total = summary?.total ?: rows.size,
        present = summary?.present ?: rows.count { it.is_present == true },
        late = rows.count { it.status() == "late" || it.status() == "tarde" },
        absent = summary?.absent ?: rows.count { it.status() == "absent" || it.status() == "ausente" },
    )
}

/**
 * Uses the server's non-blank message first, then the exception's own message, then the fallback.
 */
internal fun attendanceErrorMessage(error: Throwable, fallback: String): String =
    ApiClient.parseApiMessageError(error)?.message?.takeIf { it.isNotBlank() } ?: error.message ?: fallback

/**
 * Walks wrapped contexts down to the first FragmentActivity, or null when the chain ends without
 * one. Tail recursion keeps a deep chain from growing the stack.
 */
internal tailrec fun Context.findFragmentActivity(): FragmentActivity? = when (this) {
    is FragmentActivity -> this
    is ContextWrapper -> baseContext.findFragmentActivity()
    else -> null
}

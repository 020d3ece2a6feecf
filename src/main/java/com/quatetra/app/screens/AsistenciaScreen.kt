/*
 * Renders attendance for the active choir and chooses a branch from the permission flags: no
 * access, direct scan, or the event list with hero, summary and roster. Almost all state lives in
 * holders remembered under the choir id, so switching choir resets events, rows, feedback and scan
 * context. The scanner flag and the local-auth flags are remembered without a key and survive a
 * choir switch. Two effects drive loading: one fetches either the current scan event or the event
 * list when choir, focus or access change, and the other reloads rows and summary whenever the
 * selected event changes. Every route to the scanner passes through requestQrLocalAuthentication,
 * and a detected code hides the scanner before the submit runs in the screen's coroutine scope.
 */
package com.quatetra.app.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.EventBusy
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quatetra.app.R
import com.quatetra.app.network.ApiClient
import com.quatetra.app.network.AttendanceCurrentEventResponse
import com.quatetra.app.network.AttendanceEventSheetResponse
import com.quatetra.app.network.AttendanceRecord
import com.quatetra.app.network.AttendanceSummary
import com.quatetra.app.network.Choir
import com.quatetra.app.network.Event
import com.quatetra.app.ui.components.ChoirPhotoBadge
import com.quatetra.app.ui.components.EmptyStateCard
import com.quatetra.app.ui.components.InteractiveSurfaceCard
import com.quatetra.app.ui.components.LoadingStateCard
import com.quatetra.app.ui.components.ToneBadge
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Attendance, in one of three modes: managing an event's sheet (event picker, hero, summary and
 * roster, marking by tap), the personal hub of a chorister (their own record per event), and
 * direct scan for a scan-only user sent to an event (current-event check, local authentication,
 * scanner, result). Scanning from the hero also asks for local authentication first.
 */
@Composable
fun AsistenciaScreen(
    activeChoirId: Int,
    activeChoir: Choir?,
    activeChoirName: String,
    userId: Int,
    userRole: String,
    focusedEventId: Int?,
    preferAttendanceEventHub: Boolean,
    canManageAttendance: Boolean,
    canScanAttendance: Boolean,
    canViewAttendanceSheet: Boolean,
    onOpenEventQr: (Int) -> Unit,
    onGoHome: () -> Unit,
    onSuppressCentralQrAfterScan: (Int) -> Unit,
) {
    val context = LocalContext.current
    // Null when no FragmentActivity sits in the context chain. In that case
    // requestQrLocalAuthentication refuses at once with the unavailable message and never shows a
    // system prompt.
    val activity = remember(context) { context.findFragmentActivity() }
    val scope = rememberCoroutineScope()

    // Any one of the three permissions opens the screen. With none of them, only the header and
    // the no-permission card are composed.
    val hasAttendanceAccess = canManageAttendance || canScanAttendance || canViewAttendanceSheet
    // Example: scan true, manage false, sheet false and hub not preferred make both scanOnlyUser
    // and directScanMode true. The same flags with the hub preferred make personalAttendanceHub
    // true and directScanMode false. scanOnlyUser also picks the current-event subtitle inside the
    // scanner.
    val scanOnlyUser = canScanAttendance && !canManageAttendance && !canViewAttendanceSheet
    // The hub (More, for choristers) lists the user's own record per event.
    val personalAttendanceHub = preferAttendanceEventHub && !canManageAttendance && !canViewAttendanceSheet
    // A scan-only user sent to an event goes straight to check-in.
    val directScanMode = scanOnlyUser && !preferAttendanceEventHub

    // The strings are resolved here, during composition, because the auth request and the scan
    // submit run outside composition and cannot call stringResource themselves.
    val qrLocalAuthUnavailable = stringResource(R.string.qr_scan_local_auth_unavailable)
    val qrLocalAuthTitle = stringResource(R.string.qr_scan_local_auth_title)
    val qrLocalAuthSubtitle = stringResource(R.string.qr_scan_local_auth_subtitle)
    val qrLocalAuthCancel = stringResource(R.string.common_cancel)
    val qrLocalAuthFailed = stringResource(R.string.biometric_error_not_recognized)
    val qrLocalAuthRequiredTitle = stringResource(R.string.qr_scan_local_auth_required_title)
    val qrLocalAuthCanceled = stringResource(R.string.qr_scan_local_auth_canceled)
    val qrManualRequiredTitle = stringResource(R.string.qr_scan_manual_required_title)
    val qrDeviceAlreadyUsedMessage = stringResource(R.string.qr_scan_device_already_used_for_event)

    // A fresh cached list shows at once and reloads silently.
    val cachedEvents = remember(activeChoirId) { AttendanceMemoryCache.getEvents(activeChoirId)?.takeIf { it.isFresh() } }
    // Seeded from the fresh cache entry, so the list renders on the first frame before the network
    // answers. Without a fresh entry the list starts empty.
    val events = remember(activeChoirId) { mutableStateOf(cachedEvents?.events.orEmpty()) }
    // A focused event wins over the cached pick. The value 0 means nothing is selected, and the
    // rows effect skips that value.
    val selectedEventId = remember(activeChoirId) { mutableIntStateOf(focusedEventId ?: cachedEvents?.selectedEventId ?: 0) }
    val errorMessage = remember(activeChoirId) { mutableStateOf(cachedEvents?.errorMessage) }
    // The loading card shows only when no fresh cache seeded the list. Otherwise loadEvents runs
    // silent and never raises this flag.
    val isLoading = remember(activeChoirId) { mutableStateOf(cachedEvents == null) }
    // Keyed by choir so that a result card from one choir never shows under another.
    val feedback = remember(activeChoirId) { mutableStateOf<AttendanceFeedback?>(null) }
    val sheetResponse = remember(activeChoirId) { mutableStateOf<AttendanceEventSheetResponse?>(null) }
    val attendanceRows = remember(activeChoirId) { mutableStateOf<List<AttendanceRecord>>(emptyList()) }
    val attendanceSummary = remember(activeChoirId) { mutableStateOf<AttendanceSummary?>(null) }
    val isLoadingEventData = remember(activeChoirId) { mutableStateOf(false) }
    val markingAttendeeId = remember(activeChoirId) { mutableStateOf<Int?>(null) }
    // Unlike the data holders above, this one has no key. A submit that is still running therefore
    // keeps blocking new submits across a choir switch, because the submit returns early while it
    // is set.
    val isScanning = remember { mutableStateOf(false) }
    val scannerVisible = remember { mutableStateOf(false) }
    val scanContext = remember(activeChoirId) { mutableStateOf<AttendanceCurrentEventResponse?>(null) }
    // Starts true in direct scan mode. The first frame then shows the checking card instead of
    // flashing the no-event card before the effect has run.
    val isCheckingScanContext = remember(activeChoirId) { mutableStateOf(directScanMode) }
    // Auth state has no remember key, so once granted the grant lasts for as long as this screen
    // stays in composition, including across choir switches.
    val qrLocalAuthInProgress = remember { mutableStateOf(false) }
    val qrLocalAuthGranted = remember { mutableStateOf(false) }
    val qrLocalAuthMessage = remember { mutableStateOf<String?>(null) }

    // The single path to the scanner from this screen's own buttons and effects. If auth was
    // already granted it goes straight to onGranted; otherwise the device prompt opens, and
    // onGranted runs only on success.
    val requestScanner: () -> Unit = {
        requestQrLocalAuthentication(
            activity = activity,
            context = context,
            qrLocalAuthUnavailable = qrLocalAuthUnavailable,
            qrLocalAuthTitle = qrLocalAuthTitle,
            qrLocalAuthSubtitle = qrLocalAuthSubtitle,
            qrLocalAuthCancel = qrLocalAuthCancel,
            qrLocalAuthFailed = qrLocalAuthFailed,
            qrLocalAuthInProgressState = qrLocalAuthInProgress,
            qrLocalAuthGrantedState = qrLocalAuthGranted,
            qrLocalAuthMessageState = qrLocalAuthMessage,
            qrLocalAuthRequiredTitle = qrLocalAuthRequiredTitle,
            feedbackState = feedback,
            qrLocalAuthCanceled = qrLocalAuthCanceled,
            onGranted = ScannerVisibleOpener(scannerVisible),
        )
    }

    // directScanMode is one of the keys, so a change of permissions or hub preference restarts the
    // effect. The restart switches between the current-event check and event loading and cancels
    // the earlier run.
    LaunchedEffect(activeChoirId, focusedEventId, hasAttendanceAccess, directScanMode) {
        if (directScanMode) {
            // Check-in needs an event with open attendance now; only then is the user asked to
            // authenticate.
            isCheckingScanContext.value = true
            try {
                // On success the error is cleared. On failure the context is cleared and the error
                // is set, and the direct-scan branch below checks that error before its no-event
                // case.
                scanContext.value = ApiClient.apiService.getCurrentAttendanceEvent(activeChoirId)
                errorMessage.value = null
            } catch (error: Exception) {
                scanContext.value = null
                errorMessage.value = attendanceErrorMessage(error, "No pudimos comprobar el evento en curso.")
            } finally {
                // Cleared in finally, so the checking card also ends when the request throws.
                isCheckingScanContext.value = false
            }
            // The prompt opens by itself only when the server says scanning is open now and also
            // names an event. Otherwise the no-event card shows and nothing is requested.
            if (scanContext.value?.canScanNow() == true && scanContext.value?.event != null) {
                // The system prompt is a fragment transaction, which runs on the main thread.
                withContext(Dispatchers.Main.immediate) { requestScanner() }
            }
        } else {
            // silent is true when the cache seeded the list. The reload then neither flashes the
            // loading card nor swaps a shown list for the error card if it fails.
            loadEvents(
                activeChoirId = activeChoirId,
                hasAttendanceAccess = hasAttendanceAccess,
                focusedEventId = focusedEventId,
                directScanMode = false,
                eventsState = events,
                selectedEventIdState = selectedEventId,
                errorMessageState = errorMessage,
                isLoadingState = isLoading,
                feedbackState = feedback,
                silent = cachedEvents != null,
            )
        }
    }

    // Keyed on the id value rather than the holder. Choosing the same event again does not reload,
    // and choosing another cancels the load for the previous one.
    LaunchedEffect(selectedEventId.intValue, directScanMode) {
        val eventId = selectedEventId.intValue
        // Direct scan works from scanContext, not from the selected event, and an id of 0 means
        // there is nothing to load yet.
        if (directScanMode || eventId <= 0) return@LaunchedEffect
        // Rows of the previous event never show under the new one.
        attendanceRows.value = emptyList()
        attendanceSummary.value = null
        // Not silent, so a fresh cached sheet shows at once. Without a cached sheet, the loading
        // flag drives the rows-loading card until the answer arrives.
        loadSelectedEventContext(
            sheetResponseState = sheetResponse,
            attendanceRowsState = attendanceRows,
            attendanceSummaryState = attendanceSummary,
            isLoadingState = isLoadingEventData,
            errorMessageState = errorMessage,
            canViewAttendanceSheet = canViewAttendanceSheet,
            canManageAttendance = canManageAttendance,
            selectedEventId = eventId,
            silent = false,
        )
    }

    // Hides the scanner before submitting, so the panel leaves composition and no second read of
    // the same code arrives while the request runs. The launch uses the screen scope, which
    // outlives the panel.
    val onDetected: (String) -> Unit = { rawValue ->
        scannerVisible.value = false
        scope.launch {
            // It receives the state holders rather than their current values. After suspending,
            // the submit can therefore still write feedback and reload events and rows into the
            // live screen state.
            AsistenciaScreenScanSubmit(
                rawValue = rawValue,
                qrManualRequiredTitle = qrManualRequiredTitle,
                qrDeviceAlreadyUsedMessage = qrDeviceAlreadyUsedMessage,
                focusedEventId = focusedEventId,
                onSuppressCentralQrAfterScan = onSuppressCentralQrAfterScan,
                scanOnlyUser = scanOnlyUser,
                preferEventHub = preferAttendanceEventHub,
                feedback = feedback,
                userId = userId,
                scanContext = scanContext,
                selectedEventId = selectedEventId,
                activeChoirId = activeChoirId,
                hasAttendanceAccess = hasAttendanceAccess,
                directScanMode = directScanMode,
                events = events,
                errorMessage = errorMessage,
                isLoading = isLoading,
                sheetResponse = sheetResponse,
                attendanceRows = attendanceRows,
                attendanceSummary = attendanceSummary,
                isLoadingEventData = isLoadingEventData,
                canViewAttendanceSheet = canViewAttendanceSheet,
                canManageAttendance = canManageAttendance,
                isScanning = isScanning,
            ).invoke()
        }
    }

    // The positive-id guard keeps an event whose id is 0 from matching the value that means no
    // selection.
    val selectedEvent = events.value.firstOrNull { selectedEventId.intValue > 0 && it.id == selectedEventId.intValue }

    // The scanner takes over the whole screen. The early return means the list below is not
    // composed while the scanner is open.
    if (scannerVisible.value) {
        // Direct scan titles the scanner with the server's current event, and the other modes use
        // the selected one. When neither exists, a generic heading is used.
        val scanEvent = if (directScanMode) scanContext.value?.event else selectedEvent
        AsistenciaQrScannerPanel(
            eventHeading = scanEvent?.displayTitle()
                ?.let { stringResource(R.string.qr_scan_event_heading, it) }
                ?: stringResource(R.string.qr_scan_event_fallback_heading),
            subtitle = stringResource(
                if (scanOnlyUser) R.string.qr_scan_attendance_only_current else R.string.qr_scan_subtitle_register,
            ),
            onDetected = onDetected,
            onClose = { scannerVisible.value = false },
        )
        return
    }

    // Read once, so every branch below works from the same snapshot of the rows.
    val rows = attendanceRows.value
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(horizontal = 18.dp, vertical = 18.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The header is always the first item, whatever the access or mode.
        item(key = "header") {
            AsistenciaHeaderItem(activeChoirName, directScanMode, personalAttendanceHub).invoke(this)
        }
        when {
            !hasAttendanceAccess -> item(key = "no-permission") {
                EmptyStateCard(
                    title = stringResource(R.string.attendance_no_permission_title),
                    message = stringResource(R.string.attendance_no_permission_subtitle),
                    icon = Icons.Filled.Lock,
                )
            }

            // The direct-scan cards follow a fixed order: the checking card, then the error card,
            // then no event, and finally the event with its result and actions.
            directScanMode -> {
                val currentEvent = scanContext.value?.event
                when {
                    isCheckingScanContext.value -> item(key = "checking") {
                        LoadingStateCard(title = stringResource(R.string.qr_scan_checking_event))
                    }
                    errorMessage.value != null -> item(key = "scan-error") {
                        AsistenciaErrorItem(errorMessage.value.orEmpty()).invoke(this)
                    }
                    // Covers both a closed attendance window and an open one that names no event.
                    // The server's message explains the reason when it is not blank.
                    scanContext.value?.canScanNow() != true || currentEvent == null -> item(key = "no-event") {
                        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                            EmptyStateCard(
                                title = stringResource(R.string.qr_scan_no_event_title),
                                message = scanContext.value?.message?.takeIf { it.isNotBlank() }
                                    ?: stringResource(R.string.qr_scan_no_event_body),
                                icon = Icons.Filled.EventBusy,
                            )
                            // The only way out of this branch is back home. No retry is offered
                            // until the effect runs again.
                            OutlinedButton(onClick = onGoHome, modifier = Modifier.fillMaxWidth()) {
                                Text(stringResource(R.string.qr_scan_local_auth_back_home))
                            }
                        }
                    }
                    else -> {
                        item(key = "scan-event") {
                            DirectScanEventCard(event = currentEvent, activeChoir = activeChoir)
                        }
                        // Visible while the submit holds isScanning, between sending the code and
                        // receiving the answer.
                        if (isScanning.value) {
                            item(key = "scan-sending") {
                                LoadingStateCard(title = "Registrando asistencia", body = "Estamos enviando el código del QR.")
                            }
                        }
                        // The summary is attached only for a success or a duplicate, the two kinds
                        // where the event was reached. Every other kind shows just its message.
                        feedback.value?.let { result ->
                            item(key = "scan-feedback") {
                                AttendanceFeedbackCard(
                                    feedback = result,
                                    summary = qrScanUiSummary(currentEvent, result, activeChoirName).takeIf {
                                        result.kind == AttendanceFeedbackKind.Success ||
                                            result.kind == AttendanceFeedbackKind.Duplicate
                                    },
                                )
                            }
                        }
                        item(key = "scan-actions") {
                            // Until auth is granted, the actions slot is a gate. A refusal sets
                            // the message, which turns the gate's text into the required-auth
                            // prompt with a retry button.
                            if (!qrLocalAuthGranted.value) {
                                LocalAuthGateCard(
                                    inProgress = qrLocalAuthInProgress.value,
                                    refused = qrLocalAuthMessage.value != null,
                                    onRetry = requestScanner,
                                    onGoHome = onGoHome,
                                )
                            } else {
                                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                                    // After a success the rescan button is gone, leaving only the
                                    // way home. Any other answer lets the user scan again.
                                    if (feedback.value?.kind != AttendanceFeedbackKind.Success) {
                                        // Remembered per scannerVisible holder, so the click
                                        // object stays the same across recompositions. It is
                                        // disabled while a submit is in flight.
                                        Button(
                                            onClick = remember(scannerVisible) { ShowScannerAction(scannerVisible) },
                                            enabled = !isScanning.value,
                                        ) {
                                            Text("Escanear de nuevo")
                                        }
                                    }
                                    OutlinedButton(onClick = onGoHome) {
                                        Text(stringResource(R.string.qr_scan_local_auth_back_home))
                                    }
                                }
                            }
                        }
                    }
                }
            }

            else -> {
                val eventList = events.value
                when {
                    // The loading and error cards replace the list only while it is empty. During
                    // a silent reload, or after a failed refresh, the loaded list stays on screen.
                    isLoading.value && eventList.isEmpty() -> item(key = "loading") {
                        LoadingStateCard(title = "Cargando asistencia", body = "Estamos leyendo los eventos del coro.")
                    }
                    eventList.isEmpty() && errorMessage.value != null -> item(key = "error") {
                        AsistenciaErrorItem(errorMessage.value.orEmpty()).invoke(this)
                    }
                    eventList.isEmpty() -> item(key = "no-events") {
                        EmptyStateCard(
                            title = "Sin eventos",
                            message = "Todavía no hay eventos en la agenda de $activeChoirName.",
                            icon = Icons.Filled.EventBusy,
                        )
                    }
                    else -> {
                        // The hero renders only when the selected id matches a loaded event. It
                        // receives the same state holders the submit uses, so a scan started from
                        // it can reload the list and the rows.
                        if (selectedEvent != null) {
                            item(key = "hero") {
                                AttendanceManagerItem(
                                    selectedEvent = selectedEvent,
                                    canManageAttendance = canManageAttendance,
                                    canScanAttendance = canScanAttendance,
                                    onOpenEventQr = onOpenEventQr,
                                    feedbackState = feedback,
                                    isScanningState = isScanning,
                                    scannerVisibleState = scannerVisible,
                                    activity = activity,
                                    context = context,
                                    qrLocalAuthUnavailable = qrLocalAuthUnavailable,
                                    qrLocalAuthTitle = qrLocalAuthTitle,
                                    qrLocalAuthSubtitle = qrLocalAuthSubtitle,
                                    qrLocalAuthCancel = qrLocalAuthCancel,
                                    qrLocalAuthFailed = qrLocalAuthFailed,
                                    qrLocalAuthInProgressState = qrLocalAuthInProgress,
                                    qrLocalAuthGrantedState = qrLocalAuthGranted,
                                    qrLocalAuthMessageState = qrLocalAuthMessage,
                                    qrLocalAuthRequiredTitle = qrLocalAuthRequiredTitle,
                                    qrLocalAuthCanceled = qrLocalAuthCanceled,
                                    scope = scope,
                                    activeChoirId = activeChoirId,
                                    hasAttendanceAccess = hasAttendanceAccess,
                                    focusedEventId = focusedEventId,
                                    directScanMode = directScanMode,
                                    eventsState = events,
                                    selectedEventIdState = selectedEventId,
                                    errorMessageState = errorMessage,
                                    isLoadingState = isLoading,
                                    sheetResponseState = sheetResponse,
                                    attendanceRowsState = attendanceRows,
                                    attendanceSummaryState = attendanceSummary,
                                    isLoadingEventDataState = isLoadingEventData,
                                    canViewAttendanceSheet = canViewAttendanceSheet,
                                ).invoke(this)
                            }
                        }
                        item(key = "events-title") {
                            Text(
                                text = "Eventos",
                                style = MaterialTheme.typography.titleMedium,
                                fontWeight = FontWeight.SemiBold,
                                color = MaterialTheme.colorScheme.onSurface,
                            )
                        }
                        // Events without an id are keyed by position, so their item state follows
                        // the index rather than the event when the list reorders.
                        items(
                            count = eventList.size,
                            key = { index -> eventList[index].id?.let { "event:$it" } ?: "event-index:$index" },
                        ) { index ->
                            AttendanceEventItem(eventList, selectedEventId, feedback).invoke(this, index)
                        }
                        // Summary, roster and rows all belong to the selected event. The personal
                        // hub shows the roster and rows but skips the summary.
                        if (selectedEvent != null) {
                            if (!personalAttendanceHub) {
                                item(key = "summary") {
                                    // Server totals are used where present, but late arrivals are
                                    // always counted from the rows, as attendanceSummaryUi shows.
                                    AttendanceSummaryItem(attendanceSummaryUi(attendanceSummary.value, rows)).invoke(this)
                                }
                            }
                            item(key = "roster") {
                                AttendanceRosterItem(selectedEvent, rows).invoke(this)
                            }
                            when {
                                // The same rule as the event list applies here: the loading or
                                // error card takes the place of the rows only while no row is
                                // shown.
                                isLoadingEventData.value && rows.isEmpty() -> item(key = "rows-loading") {
                                    LoadingStateCard(title = "Cargando registros", body = selectedEvent.displayTitle())
                                }
                                errorMessage.value != null && rows.isEmpty() -> item(key = "rows-error") {
                                    AsistenciaErrorItem(errorMessage.value.orEmpty()).invoke(this)
                                }
                                rows.isEmpty() -> item(key = "rows-empty") {
                                    EmptyAttendanceItem(personalAttendanceHub, selectedEvent).invoke(this)
                                }
                                else -> items(
                                    count = rows.size,
                                    key = { index -> AttendeeStableKeySelector(rows[index]) },
                                ) { index ->
                                    AttendanceRecordItem(
                                        items = rows,
                                        canManageAttendance = canManageAttendance,
                                        markingAttendeeId = markingAttendeeId,
                                        scope = scope,
                                        selectedEventId = selectedEventId,
                                        attendanceRows = attendanceRows,
                                        attendanceSummary = attendanceSummary,
                                        feedback = feedback,
                                        sheetResponse = sheetResponse,
                                        isLoadingEventData = isLoadingEventData,
                                        errorMessage = errorMessage,
                                        canViewAttendanceSheet = canViewAttendanceSheet,
                                    ).invoke(this, index)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/** The event a direct scan registers for, with the active choir. */
@Composable
private fun DirectScanEventCard(event: Event, activeChoir: Choir?) {
    InteractiveSurfaceCard(modifier = Modifier.fillMaxWidth()) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // The badge is fixed at 44 dp, and the text column takes the remaining width through
            // its weight.
            ChoirPhotoBadge(choir = activeChoir, size = 44.dp)
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(
                    text = stringResource(R.string.qr_scan_event_heading, event.displayTitle()),
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                    color = MaterialTheme.colorScheme.onSurface,
                )
                Text(
                    text = event.secondaryMomentLabel(),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // Shows the event's attendance window so the user can see whether scanning applies
                // now.
                ToneBadge(text = event.attendanceWindowLabel(), color = MaterialTheme.colorScheme.tertiary)
            }
        }
    }
}

/**
 * Before the scanner opens: waiting for the device's lock, or asking again after a refusal, with
 * a way back home.
 */
@Composable
private fun LocalAuthGateCard(
    inProgress: Boolean,
    refused: Boolean,
    onRetry: () -> Unit,
    onGoHome: () -> Unit,
) {
    InteractiveSurfaceCard(modifier = Modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(
                text = stringResource(R.string.qr_scan_local_auth_eyebrow).uppercase(),
                style = MaterialTheme.typography.labelMedium,
                fontWeight = FontWeight.SemiBold,
                color = MaterialTheme.colorScheme.primary,
            )
            // The title switches to the waiting text while the system prompt is up.
            Text(
                text = stringResource(
                    if (inProgress) R.string.qr_scan_local_auth_wait_title else R.string.qr_scan_local_auth_gate_title,
                ),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
                color = MaterialTheme.colorScheme.onSurface,
            )
            // The body has three cases: waiting, refused after a failed, cancelled or unavailable
            // prompt, and the first gate. Waiting wins when both flags are set.
            Text(
                text = stringResource(
                    when {
                        inProgress -> R.string.qr_scan_local_auth_wait_body
                        refused -> R.string.qr_scan_local_auth_required_body
                        else -> R.string.qr_scan_local_auth_gate_subtitle
                    },
                ),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // No buttons while the prompt is open, so retry cannot be pressed twice.
            // requestQrLocalAuthentication also ignores calls while auth is in progress.
            if (inProgress) {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            } else {
                Row(modifier = Modifier.padding(top = 4.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    Button(onClick = onRetry) { Text(stringResource(R.string.qr_scan_local_auth_retry)) }
                    OutlinedButton(onClick = onGoHome) { Text(stringResource(R.string.qr_scan_local_auth_back_home)) }
                }
            }
        }
    }
}

/*
 * Shows one choir's events as a day, week or month agenda and lets permitted users create or edit
 * events through a form on the same screen. AgendaScreen holds every piece of state and passes the
 * same MutableState objects to the item pieces, so a change made in any of them recomposes the
 * whole list. Events come from loadAgendaEvents, which reads the memory cache or the server.
 * createEvent sends the form, then reloads with forceRefresh and selects the saved event.
 * loadEventIntoForm and resetEventForm move the form into and out of edit mode.
 */
package com.quatetra.app.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quatetra.app.network.ApiClient
import com.quatetra.app.network.CapabilityFeatureGate
import com.quatetra.app.network.Event
import com.quatetra.app.network.EventCreateRequest
import com.quatetra.app.network.EventUpdateRequest
import com.quatetra.app.ui.components.LoadingStateCard
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalTime
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.time.temporal.TemporalAdjusters
import kotlinx.coroutines.CancellationException

/**
 * The active choir's agenda: a day, week or month view of its events, grouped by date, with the
 * selected event's detail and, for those who may, the form that creates or edits an event. When
 * the plan leaves the agenda out, only the blocked card is shown.
 */
@Composable
fun AgendaScreen(
    activeChoirId: Int,
    canCreateEvents: Boolean,
    canEditEvents: Boolean,
    canManageAttendance: Boolean,
    canScanAttendance: Boolean,
    agendaGate: CapabilityFeatureGate,
    onOpenAttendanceEvent: (Int) -> Unit,
    onOpenEventQr: (Int) -> Unit,
) {
    val scope = rememberCoroutineScope()
    // The view and the selected date are remembered without a key, so they survive a change of
    // choir; the states keyed by activeChoirId below start over for each choir.
    val selectedView = remember { agendaSelectedViewState() }
    val selectedDateValue = remember { agendaSelectedDateValueState() }
    val selectedEventId = remember(activeChoirId) { agendaSelectedEventIdState() }
    val editingEventId = remember(activeChoirId) { agendaEditingEventIdState() }
    val showCreateForm = remember(activeChoirId) { agendaShowCreateFormState() }
    val createTitle = remember(activeChoirId) { agendaCreateTitleState() }
    val createType = remember(activeChoirId) { agendaCreateTypeState() }
    val createTime = remember(activeChoirId) { agendaCreateTimeState() }
    val createEndTime = remember(activeChoirId) { agendaCreateEndTimeState() }
    val createLocation = remember(activeChoirId) { agendaCreateLocationState() }
    val createNotes = remember(activeChoirId) { agendaCreateNotesState() }
    // Seeding from the cache lets a returning user see the last events at once, before the
    // LaunchedEffect load finishes.
    val events = remember(activeChoirId) { mutableStateOf(AgendaMemoryCache.get(activeChoirId)?.events.orEmpty()) }
    val isLoading = remember(activeChoirId) { mutableStateOf(false) }
    val isCreating = remember(activeChoirId) { mutableStateOf(false) }
    val statusMessage = remember(activeChoirId) { mutableStateOf<String?>(null) }
    val errorMessage = remember(activeChoirId) { mutableStateOf<String?>(null) }
    // The page count comes from a function reference, and the start page is the base page, which
    // shows baseMonth.
    val pagerState = rememberPagerState(initialPage = AGENDA_BASE_PAGE, pageCount = ::agendaPagerPageCount)
    // Fixed at first composition, so pager offsets are always counted from the month in which the
    // screen opened, even if the screen stays open across a month change.
    val baseMonth = remember { YearMonth.now() }
    // A disabled gate blocks the agenda, whether the plan hides it or only locks it.
    val agendaBlocked = !agendaGate.isEnabled()

    // Re-runs when the choir or the gate changes; cancelling a running load on restart is why
    // loadAgendaEvents rethrows CancellationException.
    LaunchedEffect(activeChoirId, agendaBlocked) {
        if (!agendaBlocked) {
            loadAgendaEvents(activeChoirId, events, isLoading, errorMessage, statusMessage)
        }
    }

    // A selectedDateValue that does not parse shows today, but the stored string itself is left
    // unchanged.
    val selectedDate = runCatching { LocalDate.parse(selectedDateValue.value) }.getOrElse { LocalDate.now() }
    val view = selectedView.value
    // In month view the pager decides the month, so page 20 shows two months after baseMonth and
    // page 17 one month before. Other views take the month of the selected date.
    val displayedMonth = if (view == AgendaView.MES) {
        baseMonth.plusMonths((pagerState.currentPage - AGENDA_BASE_PAGE).toLong())
    } else {
        YearMonth.from(selectedDate)
    }
    // Events without a calendar date are dropped. Sorting comes before groupBy, which keeps order,
    // so each day's list runs in time order, and an event with no time sorts as midnight. The !!
    // relies on the filter above.
    val eventsByDate: Map<LocalDate, List<Event>> = events.value
        .filter { it.calendarDate() != null }
        .sortedBy { it.eventMoment() ?: it.calendarDate()?.atStartOfDay() }
        .groupBy { it.calendarDate()!! }
    // A Wednesday gives the Monday two days earlier, and a Monday gives itself.
    val weekStart = selectedDate.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
    // toSortedMap puts the visible day groups in ascending date order, whatever order the events
    // arrived in.
    val visibleGroups = eventsByDate.filterKeys { date ->
        when (view) {
            AgendaView.DIA -> date == selectedDate
            // The week runs from that Monday up to, but not including, the following Monday.
            AgendaView.SEMANA -> !date.isBefore(weekStart) && date.isBefore(weekStart.plusDays(7))
            AgendaView.MES -> YearMonth.from(date) == displayedMonth
        }
    }.toSortedMap()
    val visibleEvents = visibleGroups.values.flatten()
    // The detail opens only for an event inside the visible range with a positive id, so a
    // selected id of 0, or an event outside the range, shows no detail.
    val focusedEvent = visibleEvents.firstOrNull { (it.id ?: 0) > 0 && it.id == selectedEventId.intValue }

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 16.dp),
        contentPadding = PaddingValues(top = 18.dp, bottom = 132.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item(key = "agenda-section-header") {
            with(AgendaScreenSectionHeader(canCreateEvents)) { invoke() }
        }
        // return@LazyColumn stops adding items, so a blocked agenda shows only the section header
        // and the blocked card.
        if (agendaBlocked) {
            item(key = "agenda-blocked") { AgendaBlockedItemContent(agendaGate).invoke(this) }
            return@LazyColumn
        }
        item(key = "agenda-view-switch") { AgendaViewSwitchItemContent(selectedView).invoke(this) }
        if (view == AgendaView.MES) {
            item(key = "agenda-month-header") {
                AgendaMonthHeaderItemContent(displayedMonth, canCreateEvents, showCreateForm, scope, pagerState).invoke(this)
            }
        } else {
            item(key = "agenda-header") {
                with(
                    AgendaHeaderItem(selectedDate, displayedMonth, canCreateEvents, showCreateForm, selectedView, selectedDateValue)
                ) { Content() }
            }
        }
        if (showCreateForm.value) {
            item(key = "agenda-create") {
                AgendaCreateItem(
                    selectedDate = selectedDate,
                    createTitle = createTitle,
                    createType = createType,
                    createTime = createTime,
                    createEndTime = createEndTime,
                    createLocation = createLocation,
                    createNotes = createNotes,
                    editingEventId = editingEventId,
                    showCreateForm = showCreateForm,
                    isCreating = isCreating,
                    scope = scope,
                    activeChoirId = activeChoirId,
                    statusMessage = statusMessage,
                    errorMessage = errorMessage,
                    events = events,
                    isLoading = isLoading,
                    selectedDateValue = selectedDateValue,
                    selectedEventId = selectedEventId,
                )
            }
        }
        // This checks all loaded events, not just the visible ones, so an empty week still gets
        // the events header rather than the empty card.
        val hasEvents = events.value.isNotEmpty()
        // An error takes precedence over a status message.
        val feedback = errorMessage.value ?: statusMessage.value
        // Without events the message is shown by the error or empty card further down, so it is
        // not repeated here.
        if (hasEvents && feedback != null) {
            item(key = "agenda-feedback") {
                Text(
                    text = feedback,
                    style = MaterialTheme.typography.bodyMedium,
                    color = if (errorMessage.value != null) {
                        MaterialTheme.colorScheme.error
                    } else {
                        MaterialTheme.colorScheme.primary
                    },
                )
            }
        }
        if (view == AgendaView.MES) {
            item(key = "agenda-calendar") {
                AgendaPagerCard(pagerState, baseMonth, selectedDate, eventsByDate, selectedDateValue, selectedEventId)
            }
        }
        when {
            // Order matters here: a running load hides an old error, and an error hides the empty
            // state.
            !hasEvents && isLoading.value -> item(key = "agenda-loading") {
                LoadingStateCard(title = "Agenda", message = "Cargando eventos…")
            }
            !hasEvents && errorMessage.value != null -> item(key = "agenda-error") {
                AgendaErrorEmptyStateCard(errorMessage)
            }
            !hasEvents -> item(key = "agenda-empty") {
                with(AgendaEmptyStateItem(statusMessage)) { Content() }
            }
            else -> {
                item(key = "agenda-events-header") {
                    with(AgendaScreenEventsHeader(selectedDate, displayedMonth, visibleEvents, selectedView)) { invoke() }
                }
                visibleGroups.forEach { (date, dayEvents) ->
                    if (view != AgendaView.DIA) {
                        item(key = "agenda-group-$date") {
                            with(AgendaScreenGroupHeader(date, dayEvents)) { invoke() }
                        }
                    }
                    items(
                        count = dayEvents.size,
                        key = agendaEventKeyAt(AgendaScreenEventKey, dayEvents),
                        contentType = agendaEventContentTypeAt(agendaEventNullContentType, dayEvents),
                    ) { index ->
                        AgendaEventRowContent(dayEvents, index, focusedEvent, selectedEventId)
                    }
                    // The detail item follows the rows of the day that holds the focused event, so
                    // it appears just under that day's list.
                    if (focusedEvent != null && focusedEvent in dayEvents) {
                        item(key = "agenda-detail-${focusedEvent.id}") {
                            AgendaEventItemContent(
                                event = focusedEvent,
                                canManageAttendance = canManageAttendance,
                                canScanAttendance = canScanAttendance,
                                canEditEvents = canEditEvents,
                                onOpenAttendance = onOpenAttendanceEvent,
                                onOpenEventQr = onOpenEventQr,
                                editingEventId = editingEventId,
                                createTitle = createTitle,
                                createType = createType,
                                createTime = createTime,
                                createEndTime = createEndTime,
                                createLocation = createLocation,
                                createNotes = createNotes,
                                selectedDateValue = selectedDateValue,
                                showCreateForm = showCreateForm,
                            ).invoke(this)
                        }
                    }
                }
            }
        }
    }
}

// The pager's page for the month in which the screen opens (see AgendaCalendarCard).
internal const val AGENDA_BASE_PAGE = 18

/**
 * Formats the HH:mm times the form fields hold; loadEventIntoForm uses it to turn event times into
 * form values.
 */
private val formTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")

/**
 * Fills events from the 45-second cache, or from getEventos when the cache is stale, missing or
 * forceRefresh is set. A failed load keeps the events already shown and reports the server's
 * message.
 */
internal suspend fun loadAgendaEvents(
    activeChoirId: Int,
    events: MutableState<List<Event>>,
    isLoading: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    statusMessage: MutableState<String?>,
    forceRefresh: Boolean = false,
) {
    // A non-positive choir id clears the list without a request and without touching the loading
    // flag or the messages.
    if (activeChoirId <= 0) {
        events.value = emptyList()
        return
    }
    val cached = AgendaMemoryCache.get(activeChoirId)
    // A fresh entry brings back its stored error too, so a failed load keeps showing the error,
    // without a retry, until the entry goes stale or a forced refresh runs.
    if (!forceRefresh && cached != null && cached.isFresh()) {
        events.value = cached.events
        errorMessage.value = cached.errorMessage
        return
    }
    isLoading.value = true
    try {
        val response = ApiClient.apiService.getEventos(activeChoirId)
        val items = response.items()
        // On success the status message is set only for an empty list; otherwise any earlier
        // status is left as it was.
        events.value = items
        errorMessage.value = null
        if (items.isEmpty()) statusMessage.value = response.message?.takeIf { it.isNotBlank() }
        AgendaMemoryCache.put(activeChoirId, AgendaCacheEntry(items, null))
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        val message = ApiClient.parseApiMessageError(error)?.message?.takeIf { it.isNotBlank() }
            ?: "No pudimos cargar la agenda."
        errorMessage.value = message
        // Keeps the events already on screen in the cache alongside the error message.
        AgendaMemoryCache.put(activeChoirId, AgendaCacheEntry(events.value, message))
    } finally {
        isLoading.value = false
    }
}

/**
 * Saves the form: updateEvento when an event is being edited (editingEventId > 0), otherwise
 * createEvento, on the selected date. An empty title is refused before anything is sent. After a
 * save the form is reset and hidden, the agenda reloads and the saved event is selected.
 */
internal suspend fun createEvent(
    activeChoirId: Int,
    selectedDate: LocalDate,
    createTitle: MutableState<String>,
    createTime: MutableState<String>,
    createEndTime: MutableState<String>,
    isCreating: MutableState<Boolean>,
    statusMessage: MutableState<String?>,
    errorMessage: MutableState<String?>,
    editingEventId: MutableIntState,
    createType: MutableState<String>,
    createLocation: MutableState<String>,
    createNotes: MutableState<String>,
    showCreateForm: MutableState<Boolean>,
    events: MutableState<List<Event>>,
    isLoading: MutableState<Boolean>,
    selectedDateValue: MutableState<String>,
    selectedEventId: MutableIntState
) {
    // Trimmed once and reused, so the title sent and the title used to find the new event match.
    val title = createTitle.value.trim()
    if (title.isBlank()) {
        statusMessage.value = null
        errorMessage.value = "Ingresa un título para el evento."
        return
    }
    val editingId = editingEventId.intValue
    // The ISO form of the date, a space and the trimmed time, sent as typed and not checked.
    val startsAt = "$selectedDate ${createTime.value.trim()}"
    // An end earlier than the start falls on the next day (a rehearsal from 23:00 to 01:00).
    val endsAt = createEndTime.value.trim().takeIf { it.isNotBlank() }?.let { end ->
        val crossesMidnight = runCatching {
            // For a start of 23:00 and an end of 01:00 this is true, so the end uses the next day.
            // Equal times, or a time that does not parse, leave the end on the selected date.
            LocalTime.parse(end).isBefore(LocalTime.parse(createTime.value.trim()))
        }.getOrDefault(false)
        "${if (crossesMidnight) selectedDate.plusDays(1) else selectedDate} $end"
    }
    val location = createLocation.value.trim().takeIf { it.isNotBlank() }
    val notes = createNotes.value.trim().takeIf { it.isNotBlank() }
    isCreating.value = true
    errorMessage.value = null
    statusMessage.value = null
    try {
        // A positive editing id picks update; 0 always creates a new event.
        val response = if (editingId > 0) {
            ApiClient.apiService.updateEvento(
                EventUpdateRequest(
                    event_id = editingId,
                    choir_id = activeChoirId,
                    title = title,
                    event_type = createType.value,
                    starts_at = startsAt,
                    ends_at = endsAt,
                    location = location,
                    notes = notes,
                )
            )
        } else {
            ApiClient.apiService.createEvento(
                EventCreateRequest(
                    choir_id = activeChoirId,
                    title = title,
                    event_type = createType.value,
                    starts_at = startsAt,
                    ends_at = endsAt,
                    location = location,
                    notes = notes,
                )
            )
        }
        // Only an explicit false counts as failure; null flags count as success. On failure the
        // form stays open with its values.
        if (response.success == false || response.ok == false) {
            errorMessage.value = response.message ?: response.error ?: "No pudimos guardar el evento."
            return
        }
        ResetEventFormAndHide(
            editingEventId, createTitle, createType, createTime, createEndTime, createLocation, createNotes, showCreateForm
        ).invoke()
        // Moves the agenda to the saved day so the new or edited event is in the visible range.
        selectedDateValue.value = selectedDate.toString()
        // forceRefresh skips the cache, which would otherwise still hold the list from before the
        // save.
        loadAgendaEvents(activeChoirId, events, isLoading, errorMessage, statusMessage, forceRefresh = true)
        selectedEventId.intValue = if (editingId > 0) {
            editingId
        } else {
            // A new event's id is not read from the response. It is found by date and display
            // title after the reload; with duplicate titles the last match wins, and no match
            // gives 0, so no detail opens.
            events.value.lastOrNull { it.calendarDate() == selectedDate && it.displayTitle() == title }?.id ?: 0
        }
        // Set after the reload, so it replaces any empty-list status that loadAgendaEvents wrote.
        statusMessage.value = response.message?.takeIf { it.isNotBlank() }
            ?: if (editingId > 0) "Evento actualizado." else "Evento creado."
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        errorMessage.value = ApiClient.parseApiMessageError(error)?.message?.takeIf { it.isNotBlank() }
            ?: "No pudimos guardar el evento."
    } finally {
        // Runs on the early failure return too, so the save control is never left in its busy
        // state.
        isCreating.value = false
    }
}

/**
 * Puts every form field back to its starting value (those of the AgendaCreate*State pieces) and
 * leaves edit mode.
 */
internal fun resetEventForm(
    editingEventId: MutableIntState,
    createTitle: MutableState<String>,
    createType: MutableState<String>,
    createTime: MutableState<String>,
    createEndTime: MutableState<String>,
    createLocation: MutableState<String>,
    createNotes: MutableState<String>
) {
    // The state factories are called only to read their starting values; the new state objects are
    // then discarded, and the screen keeps its own instances.
    editingEventId.intValue = agendaEditingEventIdState().intValue
    createTitle.value = agendaCreateTitleState().value
    createType.value = agendaCreateTypeState().value
    createTime.value = agendaCreateTimeState().value
    createEndTime.value = agendaCreateEndTimeState().value
    createLocation.value = agendaCreateLocationState().value
    createNotes.value = agendaCreateNotesState().value
}

/**
 * Fills the form from an event and selects its date, so the form saves it back on that day.
 */
internal fun loadEventIntoForm(
    event: Event,
    editingEventId: MutableIntState,
    createTitle: MutableState<String>,
    createType: MutableState<String>,
    createTime: MutableState<String>,
    createEndTime: MutableState<String>,
    createLocation: MutableState<String>,
    createNotes: MutableState<String>,
    selectedDateValue: MutableState<String>
) {
    // An event without an id loads with 0, so saving it creates a new event instead of updating
    // one.
    editingEventId.intValue = event.id ?: 0
    // titulo is preferred over title when both are present.
    createTitle.value = (event.titulo ?: event.title).orEmpty()
    // A missing or blank type falls back to the form's default type.
    createType.value = (event.event_type ?: event.tipo_evento ?: event.type)?.takeIf { it.isNotBlank() }
        ?: agendaCreateTypeState().value
    // The time comes from the parsed moment as HH:mm, then from the raw hora text, then the
    // default.
    createTime.value = event.eventMoment()?.format(formTimeFormatter)
        ?: event.hora?.takeIf { it.isNotBlank() }
        ?: agendaCreateTimeState().value
    // No end moment leaves the field empty, and saving then sends no ends_at.
    createEndTime.value = event.endMoment()?.format(formTimeFormatter).orEmpty()
    createLocation.value = (event.location ?: event.lugar).orEmpty()
    createNotes.value = (event.notes ?: event.description ?: event.descripcion).orEmpty()
    // An event without a date keeps the current selected date, so saving places it on that day.
    event.calendarDate()?.let { selectedDateValue.value = it.toString() }
}

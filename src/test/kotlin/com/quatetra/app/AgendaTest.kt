/*
 * Drives the agenda tab of the director's active choir under Robolectric: each test logs in, waits
 * for the workspace to settle, opens the tab and checks the Compose UI against the events in the
 * backend rule's store. The view model's uiState is read through the activity to wait on
 * navigation and loading state. Form tests find fields by label, submit them and assert both the
 * confirmation text and the stored event. A process-wide agenda cache is reset before each test,
 * and one test edits the store's plans before launch to check the blocked card.
 */
package com.quatetra.app

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.quatetra.app.navigation.AppDestination
import com.quatetra.app.screens.AgendaCacheEntry
import com.quatetra.app.screens.AgendaMemoryCache
import com.quatetra.app.state.AppStateViewModel
import com.quatetra.app.state.AppUiState
import com.quatetra.stub.backend.StubPlan
import java.time.LocalDate
import java.time.LocalTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The agenda of the active choir, through MainActivity against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class AgendaTest {
    /**
     * Order 0 puts the backend rule outside the compose rule, so the server runs for the whole
     * time compose does.
     */
    @get:Rule(order = 0)
    val backend = BackendRule()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    private val app = RuntimeEnvironment.getApplication()
    private fun text(id: Int) = app.getString(id)

    @Before
    fun forgetAgendaOfEarlierTests() {
        // The agenda cache lives in the process; an earlier test's stand-in is gone.
        AgendaMemoryCache.put(1, AgendaCacheEntry(emptyList(), null, savedAt = 0L))
    }

    private fun ActivityScenario<MainActivity>.openAgendaAsDirector() {
        compose.logIn("director@quatetra.test", StartAndLoginTest.PASSWORD)
        compose.waitForText("Coro Polifónico Quatetra")
        // The workspace settles (it lands on Home) before the tab is tapped.
        compose.waitUntil(StartAndLoginTest.TIMEOUT) {
            // The tab is tapped only once capabilities have loaded and no refresh or load is
            // running.
            uiState().let { it.capabilities != null && !it.isWorkspaceRefreshing && !it.isLoading }
        }
        openAgendaTab()
    }

    /**
     * Assumes exactly one vertically scrollable node on screen; onNode fails if none or several
     * match.
     */
    private fun agendaList() = compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange))

    /** Waits until the agenda list holds [text], scrolling to it. */
    private fun scrollToText(text: String) {
        // runCatching turns a failed scroll, while the text or list is not there yet, into a retry
        // until the timeout; on success the node is also scrolled into view for later clicks.
        compose.waitUntil(StartAndLoginTest.TIMEOUT) { runCatching { agendaList().performScrollToNode(hasText(text)) }.isSuccess }
    }

    private fun openAgendaTab() {
        // Requiring the Tab role picks the navigation tab, not other nodes with the same text.
        compose.onNode(hasText(text(R.string.nav_agenda)) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab))
            .performClick()
        compose.waitForText(text(R.string.agenda_subtitle_upcoming))
    }

    /**
     * A text-entry node that carries label among its texts, such as a field's visible label.
     */
    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))

    private fun ActivityScenario<MainActivity>.uiState(): AppUiState {
        var state: AppUiState? = null
        // onActivity runs synchronously, so state is set before the !! below reads it.
        onActivity { state = ViewModelProvider(it)[AppStateViewModel::class.java].uiState.value }
        return state!!
    }

    /**
     * single throws when no event or several events have the title, so titles looked up here must
     * be unique in the store.
     */
    private fun eventId(title: String) = backend.stub.store.events.values.single { it.title == title }.id

    @Test
    fun agendaListsTheChoirsEventsInEachViewAndShowsTheSelectedOnesDetail() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.openAgendaAsDirector()
            // Week view first: today's rehearsal; its notes only in the detail, once selected.
            compose.waitForText("Ensayo general")
            // The notes are absent until the event is selected, which shows they belong to the
            // detail, not the list.
            compose.onNodeWithText("Traer carpeta y lápiz.").assertDoesNotExist()
            compose.onNodeWithText("Ensayo general").performClick()
            compose.waitForText("Traer carpeta y lápiz.")

            // The day view lists today only (the rehearsal began 20 minutes before the stand-in
            // started, so just after midnight it is yesterday's); the month view this month's days.
            val today = backend.stub.store.events.values.count { it.choirId == 1 && it.startsAt.toLocalDate() == LocalDate.now() }
            compose.onNodeWithText(text(R.string.agenda_view_day)).performClick()
            compose.waitForText(text(if (today == 1) R.string.agenda_event_count_single else R.string.agenda_empty_view_subtitle))
            // This rehearsal of the same choir must not be listed in the day view.
            compose.onNodeWithText("Ensayo por cuerdas").assertDoesNotExist()
            compose.onNodeWithText(text(R.string.agenda_view_month)).performClick()
            scrollToText("Ensayo general")
        }
    }

    @Test
    fun newEventFormRefusesAnEmptyTitleThenCreatesTheEventOnTheSelectedDay() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.openAgendaAsDirector()
            compose.waitForText("Ensayo general")
            compose.onNodeWithText(text(R.string.agenda_action_new)).performClick()
            field("Inicio").assertExists()
            // The new form opens with a start time of 19:30 already filled in.
            assertTrue(compose.onAllNodes(hasSetTextAction() and hasText("19:30")).fetchSemanticsNodes().isNotEmpty())
            // The event count is taken before submitting so the refused submit can be shown to
            // have stored nothing.
            val before = backend.stub.store.events.size

            compose.onNodeWithText("Crear evento").performScrollTo().performClick()
            scrollToText("Ingresa un título para el evento.")
            assertEquals(before, backend.stub.store.events.size)

            field("Título").performTextInput("Ensayo de solistas")
            field("Lugar").performTextInput("Aula magna")
            compose.onNodeWithText("Crear evento").performScrollTo().performClick()
            scrollToText("Evento creado.")
            scrollToText("Ensayo de solistas")
            val created = backend.stub.store.events.getValue(eventId("Ensayo de solistas"))
            // The title and place were the only inputs, so the 19:30 time and the ensayo type come
            // from the form's defaults.
            assertEquals(LocalTime.of(19, 30), created.startsAt.toLocalTime())
            assertEquals("ensayo", created.type)
            assertEquals("Aula magna", created.location)
        }
    }

    @Test
    fun editFillsTheFormFromTheEventAndSavesTheChange() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.openAgendaAsDirector()
            compose.waitForText("Ensayo general")
            compose.onNodeWithText("Ensayo general").performClick()
            compose.onNodeWithText("Editar").performScrollTo().performClick()
            field("Lugar").assertExists()
            assertTrue(compose.onAllNodes(hasSetTextAction() and hasText("Sala de ensayo, Auditorio Central")).fetchSemanticsNodes().isNotEmpty())

            // The id is read before the title changes, because eventId looks events up by title.
            val id = eventId("Ensayo general")
            field("Título").performTextClearance()
            field("Título").performTextInput("Ensayo general con orquesta")
            compose.onNodeWithText("Guardar cambios").performScrollTo().performClick()
            scrollToText("Evento actualizado.")
            scrollToText("Ensayo general con orquesta")
            assertEquals("Ensayo general con orquesta", backend.stub.store.events.getValue(id).title)
        }
    }

    @Test
    fun eventDetailOpensTheEventsQrAndItsAttendance() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.openAgendaAsDirector()
            val id = eventId("Ensayo general")
            compose.waitForText("Ensayo general")
            compose.onNodeWithText("Ensayo general").performClick()
            compose.onNodeWithText("QR").performScrollTo().performClick()
            // Navigation is checked through the view model's destination, and the QR screen must
            // have been opened for this event's id.
            compose.waitUntil(StartAndLoginTest.TIMEOUT) { scenario.uiState().selectedDestination == AppDestination.EventQr }
            assertEquals(id, scenario.uiState().openedEventQrId)

            // Back leaves the QR screen; the agenda tab is then reopened before the detail is
            // selected again.
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            openAgendaTab()
            compose.waitForText("Ensayo general")
            compose.onNodeWithText("Ensayo general").performClick()
            compose.onNodeWithText("Asistencia").performScrollTo().performClick()
            compose.waitUntil(StartAndLoginTest.TIMEOUT) { scenario.uiState().selectedDestination == AppDestination.Attendance }
            // Attendance must open focused on the same event.
            assertEquals(id, scenario.uiState().focusedAttendanceEventId)
        }
    }

    @Test
    fun planWithoutTheAgendaShowsTheBlockedCardWithTheGatesMessage() {
        val store = backend.stub.store
        val base = store.plans.getValue("coro_base")
        // The new plan copies every limit of coro_base and only turns off the agenda and
        // agenda_base features, so only the agenda is blocked.
        store.plans["sin_agenda"] = StubPlan(
            id = 3, code = "sin_agenda", name = "Coro Inicial", description = base.description,
            features = base.features + mapOf("agenda" to false, "agenda_base" to false),
            maxChoirs = base.maxChoirs, maxRepertoires = base.maxRepertoires, maxScores = base.maxScores,
            maxAssistants = base.maxAssistants, maxChoristers = base.maxChoristers, storageMb = base.storageMb,
        )
        // Choir 1 moves to that plan before launch, so the first workspace load already sees it.
        store.choirs.getValue(1).planCode = "sin_agenda"
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.openAgendaAsDirector()
            compose.waitForText("Agenda bloqueada")
            compose.onNodeWithText("Disponible en el plan Coro Pro.").assertExists()
            // The week view option is absent, so the blocked card replaces the whole agenda.
            compose.onNodeWithText(text(R.string.agenda_view_week)).assertDoesNotExist()
        }
    }
}

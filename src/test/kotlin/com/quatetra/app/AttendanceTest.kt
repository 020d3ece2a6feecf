/*
 * Drives the attendance screens through MainActivity against a seeded backend stub. Managers pick
 * an event and mark attendees. The event QR either opens or shows a lock card. Choristers check in
 * by QR after device authentication, and a chorister sees their own record from the menu. Each
 * test launches the activity itself under an empty compose rule and signs in through the helpers.
 * It then checks both the screen and the stub's store, and some tests edit the store before launch
 * to change a plan or close a window. BackendRule at order 0 reseeds that store before each test.
 */
package com.quatetra.app

import android.hardware.biometrics.BiometricManager
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.quatetra.app.StartAndLoginTest.Companion.PASSWORD
import com.quatetra.app.StartAndLoginTest.Companion.TIMEOUT
import com.quatetra.app.state.AppStateViewModel
import com.quatetra.stub.backend.StubPlan
import com.quatetra.stub.scanner.StubQrCamera
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowLooper

/** Attendance and the event QR, through MainActivity against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class AttendanceTest {
    @get:Rule(order = 0)
    val backend = BackendRule()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    /**
     * Strings are resolved from the app's resources, so the assertions follow the same localized
     * texts the screens use.
     */
    private val app = RuntimeEnvironment.getApplication()
    private fun text(id: Int) = app.getString(id)
    /**
     * Matches the bottom bar's central attendance button by its content description. Some tests
     * wait for it to appear, and one waits for it to vanish once the QR check-in is done.
     */
    private val centralAttendance = hasContentDescription(app.getString(R.string.nav_central_attendance))
    /**
     * A getter rather than a stored value: the rule assigns a new stub in each test's before(),
     * which runs after this class is constructed.
     */
    private val store get() = backend.stub.store
    /**
     * The id is looked up in the store rather than written as a number, and first throws
     * NoSuchElementException if no event has that title.
     */
    private fun eventId(title: String) = store.events.values.first { it.title == title }.id

    /**
     * Passes as soon as at least one node matches within TIMEOUT; it does not require the match to
     * be unique.
     */
    private fun waitFor(matcher: SemanticsMatcher) =
        compose.waitUntil(TIMEOUT) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    /** Scrolls the attendance list to the node and waits until it shows. */
    private fun scrollTo(matcher: SemanticsMatcher) {
        // performScrollToNode throws while the list or its target is not composed yet. Each
        // failure is swallowed and the scroll is retried until it succeeds or TIMEOUT runs out.
        // onNode needs exactly one scrollable node on screen.
        compose.waitUntil(TIMEOUT) {
            runCatching { compose.onNode(hasScrollToNodeAction()).performScrollToNode(matcher) }.isSuccess
        }
    }

    /**
     * The order is needed: the save-access prompt must be dismissed and the workspace settled
     * before the central button is looked up. Depending on the role, the button leads to the
     * roster, the QR scanner or the no-event message.
     */
    private fun ActivityScenario<MainActivity>.openAttendanceFromCentralButton(email: String) {
        compose.logIn(email, PASSWORD)
        // After a password login the app first offers to keep the sign-in.
        compose.waitForText(text(R.string.app_navigation_save_access_title))
        compose.onNodeWithText(text(R.string.common_cancel)).performClick()
        compose.waitForSettledWorkspace(this)
        waitFor(centralAttendance)
        compose.onNode(centralAttendance).performClick()
    }

    /** The phone's lock (biometrics or PIN) is set up; Robolectric's shadows stand in for the sensor. */
    private fun enableDeviceLock() {
        // Makes BiometricManager report that authentication is available, so the app goes on to
        // show its prompt.
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
    }

    /**
     * Both texts must sit on the same node, which holds where a row merges its children's texts. A
     * name alone would also match while the row shows another state.
     */
    private fun row(name: String, state: String) = hasText(name) and hasText(state)
    /**
     * For example, metric("Presentes", 2) matches a node that holds both the label and the text
     * "2".
     */
    private fun metric(label: String, value: Int) = hasText(label) and hasText(value.toString())

    @Test
    fun managerPicksAnEventAndSeesItsRosterAndSummary() {
        ActivityScenario.launch(MainActivity::class.java).use {
            it.openAttendanceFromCentralButton("director@quatetra.test")
            compose.waitForText("Ensayo por cuerdas")
            compose.onNodeWithText("Ensayo por cuerdas").performClick()
            // Each scroll also serves as an assertion: if no matching row appears within TIMEOUT,
            // the test fails.
            scrollTo(row("Carla Corista", "Presente"))
            scrollTo(row("Dario Dos Coros", "Ausente"))
            scrollTo(metric("Presentes", 2))
            waitFor(metric(text(R.string.attendance_metric_absent), 1))
        }
    }

    @Test
    fun managerMarksAnAttendeeAndTheRowAndSummaryChange() {
        ActivityScenario.launch(MainActivity::class.java).use {
            it.openAttendanceFromCentralButton("asistente@quatetra.test")
            // Before the click the summary counts one present. The click should raise this to two.
            scrollTo(metric("Presentes", 1))
            scrollTo(row("Carla Corista", "Pendiente"))
            // Clicking a pending row marks it present, as the waits and the store check that
            // follow confirm.
            compose.onNode(row("Carla Corista", "Pendiente")).performClick()
            scrollTo(row("Carla Corista", "Presente"))
            scrollTo(metric("Presentes", 2))
            // Checks user 3's record in the store, so the mark reached the backend and not only
            // the screen.
            assertTrue(store.attendanceOf(eventId("Ensayo general"), 3)?.present == true)
        }
    }

    @Test
    fun eventQrShowsTheEventItsWindowAndTheCodeAndCloseReturns() {
        ActivityScenario.launch(MainActivity::class.java).use {
            it.openAttendanceFromCentralButton("director@quatetra.test")
            compose.waitForText("Ver QR")
            compose.onNodeWithText("Ver QR").performClick()
            waitFor(hasContentDescription("Código QR de Ensayo general"))
            compose.onNodeWithText("Ensayo general").assertExists()
            compose.onNodeWithText("Asistencia abierta", substring = true).assertExists()
            // Back from the QR screen, the attendance screen with its "Ver QR" action shows again.
            compose.onNodeWithContentDescription("Volver").performClick()
            compose.waitForText("Ver QR")
        }
    }

    @Test
    fun eventQrOfAPlanWithoutAttendanceQrShowsTheLockCard() {
        // The plan is rebuilt with attendance_qr set to false: adding the pair to the map
        // overrides that key and keeps the other features. This is done before launch so the first
        // workspace load already sees the locked plan.
        val base = store.plans.getValue("coro_base")
        store.plans["coro_base"] = StubPlan(
            base.id, base.code, base.name, base.description, base.features + ("attendance_qr" to false),
            base.maxChoirs, base.maxRepertoires, base.maxScores, base.maxAssistants, base.maxChoristers, base.storageMb,
        )
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.logIn("director@quatetra.test", PASSWORD)
            compose.waitForText(text(R.string.app_navigation_save_access_title))
            compose.onNodeWithText(text(R.string.common_cancel)).performClick()
            compose.waitForSettledWorkspace(scenario)
            // The central button shows the locked attendance once the workspace has loaded.
            waitFor(centralAttendance)
            // Opens the event's QR through the view model directly, on the main thread via
            // onActivity, instead of through a screen action.
            scenario.onActivity { ViewModelProvider(it)[AppStateViewModel::class.java].openEventQr(eventId("Ensayo general")) }
            compose.waitForText("QR bloqueado")
            // Opening the locked QR left the event without a QR token in the store.
            assertNull(store.events.getValue(eventId("Ensayo general")).qrToken)
        }
    }

    @Test
    fun choristerChecksInByQrAfterLocalAuthenticationAndAWrongCodeIsInvalid() {
        enableDeviceLock()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.openAttendanceFromCentralButton("corista@quatetra.test")
            // The prompt comes from a main-thread message; the condition alone would not run it.
            compose.waitUntil(TIMEOUT) { ShadowLooper.idleMainLooper(); ShadowBiometricPrompt.getCurrentPrompt() != null }
            // Ends the pending biometric session as a success; only then does the scanner show its
            // alignment hint.
            scenario.onActivity { ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully() }
            compose.waitForText(text(R.string.qr_scan_align_hint))

            compose.onNodeWithText(text(R.string.qr_scan_tool_manual)).performClick()
            // Manual entry has a single text field. A code that matches no event leads to the
            // invalid-QR result.
            compose.onNode(hasSetTextAction()).performTextInput("codigo-equivocado")
            compose.onNodeWithText(text(R.string.qr_scan_manual_confirm)).performClick()
            compose.waitForText("QR no válido")

            compose.onNodeWithText("Escanear de nuevo").performClick()
            compose.waitForText(text(R.string.qr_scan_align_hint))
            // Hands the scanner the event's QR from the stub, as if the camera had read it.
            StubQrCamera.showEventQr(backend.stub, eventId("Ensayo general"))
            compose.waitForText("Asistencia registrada")
            // A source of "qr" marks this as a scan check-in rather than a manager's mark.
            assertTrue(store.attendanceOf(eventId("Ensayo general"), 3)?.source == "qr")
            // The central button drops its QR cue for this event.
            compose.waitUntil(TIMEOUT) { compose.onAllNodes(centralAttendance).fetchSemanticsNodes().isEmpty() }
        }
    }

    @Test
    fun scanOnlyUserWithoutAnOpenWindowGetsTheNoEventMessage() {
        enableDeviceLock()
        // The window closes a minute before the stub's clock, so no event is open when the
        // chorister reaches attendance.
        store.events.getValue(eventId("Ensayo general")).attendanceClosesAt = store.now().minusMinutes(1)
        ActivityScenario.launch(MainActivity::class.java).use {
            it.openAttendanceFromCentralButton("corista@quatetra.test")
            compose.waitForText(text(R.string.qr_scan_no_event_title))
            compose.onNodeWithText("No hay un evento con la asistencia abierta en este momento.").assertExists()
            // No prompt was shown: without an open event the app stops before local
            // authentication.
            assertNull(ShadowBiometricPrompt.getCurrentPrompt())
        }
    }

    @Test
    @Config(qualifiers = "w1000dp-h800dp")
    fun choristerSeesTheirOwnAttendanceFromTheMenu() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.logIn("corista@quatetra.test", PASSWORD)
            compose.waitForText(text(R.string.app_navigation_save_access_title))
            compose.onNodeWithText(text(R.string.common_cancel)).performClick()
            compose.waitForSettledWorkspace(it)
            // Expands the navigation menu and picks attendance from it instead of using the
            // central button.
            compose.onNodeWithContentDescription(text(R.string.navigation_expand_menu)).performClick()
            compose.onNodeWithText(text(R.string.more_attendance_subtitle)).performClick()
            compose.waitForText(text(R.string.attendance_header_my_title))
            compose.waitForText("Ensayo por cuerdas")
            compose.onNodeWithText("Ensayo por cuerdas").performClick()
            scrollTo(row("Carla Corista", "Presente"))
            // Only their own row: the roster of others is not theirs to see.
            compose.waitUntil(TIMEOUT) { compose.onAllNodes(hasText("Andrés Asistente")).fetchSemanticsNodes().isEmpty() }
        }
    }
}

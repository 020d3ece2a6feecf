/*
 * Drives MainActivity under Robolectric against the backend rule's seeded store to check Home, the
 * central navigation button, the plan-lock dialog and the More screen. The backend rule runs
 * outside the Compose rule, so a test can edit the store before it launches the activity. Every
 * test then signs in through logInToHome before it touches the screen. The helpers read the app
 * state by fetching AppStateViewModel from the activity, and they wait on Compose semantics up to
 * the shared TIMEOUT, because loading and navigation finish asynchronously after each click.
 */
package com.quatetra.app

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.quatetra.app.StartAndLoginTest.Companion.PASSWORD
import com.quatetra.app.StartAndLoginTest.Companion.TIMEOUT
import com.quatetra.app.navigation.AppDestination
import com.quatetra.app.session.SessionManager
import com.quatetra.app.state.AppStateViewModel
import com.quatetra.app.state.AppUiState
import com.quatetra.stub.backend.StubPlan
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Home, the central button, the plan-lock dialog and More, through MainActivity against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class HomeTest {
    /**
     * Order 0 makes the backend rule the outer one: it is set up before the Compose rule and torn
     * down after it, so the store exists before any activity starts.
     */
    @get:Rule(order = 0)
    val backend = BackendRule()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Resolves app strings with their format arguments, so the assertions follow the current
     * resources rather than hard-coded text.
     */
    private fun text(id: Int, vararg args: Any) = app.getString(id, *args)

    /**
     * Waits up to TIMEOUT until no node shows the text, which confirms that a dialog or its body
     * has left the screen rather than only that something else appeared.
     */
    private fun gone(text: String) =
        compose.waitUntil(TIMEOUT) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    /**
     * Scrolls the node into view before clicking, since tiles and entries may sit below the
     * visible area; it fails if the text matches more than one node.
     */
    private fun tap(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    private fun ActivityScenario<MainActivity>.state(): AppUiState {
        var state: AppUiState? = null
        // onActivity runs the block on the main thread and returns only after it ends, so the
        // captured state is set before the non-null assertion; ViewModelProvider hands back the
        // activity's existing view model, not a new one.
        onActivity { state = ViewModelProvider(it)[AppStateViewModel::class.java].uiState.value }
        return state!!
    }

    private fun ActivityScenario<MainActivity>.waitForDestination(destination: AppDestination) =
        compose.waitUntil(TIMEOUT) { state().selectedDestination == destination }

    /** Logs in, waits for Home's greeting and declines the offer to save the access, if made. */
    private fun ActivityScenario<MainActivity>.logInToHome(email: String, firstName: String) {
        compose.logIn(email, PASSWORD)
        compose.waitForText(text(R.string.home_greeting, firstName))
        // The save-access offer comes after the greeting; waiting for it first keeps the cancel
        // click from landing before the dialog is shown.
        compose.waitForText(text(R.string.app_navigation_save_access_title))
        compose.onNodeWithText(text(R.string.common_cancel)).performClick()
        // Returns only after waitForSettledWorkspace, so each test starts from a loaded Home.
        compose.waitForSettledWorkspace(this)
    }

    /** The seeded plan of both choirs, without the given features. */
    private fun planWithout(vararg features: String) {
        // Callers run this before launching the activity, so the sign-in already loads the reduced
        // plan from the store.
        val plans = backend.stub.store.plans
        val base = plans.getValue("coro_base")
        // Copies every field of the seeded plan unchanged, except that each named feature is added
        // to its features paired with false.
        plans["coro_base"] = StubPlan(
            base.id, base.code, base.name, base.description, base.features + features.map { it to false }, base.maxChoirs,
            base.maxRepertoires, base.maxScores, base.maxAssistants, base.maxChoristers, base.storageMb,
        )
    }

    @Test
    fun homeShowsTheActiveChoirsHeroAndTheTilesTheRoleAllows() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.logInToHome("director@quatetra.test", "Diana")
            // The rehearsal going on now, with its attendance open, leads the hero.
            compose.waitForText(text(R.string.home_hero_attendance))
            // The rehearsal title can appear more than once, and onNodeWithText fails on several
            // matches, so only the first match is checked.
            compose.onAllNodesWithText("Ensayo general")[0].assertExists()
            compose.onNodeWithText(text(R.string.home_action_admin_library)).assertExists()
            // The metrics tile is reached with tap, which scrolls first; the result is checked on
            // the view model's destination rather than on screen text.
            tap(text(R.string.more_metrics))
            scenario.waitForDestination(AppDestination.Metrics)
        }
    }

    @Test
    fun aPendingInvitationIsAcceptedWithTheChosenVoice() {
        ActivityScenario.launch(MainActivity::class.java).use {
            it.logInToHome("corista@quatetra.test", "Carla")
            compose.waitForText("T · Tenor")
            tap("T · Tenor")
            tap("Aceptar")
            compose.waitForText("¡Listo! Ya sos parte de Coro de Cámara Quatetra.")
            val store = backend.stub.store
            val tenor = store.voicesOf(2).first { it.abbreviation == "T" }.id
            // The acceptance reaches the store asynchronously, so the membership can be null or
            // still hold another voice until the wait succeeds.
            compose.waitForStore { store.membership(3, 2)?.voiceId == tenor }
        }
    }

    @Test
    fun aLockedTileAndTheLockedCentralButtonOpenThePlanDialog() {
        // Turning off attendance_qr before launch makes both the attendance tile and the central
        // button open the plan dialog.
        planWithout("attendance_qr")
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.logInToHome("director@quatetra.test", "Diana")
            tap(text(R.string.more_attendance))
            compose.waitForText(text(R.string.home_gate_attendance_blocked))
            compose.waitForText("Disponible en el plan Coro Pro.")
            // Not now only closes the dialog, and gone confirms it closed before the central
            // button is tried.
            compose.onNodeWithText(text(R.string.premium_gate_not_now)).performClick()
            gone(text(R.string.home_gate_attendance_blocked))

            val central = text(R.string.nav_central_attendance)
            // Waits for the central button to exist first, because onNodeWithContentDescription
            // fails at once when the node is missing.
            compose.waitUntil(TIMEOUT) { compose.onAllNodesWithContentDescription(central).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithContentDescription(central).performClick()
            compose.waitForText(text(R.string.home_gate_attendance_blocked))
            // View plans both navigates to Plans and dismisses the dialog, and the test checks the
            // two in that order.
            compose.onNodeWithText(text(R.string.premium_gate_view_plans)).performClick()
            scenario.waitForDestination(AppDestination.Plans)
            gone(text(R.string.home_gate_attendance_blocked))
        }
    }

    @Test
    fun theCentralButtonOpensTheAttendanceOfTheCurrentEvent() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.logInToHome("director@quatetra.test", "Diana")
            val central = text(R.string.nav_central_attendance)
            compose.waitUntil(TIMEOUT) { compose.onAllNodesWithContentDescription(central).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithContentDescription(central).performClick()
            // Attendance opens on the rehearsal going on now, and its pulse is dismissed.
            scenario.waitForDestination(AppDestination.Attendance)
            // The event id is taken from the store by title, so the assertions need no seeded id.
            val today = backend.stub.store.events.values.first { it.title == "Ensayo general" }.id
            assertEquals(today, scenario.state().focusedAttendanceEventId)
            // The dismissal is persisted through SessionManager, so a newly built SessionManager
            // reads it back.
            assertTrue("1_$today" in SessionManager(app).getCentralQrPulseDismissedKeys())
        }
    }

    @Test
    fun moreListsTheModulesMarksLockedOnesAndShowsAbout() {
        // Removing both agenda features leaves at least one More entry that must carry the locked
        // mark.
        planWithout("agenda_base", "agenda")
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.logInToHome("director@quatetra.test", "Diana")
            compose.onNodeWithText(text(R.string.nav_more)).performClick()
            compose.waitForText(text(R.string.more_team))
            compose.onNodeWithText(text(R.string.more_library)).assertExists()
            compose.onNodeWithText(text(R.string.more_locked)).assertExists()

            tap(text(R.string.about_quatetra_title))
            compose.waitForText(text(R.string.about_quatetra_body_1))
            compose.onNodeWithText(text(R.string.about_quatetra_close)).performClick()
            // The about text must be gone before the next More entry is tapped, so the dialog
            // cannot take the click.
            gone(text(R.string.about_quatetra_body_1))

            tap(text(R.string.more_messaging))
            scenario.waitForDestination(AppDestination.Notifications)
        }
    }
}

/*
 * Drives MainActivity under Robolectric against the server that BackendRule holds. It checks the
 * signed-out start, password login, a session restored on a second launch, error messages, and
 * bottom-bar navigation ending in logout. The rule orders make BackendRule wrap the Compose rule,
 * so its setup runs first and its teardown last. Each test launches the activity itself, and the
 * extension functions at the end do the typing and the polling, all bounded by TIMEOUT.
 */
package com.quatetra.app

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.lifecycle.ViewModelProvider
import com.quatetra.app.session.SessionManager
import com.quatetra.app.state.AppStateViewModel
import com.quatetra.app.state.AppUiState
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The start and the login, through MainActivity against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class StartAndLoginTest {
    @get:Rule(order = 0)
    val backend = BackendRule()

    /**
     * An empty rule owns no activity: ActivityScenario.launch supplies one, and closing the
     * scenario at the end of each use block destroys it.
     */
    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Resolves string resources through the application, so the checks follow the app's own texts
     * instead of copies of them.
     */
    private fun text(id: Int) = app.getString(id)

    @Test
    fun signedOutStartShowsTheLoginScreen() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText(text(R.string.login_continue)).assertExists()
            compose.onNodeWithText(text(R.string.login_register)).assertExists()
        }
    }

    @Test
    fun passwordLoginShowsTheShellForTheActiveChoirAndTheNextStartRestoresIt() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.logIn("director@quatetra.test", PASSWORD)
            compose.waitForText("Coro Polifónico Quatetra")
            // Uses onAllNodesWithText because the Home label can match more than one node, as the
            // [0] in the navigation test assumes; onNodeWithText would fail on several matches.
            assertTrue(compose.onAllNodesWithText(text(R.string.nav_home)).fetchSemanticsNodes().isNotEmpty())
        }
        // A new start with the stored token goes straight to the shell.
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("Coro Polifónico Quatetra")
            compose.onNodeWithText(text(R.string.login_continue)).assertDoesNotExist()
        }
    }

    @Test
    fun wrongPasswordAndEmptyFieldsShowTheServersMessage() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText(text(R.string.login_continue)).performClick()
            compose.waitForText("Ingresá tu correo y tu contraseña.")
            compose.logIn("director@quatetra.test", "otra-clave")
            compose.waitForText("Correo o contraseña incorrectos.")
            compose.onNodeWithText(text(R.string.login_continue)).assertExists()
        }
    }

    @Test
    fun bottomBarNavigatesAndLogoutEndsTheServerSession() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.logIn("director@quatetra.test", PASSWORD)
            // After this login a save-access dialog comes first, and it must be cancelled before
            // the shell can be reached.
            compose.waitForText(text(R.string.app_navigation_save_access_title))
            compose.onNodeWithText(text(R.string.common_cancel)).performClick()
            compose.waitForText("Coro Polifónico Quatetra")
            // Waits for the settled workspace before reading the token, so the sign-in has
            // finished storing it.
            compose.waitForSettledWorkspace(scenario)
            val token = SessionManager(app).getAccessToken()
            assertTrue(backend.stub.store.sessions.containsKey(token))

            compose.onNodeWithText(text(R.string.nav_more)).performClick()
            compose.waitForText(text(R.string.more_logout))
            // Home is reached through its first matching node; the wait below then proves More was
            // left, by polling until its logout entry is gone.
            compose.onAllNodesWithText(text(R.string.nav_home))[0].performClick()
            compose.waitUntil(TIMEOUT) {
                compose.onAllNodesWithText(text(R.string.more_logout)).fetchSemanticsNodes().isEmpty()
            }

            compose.onNodeWithText(text(R.string.nav_more)).performClick()
            compose.onNodeWithText(text(R.string.more_logout)).performClick()
            compose.waitForText(text(R.string.login_continue))
            // The server drops the session on its own threads, so this check polls instead of
            // asserting once.
            compose.waitUntil(TIMEOUT) { !backend.stub.store.sessions.containsKey(token) }
            assertFalse(SessionManager(app).isLoggedIn())
        }
    }

    companion object {
        const val PASSWORD = "Quatetra.2025"
        const val TIMEOUT = 20_000L
    }
}

/**
 * Types into the first and second editable nodes as e-mail and password, so the screen must show
 * those two fields in that order (with fewer, fields[1] fails). It then presses the continue
 * button. The context comes from ApplicationProvider because this extension has no test instance
 * to ask.
 */
fun ComposeTestRule.logIn(email: String, password: String) {
    val fields = onAllNodes(hasSetTextAction())
    fields[0].performTextInput(email)
    fields[1].performTextInput(password)
    onNodeWithText(androidx.test.core.app.ApplicationProvider.getApplicationContext<android.content.Context>()
        .getString(R.string.login_continue)).performClick()
}

/** Waits until the workspace that a sign-in resolves has settled (the shell then lands on Home). */
fun ComposeTestRule.waitForSettledWorkspace(scenario: ActivityScenario<MainActivity>) {
    waitUntil(StartAndLoginTest.TIMEOUT) {
        // onActivity runs the block on the main thread and returns after it, so state is set
        // before it is read below. ViewModelProvider on the activity yields the same
        // AppStateViewModel the activity uses.
        var state: AppUiState? = null
        scenario.onActivity { state = ViewModelProvider(it)[AppStateViewModel::class.java].uiState.value }
        // Settled means capabilities are known and neither a workspace refresh nor a load is still
        // running.
        state!!.let { it.capabilities != null && !it.isWorkspaceRefreshing && !it.isLoading }
    }
}

fun ComposeTestRule.waitForText(text: String, timeout: Long = StartAndLoginTest.TIMEOUT) {
    // Counts all matches, so text shown in several nodes still satisfies the wait; waitUntil
    // throws once the timeout passes first.
    waitUntil(timeout) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
}

/** Waits for the backend stand-in's store, which its server threads change meanwhile. */
fun ComposeTestRule.waitForStore(condition: () -> Boolean) {
    waitUntil(StartAndLoginTest.TIMEOUT) {
        try {
            // A ConcurrentModificationException from reading the store mid-change counts as not
            // yet met, so the next poll tries again.
            condition()
        } catch (_: ConcurrentModificationException) {
            false
        }
    }
}

/*
 * Covers the profile screen (name, photo, theme and saved access), plans, metrics and support
 * through MainActivity under Robolectric, against the backend rule's seeded store. Each test signs
 * in with logInSettled and reaches its screen through More, or by navigating the view model
 * directly. It then checks both the screen and the store or local setting the action should have
 * changed. Effects outside Compose, such as started activities, the clipboard and toasts, are read
 * through Robolectric shadows, so pending started activities are drained before the action under
 * test.
 */
package com.quatetra.app

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.quatetra.app.StartAndLoginTest.Companion.PASSWORD
import com.quatetra.app.StartAndLoginTest.Companion.TIMEOUT
import com.quatetra.app.navigation.AppDestination
import com.quatetra.app.session.CredentialStore
import com.quatetra.app.session.SettingsManager
import com.quatetra.app.state.AppStateViewModel
import com.quatetra.app.state.AppUiState
import com.quatetra.app.ui.theme.ThemeMode
import com.quatetra.stub.backend.StubPreferences
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/** Profile and theme, plans, metrics and support, through MainActivity against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    @get:Rule(order = 0)
    val backend = BackendRule()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Declared as a getter, so it reads the backend rule's stub after the rule has started.
     */
    private val store get() = backend.stub.store
    private fun text(id: Int, vararg args: Any) = app.getString(id, *args)

    /**
     * Scrolls the node into view before clicking; it fails if the text matches several nodes.
     */
    private fun tap(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    private fun scrollTo(matcher: SemanticsMatcher) {
        compose.waitUntil(TIMEOUT) {
            // Retries because performScrollToNode throws until the list and its target are
            // composed, and it gives up at TIMEOUT.
            runCatching { compose.onNode(hasScrollToNodeAction()).performScrollToNode(matcher) }.isSuccess
        }
    }

    private fun ActivityScenario<MainActivity>.state(): AppUiState {
        var state: AppUiState? = null
        // onActivity runs synchronously on the main thread, so state is set before the non-null
        // check.
        onActivity { state = ViewModelProvider(it)[AppStateViewModel::class.java].uiState.value }
        return state!!
    }

    /** Signs in, answers the offer to save the access, and waits for the workspace. */
    private fun ActivityScenario<MainActivity>.logInSettled(email: String, saveAccess: Boolean = false) {
        compose.logIn(email, PASSWORD)
        compose.waitForText(text(R.string.app_navigation_save_access_title))
        // Confirming stores the access, which the revoke test then checks through CredentialStore.
        compose.onNodeWithText(text(if (saveAccess) R.string.app_navigation_save_access_confirm else R.string.common_cancel))
            .performClick()
        compose.waitForSettledWorkspace(this)
    }

    private fun openProfile() {
        openFromMore(R.string.more_profile)
        // Waits for the theme section's label as the sign that the profile screen is shown.
        compose.waitForText("Tema")
    }

    private fun openFromMore(title: Int) {
        // Opens More from the bottom bar, waits for the entry and taps it, so callers must be on a
        // screen that shows the bar.
        compose.onNodeWithText(text(R.string.nav_more)).performClick()
        compose.waitForText(text(title))
        tap(text(title))
    }

    @Test
    fun profileShowsRoleAndPlanAndSavingTheNameReachesTheShell() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.logInSettled("director@quatetra.test")
            openProfile()
            compose.waitForText("Diana Directora")
            compose.onNodeWithText("Director · Coro Polifónico Quatetra").assertExists()
            // The plan line joins the plan name and its status, and here the status is unknown.
            compose.onNodeWithText("Plan Coro Base · ${text(R.string.plans_status_unknown)}").assertExists()

            val nameField = compose.onNode(hasSetTextAction())
            nameField.performTextClearance()
            // Leading, trailing and doubled spaces check that the saved name is trimmed and its
            // inner runs collapsed: "  A   B " is stored as "A B".
            nameField.performTextInput("  Dina   Directora ")
            tap("Guardar cambios")
            compose.waitForText("Guardamos los cambios de tu perfil.")
            // The user with key 1 is the director account signed in here.
            assertEquals("Dina Directora", store.users.getValue(1).displayName)
            // The shell's user name follows the saved profile and is awaited, because it updates
            // after the save.
            compose.waitUntil(TIMEOUT) { scenario.state().userName == "Dina Directora" }

            compose.onAllNodesWithText(text(R.string.nav_home)).onFirst().performClick()
            // The Home greeting uses the first word of the new name.
            compose.waitForText(text(R.string.home_greeting, "Dina"))
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun pickAdjustAndSaveAPhotoThenRemoveIt() {
        val photo = File(app.cacheDir, "perfil.png")
        // Writes an 80 by 60 single-colour PNG to the cache, which serves as the picked photo.
        photo.outputStream().use { out ->
            Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(160, 60, 40)) }
                .compress(Bitmap.CompressFormat.PNG, 100, out)
        }
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.logInSettled("director@quatetra.test")
            openProfile()
            // Drains the activities already started for a result, so the next one read is the
            // picker opened by Cambiar foto.
            scenario.onActivity { while (shadowOf(it).nextStartedActivityForResult != null) Unit }
            tap("Cambiar foto")
            // waitForIdle lets the click handler start the picker before it is read.
            compose.waitForIdle()
            lateinit var activity: Activity
            scenario.onActivity { activity = it }
            val started = shadowOf(activity).nextStartedActivityForResult.intent
            assertEquals(Intent.ACTION_GET_CONTENT, started.action)
            // Returns the picker's result carrying the file Uri, which the app then loads.
            scenario.onActivity { shadowOf(it).receiveResult(started, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo))) }
            // The preview appears only once the picked image has loaded.
            compose.waitUntil(TIMEOUT) { compose.onAllNodesWithContentDescription("Vista previa de la foto").isNotEmpty() }
            tap("Girar")
            tap("Guardar cambios")
            compose.waitForText("Guardamos los cambios de tu perfil.")
            // Exactly one cached file must lie under user 1's profile path; single fails on none
            // or on several.
            val saved = store.fileCache.entries.single { it.key.startsWith("files/profiles/1/") }.value
            // Only the first two bytes of the upload are checked, not the whole image.
            assertEquals(0xFF.toByte(), saved[0])
            assertEquals(0xD8.toByte(), saved[1])
            // After the save, the shell's photo uri equals the server's photoUrl.
            compose.waitUntil(TIMEOUT) { scenario.state().profilePhotoUri == store.users.getValue(1).photoUrl }

            tap("Quitar foto")
            tap("Guardar cambios")
            compose.waitForStore { store.users.getValue(1).photoUrl == null }
            // Removing the photo clears the server's url and empties the shell's uri.
            compose.waitUntil(TIMEOUT) { scenario.state().profilePhotoUri.isEmpty() }
        }
    }

    @Test
    fun serverThemeAppliesAtSignInAndAPickedThemeIsSavedAppliedAndSent() {
        // The server preference is seeded before launch, so it is read at sign-in.
        store.preferences[1] = StubPreferences(themePreference = "light")
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.logInSettled("director@quatetra.test")
            // The theme is applied locally at sign-in, before the profile is opened.
            compose.waitUntil(TIMEOUT) { SettingsManager(app).getThemeMode() == ThemeMode.LIGHT }
            openProfile()
            tap("Oscuro")
            // Picking dark is sent to the server, saved in settings and applied as the AppCompat
            // night mode.
            compose.waitForStore { store.preferences.getValue(1).themePreference == "dark" }
            assertEquals(ThemeMode.DARK, SettingsManager(app).getThemeMode())
            assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        }
    }

    @Test
    fun revokeTheSavedAccessAfterTheConfirmation() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.logInSettled("director@quatetra.test", saveAccess = true)
            assertTrue(CredentialStore(app).hasCredentials())
            openProfile()
            tap(text(R.string.profile_saved_access_remove))
            compose.waitForText(text(R.string.profile_saved_access_revoke_title))
            compose.onNodeWithText(text(R.string.profile_saved_access_revoke_confirm)).performClick()
            // Revoking clears the stored credentials only after the confirmation, and it is
            // awaited because it completes asynchronously.
            compose.waitUntil(TIMEOUT) { !CredentialStore(app).hasCredentials() }
            assertEquals(text(R.string.profile_saved_access_revoked), ShadowToast.getTextOfLatestToast())
            // With nothing saved, the remove action no longer shows.
            compose.onNodeWithText(text(R.string.profile_saved_access_remove)).assertDoesNotExist()
        }
    }

    @Test
    fun plansShowTheCurrentPlanUsageFeaturesBundlesAndAddonsWithNothingToBuy() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.logInSettled("director@quatetra.test")
            openFromMore(R.string.more_plans)
            compose.waitForText(text(R.string.plans_current_plan_template, "Coro Base"))
            compose.onNodeWithText(text(R.string.plans_status_unknown)).assertExists()
            compose.onAllNodesWithText(text(R.string.plans_metric_singers)).onFirst().assertExists()
            compose.onNodeWithText(text(R.string.plans_usage_title)).assertExists()
            scrollTo(hasText(text(R.string.plans_features_title)))
            scrollTo(hasText(text(R.string.plans_recommended_badge)))
            scrollTo(hasText("Almacenamiento extra (5 GB)"))
            // Add-ons are listed but their button is disabled, and no buy button exists anywhere
            // on the screen.
            compose.onAllNodesWithText(text(R.string.plans_action_addon_soon)).onFirst().assertIsNotEnabled()
            compose.onNodeWithText(text(R.string.plans_details_buy_button)).assertDoesNotExist()
            scrollTo(hasText("Las compras no están disponibles en este entorno de prueba."))
        }
    }

    @Test
    fun plansForAChoristerSayOnlyTheDirectionManagesThePlan() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.logInSettled("corista@quatetra.test")
            // Navigates through the view model on the main thread without going through More, so
            // the plans screen itself must show the message to a chorister.
            scenario.onActivity { ViewModelProvider(it)[AppStateViewModel::class.java].navigate(AppDestination.Plans) }
            compose.waitForText(text(R.string.plans_director_only_message))
        }
    }

    @Test
    fun metricsShowKpisRecentEventsAndChoirActivity() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.logInSettled("director@quatetra.test")
            openFromMore(R.string.more_metrics)
            compose.waitForText(text(R.string.metrics_section_summary))
            // The percentage comes from the seeded attendance.
            compose.onNodeWithText("50%").assertExists()
            scrollTo(hasText("Ensayo por cuerdas"))
            // These lines sit further down the scrollable list, so they are checked with scrollTo
            // rather than assertExists.
            scrollTo(hasText(text(R.string.metrics_event_attendance_detail, 2, 1)))
            scrollTo(hasText(text(R.string.metrics_section_choir_activity)))
            scrollTo(hasText(text(R.string.metrics_choir_activity_detail, 2, 4)))
        }
    }

    @Test
    fun metricsForAChoristerStayLocked() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.logInSettled("corista@quatetra.test")
            scenario.onActivity { ViewModelProvider(it)[AppStateViewModel::class.java].navigate(AppDestination.Metrics) }
            // A chorister gets the locked screen, and its action returns to Home.
            compose.waitForText(text(R.string.metrics_locked_title))
            compose.onNodeWithText(text(R.string.metrics_locked_action)).performClick()
            compose.waitUntil(TIMEOUT) { scenario.state().selectedDestination == AppDestination.Home }
        }
    }

    @Test
    fun supportTicketChecksItsFieldsAndSendsTheTechnicalInfo() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.logInSettled("director@quatetra.test")
            openFromMore(R.string.more_support)
            tap(text(R.string.support_ticket_create_title))
            compose.waitForText(text(R.string.support_ticket_subject_label))
            // Submitting with empty fields shows the required error instead of creating a ticket.
            tap(text(R.string.support_ticket_submit))
            compose.waitForText(text(R.string.support_ticket_required_error))

            val fields = compose.onAllNodes(hasSetTextAction())
            // 151 characters is one over the 150 named in the error, so the subject is rejected
            // while the body is valid.
            fields[0].performTextInput("x".repeat(151))
            fields[1].performTextInput("La partitura no se abre en mi teléfono.")
            tap(text(R.string.support_ticket_submit))
            compose.waitForText(text(R.string.support_ticket_subject_too_long, 150))

            fields[0].performTextClearance()
            fields[0].performTextInput("No abre la partitura")
            tap(text(R.string.support_ticket_submit))
            compose.waitForText(text(R.string.support_ticket_created_title))
            // single proves that exactly one ticket exists, so neither rejected submit created
            // one.
            val ticket = store.tickets.single()
            compose.onNodeWithText(text(R.string.support_ticket_created_copy, ticket.id)).assertExists()
            assertEquals("No abre la partitura", ticket.subject)
            // The stored message is the body, a blank line, a line of three dashes and then the
            // technical info.
            assertTrue(ticket.message.startsWith("La partitura no se abre en mi teléfono.\n\n---\n"))
            // The technical info includes the active choir's name.
            assertTrue(ticket.message.contains("${text(R.string.support_label_active_choir)}: Coro Polifónico Quatetra"))
        }
    }

    @Test
    fun supportOpensFaqAndContactInTheBrowserAndCopiesTheTechnicalInfo() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.logInSettled("director@quatetra.test")
            openFromMore(R.string.more_support)
            val shadowApp = shadowOf(app)
            // Drains earlier started activities, so each nextStartedActivity read below is the one
            // caused by the tap just made.
            while (shadowApp.nextStartedActivity != null) Unit
            tap(text(R.string.support_action_faq))
            // The FAQ entry opens a VIEW intent on the FAQ url string resource.
            shadowApp.nextStartedActivity.let {
                assertEquals(Intent.ACTION_VIEW, it.action)
                assertEquals(text(R.string.support_faq_url), it.dataString)
            }
            tap(text(R.string.support_action_contact))
            assertEquals(text(R.string.support_contact_url), shadowApp.nextStartedActivity.dataString)

            tap(text(R.string.support_copy_technical_info))
            compose.waitForIdle()
            // Copying puts the technical info on the system clipboard, and the !! fails the test
            // if nothing was copied.
            val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
            val copied = clip.getItemAt(0).text.toString()
            // The user line joins the display name and the email with a middle dot.
            assertTrue(copied.contains("${text(R.string.support_label_user)}: Diana Directora · director@quatetra.test"))
            assertEquals(text(R.string.support_copy_success), ShadowToast.getTextOfLatestToast())
        }
    }
}

/**
 * Returns the fetched semantics nodes rather than a node collection, so the photo test can check
 * for emptiness directly inside waitUntil; it is private to this file.
 */
private fun androidx.compose.ui.test.junit4.ComposeTestRule.onAllNodesWithContentDescription(label: String) =
    onAllNodes(androidx.compose.ui.test.hasContentDescription(label)).fetchSemanticsNodes()

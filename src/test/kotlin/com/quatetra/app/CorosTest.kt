/*
 * Exercises the Choirs screen through MainActivity against a seeded backend stub: switching the
 * active choir, creating and joining choirs, viewing and inviting team members, removing members,
 * leaving choirs and changing the choir photo. The helpers sign in and then open Choirs by calling
 * the view model's navigate directly. state() reads the view model's UI state so tests can wait on
 * it alongside the on-screen texts. Assertions then check the stub's store, which some tests edit
 * before launch or during a flow to set up roles, active choirs or invitations.
 */
package com.quatetra.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.quatetra.app.StartAndLoginTest.Companion.PASSWORD
import com.quatetra.app.StartAndLoginTest.Companion.TIMEOUT
import com.quatetra.app.navigation.AppDestination
import com.quatetra.app.state.AppGate
import com.quatetra.app.state.AppStateViewModel
import com.quatetra.app.state.AppUiState
import com.quatetra.stub.backend.StubInvitation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The Choirs screen (choirs, create, join, team, leave, choir photo), through MainActivity against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class CorosTest {
    @get:Rule(order = 0)
    val backend = BackendRule()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter because BackendRule sets a new stub in before(), after this class is constructed.
     */
    private val store get() = backend.stub.store
    /**
     * Formats a string resource with arguments, so texts such as the invite success message are
     * matched as the app builds them.
     */
    private fun text(id: Int, vararg args: Any) = app.getString(id, *args)

    /** Clicks the node with [text], scrolled into view where it sits in a scrolling column. */
    private fun tap(text: String) = compose.onNodeWithText(text).also { runCatching { it.performScrollTo() } }.performClick()

    /**
     * onActivity runs the block on the main thread and returns after it, so state is set by the
     * time it is read. This makes the non-null assertion hold.
     */
    private fun ActivityScenario<MainActivity>.state(): AppUiState {
        var state: AppUiState? = null
        onActivity { state = ViewModelProvider(it)[AppStateViewModel::class.java].uiState.value }
        return state!!
    }

    /** Signs in (declining to save the access) and opens Choirs. */
    private fun ActivityScenario<MainActivity>.logInToChoirs(email: String) {
        logIn(email)
        // Choirs, as More's "Coros"/"Equipo" entry and Home's team action open it.
        onActivity { ViewModelProvider(it)[AppStateViewModel::class.java].navigate(AppDestination.Choirs) }
        compose.waitForText(text(R.string.choirs_screen_subtitle))
    }

    private fun ActivityScenario<MainActivity>.logIn(email: String) {
        // Fields are taken by position in the semantics tree: the first receives the email, the
        // second the password.
        val fields = compose.onAllNodes(hasSetTextAction())
        fields[0].performTextInput(email)
        fields[1].performTextInput(PASSWORD)
        tap(text(R.string.login_continue))
        compose.waitForText(text(R.string.app_navigation_save_access_title))
        compose.onNodeWithText(text(R.string.common_cancel)).performClick()
        compose.waitForSettledWorkspace(this)
    }

    /** Opens the detail of a team member from their row. */
    private fun openMember(name: String) {
        compose.waitForText(name)
        tap(name)
        compose.waitForText(text(R.string.team_member_detail_title))
    }

    @Test
    fun choirsListMarksTheActiveOneAndAnotherBecomesActive() {
        // Choir 1 is made active before launch, so the switch action on screen moves the user to
        // choir 2.
        store.userByEmail("doscoros@quatetra.test")!!.activeChoirId = 1
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.logInToChoirs("doscoros@quatetra.test")
            compose.onNodeWithText(text(R.string.choirs_active_label)).assertExists()
            tap(text(R.string.choirs_switch_action))
            // Waits for the new active choir and for pendingChoirId to be back at 0, so the switch
            // has finished rather than still being under way.
            compose.waitUntil(TIMEOUT) { scenario.state().activeChoirId == 2 && scenario.state().pendingChoirId == 0 }
            assertEquals(2, store.userByEmail("doscoros@quatetra.test")!!.activeChoirId)
        }
    }

    @Test
    @Config(qualifiers = "port") // robolectric/robolectric#8460: a text field in a dialog never idles under w/h qualifiers
    fun createChoirFromTheDialogMakesItAvailable() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.logInToChoirs("director@quatetra.test")
            tap(text(R.string.choirs_create_action))
            compose.waitForText("Diana Coral")
            // The opening action and the dialog's confirm button may both read "Crear coro".
            // onLast takes the clickable match that comes last in tree order.
            compose.onAllNodes(hasText("Crear coro") and hasClickAction()).onLast().performClick()
            compose.waitUntil(TIMEOUT) { scenario.state().choirs.any { it.name == "Diana Coral" } }
            val created = store.choirs.values.single { it.name == "Diana Coral" }
            // The created choir becomes the active one.
            assertEquals(created.id, scenario.state().activeChoirId)
        }
    }

    @Test
    fun joinWithACodeShowsThePreviewAndAcceptsWithAVoice() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.logInToChoirs("corista@quatetra.test")
            tap(text(R.string.choirs_join_action))
            // The join dialog's first text field takes the invitation token.
            compose.onAllNodes(hasSetTextAction())[0].performTextInput("invitacion-camara-corista")
            tap("Validar")
            compose.waitForText("Director que invita")
            compose.onNodeWithText("Dario Dos Coros").assertExists()
            tap("A · Contralto")
            tap("Aceptar")
            compose.waitForText("¡Listo! Ya sos parte de Coro de Cámara Quatetra.")
            compose.waitUntil(TIMEOUT) { scenario.state().choirs.size == 2 }
            // membership(3, 2) is user 3's membership in choir 2, and its voice must be the one
            // picked on screen.
            assertEquals("Contralto", store.voice(store.membership(3, 2)!!.voiceId)!!.name)
        }
    }

    @Test
    fun aPendingTokenFromALinkOpensTheJoinDialogAndAnExpiredOneShowsItsStatus() {
        val now = store.now()
        // The invitation still says pending but expired a day ago, so the expired status shown on
        // screen comes from expiresAt.
        store.invitations += StubInvitation(
            id = store.newId(), token = "invitacion-vencida", choirId = 2, inviterUserId = 4, email = null,
            role = "chorister", requiresVoice = true, status = "pending", createdAt = now.minusDays(20), expiresAt = now.minusDays(1),
        )
        // An explicit intent carrying the invite deep link, aimed at MainActivity.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("quatetra://invite?token=invitacion-vencida")).setClass(app, MainActivity::class.java)
        // The first launch only signs in and then closes. The second launch, opened from the link,
        // runs in the same process and stub.
        ActivityScenario.launch(MainActivity::class.java).use { it.logIn("corista@quatetra.test") }
        ActivityScenario.launch<MainActivity>(link).use {
            compose.waitForText("Validar")
            compose.onNodeWithText("invitacion-vencida").assertExists()
            tap("Validar")
            compose.waitForText("Esta invitación venció.")
            // An expired invitation leaves the accept button disabled.
            compose.onNodeWithText("Aceptar").assertIsNotEnabled()
        }
    }

    @Test
    fun teamOfTheActiveChoirListsMembersAndShowsADetail() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.logInToChoirs("director@quatetra.test")
            compose.waitForText("Andrés Asistente")
            openMember("Carla Corista")
            compose.onNodeWithText("corista@quatetra.test").assertExists()
            compose.onNodeWithText(text(R.string.team_remove_action)).assertExists()
        }
    }

    @Test
    @Config(qualifiers = "port")
    fun inviteAMemberListsTheInvitation() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.logInToChoirs("director@quatetra.test")
            compose.waitForText("Carla Corista")
            tap(text(R.string.team_invite_action))
            compose.onAllNodes(hasSetTextAction())[0].performTextInput("nueva@quatetra.test")
            tap("T · Tenor")
            tap(text(R.string.choir_team_invite_submit))
            compose.waitForText(text(R.string.team_invite_success, "nueva@quatetra.test"))
            tap("Cerrar")
            compose.waitForText("nueva@quatetra.test")
            val invitation = store.invitations.single { it.email == "nueva@quatetra.test" }
            assertEquals("Tenor", store.voice(invitation.voiceId)!!.name)
        }
    }

    @Test
    fun removeAMemberAfterTheConfirmation() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.logInToChoirs("director@quatetra.test")
            openMember("Dario Dos Coros")
            tap(text(R.string.team_remove_action))
            compose.waitForText(text(R.string.team_remove_confirm_title))
            tap(text(R.string.team_remove_action))
            compose.waitForText(text(R.string.team_removed_success, "Dario Dos Coros"))
            // User 4 no longer belongs to choir 1 in the store.
            assertNull(store.membership(4, 1))
        }
    }

    @Test
    fun leaveAChoristerChoirAfterTheConfirmation() {
        store.userByEmail("doscoros@quatetra.test")!!.activeChoirId = 1
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.logInToChoirs("doscoros@quatetra.test")
            tap(text(R.string.choirs_leave_action))
            compose.waitForText(text(R.string.choirs_leave_confirm_title))
            tap(text(R.string.choirs_leave_confirm_button))
            // Waits first for the backend to drop the membership, then for the UI state to show
            // only one choir.
            compose.waitForStore { store.membership(4, 1) == null }
            compose.waitUntil(TIMEOUT) { scenario.state().choirs.size == 1 }
            // Leaving one choir keeps the user's membership in choir 2.
            assertNotNull(store.membership(4, 2))
        }
    }

    @Test
    fun aChoristerWhoLeavesHerOnlyChoirEndsOnTheOnboardingAndANewStartStaysThere() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.logInToChoirs("corista@quatetra.test")
            tap(text(R.string.choirs_leave_action))
            compose.waitForText(text(R.string.choirs_leave_confirm_title))
            tap(text(R.string.choirs_leave_confirm_button))
            // Leaving the only choir moves the gate to onboarding.
            compose.waitUntil(TIMEOUT) { scenario.state().gate == AppGate.Onboarding }
            compose.waitForSettledWorkspace(scenario)
        }
        // A second launch in the same test keeps the stub, so the onboarding gate and empty choir
        // list must come from the reloaded server state.
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitForSettledWorkspace(scenario)
            assertEquals(AppGate.Onboarding, scenario.state().gate)
            assertEquals(emptyList<Any>(), scenario.state().choirs)
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun directorChangesTheChoirPhotoAndOthersGetTheDirectorOnlyMessage() {
        // The system photo picker hands back a content URI to the picked image.
        val picked = Uri.parse("content://media/picker/0/com.android.providers.media.photopicker/media/1000")
        // A 64 by 48 PNG filled with one color, used as the bytes of the picked file.
        val png = java.io.ByteArrayOutputStream().also { out ->
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(30, 90, 160)) }
                .compress(Bitmap.CompressFormat.PNG, 100, out)
        }.toByteArray()
        // The shadow content resolver serves these bytes for the picked URI, so the app can open
        // it as a real pick.
        shadowOf(app.contentResolver).registerInputStreamSupplier(picked) { png.inputStream() }
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.logInToChoirs("director@quatetra.test")
            tap("Cambiar foto")
            compose.waitForIdle()
            lateinit var activity: Activity
            scenario.onActivity { activity = it }
            // The tap started an activity for a result. The test answers that intent with the
            // picked URI as the picker would.
            val started = shadowOf(activity).nextStartedActivityForResult.intent
            assertEquals(Intent.ACTION_GET_CONTENT, started.action)
            scenario.onActivity { shadowOf(it).receiveResult(started, Activity.RESULT_OK, Intent().setData(picked)) }
            val save = hasText("Guardar cambios") and isEnabled()
            compose.waitUntil(TIMEOUT) { compose.onAllNodes(save).fetchSemanticsNodes().isNotEmpty() }

            // Meanwhile Diana stops being the director: the server refuses with 403.
            val membership = store.membership(1, 1)!!
            // Lowering the role in the store while the editor is open makes the save request fail
            // with 403.
            membership.role = "assistant"
            compose.onNode(save).performClick()
            compose.waitForText("Solo el Director puede editar la foto del coro.")
            // The refused save left the choir without a logo.
            assertNull(store.choirs.getValue(1).logoUrl)

            membership.role = "director"
            compose.onNode(save).performClick()
            compose.waitForText("Actualizamos Coro Polifónico Quatetra.")
            // single throws unless exactly one file was stored under choir 1's path.
            val saved = store.fileCache.entries.single { it.key.startsWith("files/choirs/1/") }.value
            assertEquals(0xFF.toByte(), saved[0])
            assertEquals(0xD8.toByte(), saved[1])
            compose.waitUntil(TIMEOUT) { scenario.state().choirs.any { !it.logo_url.isNullOrBlank() } }
        }
    }
}

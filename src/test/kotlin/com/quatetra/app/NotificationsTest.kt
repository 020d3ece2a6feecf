/*
 * Exercises the notification inbox, the detail screen, sending a notice and push delivery through
 * MainActivity under Robolectric, against the backend rule's seeded store. A test either changes
 * deliveries in the store before launch, or acts on the screen and then waits on the store,
 * because every action reaches the server asynchronously. The row helpers retry scrolling the
 * single scrollable list until the target exists, and only then click. The push test reads
 * PushRegistrationManager's private fields by reflection, and those fields are reset before each
 * test because that object keeps its state across the tests in one JVM.
 */
package com.quatetra.app

import android.app.NotificationManager
import android.content.Context
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.quatetra.app.StartAndLoginTest.Companion.PASSWORD
import com.quatetra.app.StartAndLoginTest.Companion.TIMEOUT
import com.quatetra.app.navigation.AppDestination
import com.quatetra.app.push.PushRegistrationManager
import com.quatetra.app.session.SessionManager
import com.quatetra.app.state.AppStateViewModel
import com.quatetra.app.state.AppUiState
import com.quatetra.stub.backend.StubDelivery
import com.quatetra.stub.push.StubFirebaseMessaging
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The inbox, the detail, sending a notice and push, through MainActivity against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class NotificationsTest {
    /**
     * Order 0 keeps the backend rule outside the Compose rule, so the store exists before launch
     * and outlives the activity.
     */
    @get:Rule(order = 0)
    val backend = BackendRule()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    private val app = RuntimeEnvironment.getApplication()
    private fun text(id: Int, vararg args: Any) = app.getString(id, *args)
    /**
     * Declared as a getter, so the stub is read on each use after the rule has started rather than
     * when the test class is built.
     */
    private val store get() = backend.stub.store

    private fun gone(text: String) =
        compose.waitUntil(TIMEOUT) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    private fun ActivityScenario<MainActivity>.state(): AppUiState {
        var state: AppUiState? = null
        // onActivity blocks until the block has run on the main thread, so state is set before the
        // non-null assertion.
        onActivity { state = ViewModelProvider(it)[AppStateViewModel::class.java].uiState.value }
        return state!!
    }

    /** A new process starts with no push state: drop what an earlier test's app left in the object. */
    @Before
    fun forgetPushState() {
        // The object itself is passed as the receiver of Field.set, because
        // PushRegistrationManager is a Kotlin object with one shared instance.
        pushField("appContext").set(PushRegistrationManager, null)
        pushField("pushAllowed").set(PushRegistrationManager, false)
    }

    private fun pushField(name: String) =
        PushRegistrationManager::class.java.getDeclaredField(name).apply { isAccessible = true }

    private fun ActivityScenario<MainActivity>.logInToHome(email: String) {
        // Types by screen order, which assumes the email field comes before the password field
        // among the editable nodes.
        val fields = compose.onAllNodes(hasSetTextAction())
        fields[0].performTextInput(email)
        fields[1].performTextInput(PASSWORD)
        compose.onNodeWithText(text(R.string.login_continue)).performScrollTo().performClick()
        compose.waitForText(text(R.string.app_navigation_save_access_title))
        compose.onNodeWithText(text(R.string.common_cancel)).performClick()
        compose.waitForSettledWorkspace(this)
    }

    /** Signs Carla (chorister of choir 1) in and opens the inbox from the bottom bar. */
    private fun ActivityScenario<MainActivity>.openCoristaInbox() {
        logInToHome("corista@quatetra.test")
        // The notices label can match more than one node, so the first match is clicked.
        compose.onAllNodesWithText(text(R.string.nav_notices))[0].performClick()
        compose.waitForText(text(R.string.notification_inbox_subtitle))
        // Waiting for a seeded title confirms that the rows have loaded and not only the header.
        compose.waitForText("Cambio de sala")
    }

    private fun scrollTo(matcher: SemanticsMatcher) = compose.waitUntil(TIMEOUT) {
        // performScrollToNode throws while the list or the matching item is not composed yet;
        // runCatching turns the throw into false, so waitUntil keeps retrying until TIMEOUT. It
        // also needs exactly one scrollable node on screen.
        runCatching { compose.onNode(hasScrollToNodeAction()).performScrollToNode(matcher) }.isSuccess
    }

    /** The [action] (a button's text or content description) in the inbox row titled [title]. */
    private fun rowAction(title: String, action: String) {
        // Matching by text or by content description covers both labelled buttons and icon
        // buttons, and the ancestor clause keeps the same action in other rows from matching.
        val matcher = (hasText(action) or hasContentDescription(action)) and hasAnyAncestor(hasText(title))
        scrollTo(matcher)
        compose.onNode(matcher).performClick()
    }

    private fun chooseFilter(id: Int) {
        scrollTo(hasText(text(id)))
        compose.onNodeWithText(text(id)).performClick()
    }

    private fun openRow(title: String) {
        scrollTo(hasText(title))
        compose.onNodeWithText(title).performClick()
    }

    private fun delivery(title: String, userId: Int = CORISTA): StubDelivery {
        // Looks up the notification by title and then that user's delivery; the !! fails the test
        // at once when the user has no delivery for it.
        val id = store.notifications.values.first { it.title == title }.id
        return store.delivery(id, userId)!!
    }

    @Test
    fun inboxShowsTheChoirsNoticesWithFiltersAndTheUnreadCount() {
        ActivityScenario.launch(MainActivity::class.java).use {
            it.openCoristaInbox()
            // The seeded data leaves three unread notices for the chorister.
            compose.waitForText(text(R.string.notification_unread_count, 3))
            scrollTo(hasText("Nuevo material de ensayo"))

            chooseFilter(R.string.notification_filter_unread)
            // The unread filter hides a notice that is already read while keeping the unread
            // Cambio de sala.
            gone("Nuevo material de ensayo")
            compose.onNodeWithText("Cambio de sala").assertExists()

            chooseFilter(R.string.notification_filter_pinned)
            // No seeded delivery is pinned, so the pinned filter shows its empty message.
            compose.waitForText(text(R.string.notification_empty_pinned))

            // The flag changes only in the store after the list has loaded, so the row can appear
            // under the archived filter only if choosing the filter fetches again. Unarchived rows
            // such as Cambio de sala must then drop out.
            delivery("Concierto de otoño").archived = true
            chooseFilter(R.string.notification_filter_archived)
            gone("Cambio de sala")
            compose.onNodeWithText("Concierto de otoño").assertExists()
        }
    }

    @Test
    fun pinningStopsAtTheLimitAndUnpinFreesASlot() {
        // Two deliveries start pinned, so pinning a third succeeds; with three pinned, the fourth
        // pin shows the limit error.
        delivery("Nuevo material de ensayo").pinnedAt = store.now()
        delivery("Concierto de otoño").pinnedAt = store.now()
        ActivityScenario.launch(MainActivity::class.java).use {
            it.openCoristaInbox()
            rowAction("Cambio de sala", text(R.string.notification_pin_action))
            compose.waitForText("Notificación fijada.")
            assertNotNull(delivery("Cambio de sala").pinnedAt)

            rowAction("Invitación al Coro de Cámara Quatetra", text(R.string.notification_pin_action))
            compose.waitForText(text(R.string.notification_pin_limit_error))

            // Unpinning brings the count back to two, which frees the slot the refused pin wanted.
            rowAction("Cambio de sala", text(R.string.notification_unpin_action))
            compose.waitForText("Notificación desfijada.")
            // The store change is awaited rather than asserted, since it arrives asynchronously
            // after the message.
            compose.waitUntil(TIMEOUT) { delivery("Cambio de sala").pinnedAt == null }
        }
    }

    @Test
    fun rowsAreMarkedReadArchivedAndDeletedWithUndo() {
        ActivityScenario.launch(MainActivity::class.java).use {
            it.openCoristaInbox()
            rowAction("Cambio de sala", text(R.string.notification_mark_read_action))
            // Marking one notice read takes the unread count from three to two.
            compose.waitForText(text(R.string.notification_unread_count, 2))
            assertNotNull(delivery("Cambio de sala").readAt)

            rowAction("Concierto de otoño", text(R.string.notification_archive_action))
            gone("Concierto de otoño")
            assertTrue(delivery("Concierto de otoño").archived)

            rowAction("Cambio de sala", text(R.string.notification_delete_action))
            // Deleting flags the delivery in the store instead of removing it, which is why
            // delivery still finds it below.
            compose.waitForText(text(R.string.notification_deleted_message))
            gone("Cambio de sala")
            assertTrue(delivery("Cambio de sala").deleted)
            // The undo button carries the shared score_viewer_undo label.
            compose.onNodeWithText(text(R.string.score_viewer_undo)).performClick()
            compose.waitForText(text(R.string.notification_restored_message))
            scrollTo(hasText("Cambio de sala"))
            // Undo clears the deleted flag on the server, and the row can be scrolled to again.
            assertTrue(!delivery("Cambio de sala").deleted)
        }
    }

    @Test
    fun aRowOpensItsDetailWhichMarksItReadAndGoesBack() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.openCoristaInbox()
            compose.onNodeWithText("Cambio de sala").performClick()
            compose.waitForText("hace 5 h · Coro Polifónico Quatetra · Aviso · Alta")
            compose.onNodeWithText("El ensayo general de hoy es en la sala grande del Auditorio Central.").assertExists()
            compose.onNodeWithText(text(R.string.notification_pin_action)).assertExists()
            // Opening the detail marks the delivery read; the write is awaited because it reaches
            // the store asynchronously.
            compose.waitUntil(TIMEOUT) { delivery("Cambio de sala").readAt != null }

            compose.onNodeWithText(text(R.string.notification_back_action)).performClick()
            compose.waitForText(text(R.string.notification_inbox_subtitle))
            assertEquals(AppDestination.Notifications, scenario.state().selectedDestination)
            // Checks that the detail title has left the screen, not only that the inbox subtitle
            // came back.
            gone(text(R.string.notification_detail_title))
        }
    }

    @Test
    fun acceptingAnInvitationNoticeOpensChoirsWithItsToken() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.openCoristaInbox()
            openRow("Invitación al Coro de Cámara Quatetra")
            compose.waitForText(text(R.string.notification_invitation_continue_coros))
            compose.onNodeWithText(text(R.string.notification_invitation_continue_coros)).performClick()
            // Both conditions are checked in one wait because navigation and saving the invitation
            // token can finish at different times.
            compose.waitUntil(TIMEOUT) {
                scenario.state().selectedDestination == AppDestination.Choirs &&
                    SessionManager(app).getPendingInviteToken() == "invitacion-camara-corista"
            }
            assertNotNull(delivery("Invitación al Coro de Cámara Quatetra").readAt)
        }
    }

    @Test
    fun rejectingAnInvitationNoticeRejectsItAndGoesBack() {
        ActivityScenario.launch(MainActivity::class.java).use {
            it.openCoristaInbox()
            openRow("Invitación al Coro de Cámara Quatetra")
            compose.waitForText(text(R.string.notification_invitation_later))
            // Reject is pressed after later; the test then waits for the invitation's status in
            // the store and for the return to the inbox.
            compose.onNodeWithText(text(R.string.notification_invitation_later)).performClick()
            compose.onNodeWithText(text(R.string.notification_invitation_reject)).performScrollTo().performClick()
            compose.waitForStore { store.invitations.first { it.token == "invitacion-camara-corista" }.status == "rejected" }
            compose.waitForText(text(R.string.notification_inbox_subtitle))
        }
    }

    @Test
    @Config(qualifiers = "port")
    fun aDirectorSendsANoticeThatReachesTheChoristersInbox() {
        ActivityScenario.launch(MainActivity::class.java).use {
            it.logInToHome("director@quatetra.test")
            compose.onNodeWithText(text(R.string.home_action_new_notice)).performScrollTo().performClick()
            compose.waitForText(text(R.string.send_notice_send_button))
            // The fields are taken by screen order: the first is the title and the second the
            // body.
            val fields = compose.onAllNodes(hasSetTextAction())
            fields[1].performTextInput("Traigan las carpetas negras.")
            // Without a title the form does not send.
            compose.onNodeWithText(text(R.string.send_notice_send_button)).assertIsNotEnabled()
            fields[0].performTextInput("Ensayo con vestuario")
            // The chorister role option reuses the team invitation label, and it limits the
            // recipients to choristers.
            compose.onNodeWithText(text(R.string.team_invite_role_chorister)).performScrollTo().performClick()
            compose.onNodeWithText(text(R.string.notice_category_rehearsals)).performScrollTo().performClick()
            // The send text may sit on the clickable node itself or inside it, so both are
            // matched; the wait for an enabled, clickable match covers the time until the form
            // accepts the choices.
            val send = hasText(text(R.string.send_notice_send_button)) or hasAnyDescendant(hasText(text(R.string.send_notice_send_button)))
            compose.waitUntil(TIMEOUT) { compose.onAllNodes(send and isEnabled() and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
            compose.onNode(send and hasClickAction()).performClick()
            // It reaches the choristers only (Carla and Dario), not the assistant.
            compose.waitForStore {
                val sent = store.notifications.values.firstOrNull { it.title == "Ensayo con vestuario" }
                // Compares the set of recipient ids, so delivery order and duplicates do not
                // matter; 4 is the other chorister's user id.
                sent != null && store.deliveries.filter { it.notificationId == sent.id }.map { it.userId }.toSet() == setOf(CORISTA, 4)
            }
            // Choosing the rehearsals category stores the notice with type reminder.
            assertEquals("reminder", store.notifications.values.first { it.title == "Ensayo con vestuario" }.type)
        }
    }

    @Test
    fun pushRegistersTheDeviceShowsTheNoticeAndItsTapOpensTheDetail() {
        val intent = ActivityScenario.launch(MainActivity::class.java).use {
            it.logInToHome("corista@quatetra.test")
            // The app turns push on once the choir's capabilities allow it.
            compose.waitUntil(TIMEOUT) { pushField("pushAllowed").get(PushRegistrationManager) == true }
            // Simulates the messaging library issuing a new registration token, which the app then
            // sends to the server for the signed-in user.
            StubFirebaseMessaging.newToken("stub-fcm-token-carla")
            compose.waitForStore { store.pushDevices[CORISTA]?.contains("stub-fcm-token-carla") == true }
            // The capability lost and given back: the device is taken off the server and registered again.
            PushRegistrationManager.setPushAllowed(false)
            compose.waitForStore { store.pushDevices[CORISTA]?.contains("stub-fcm-token-carla") == false }
            PushRegistrationManager.setPushAllowed(true)
            compose.waitForStore { store.pushDevices[CORISTA]?.contains("stub-fcm-token-carla") == true }

            val noticeId = store.notifications.values.first { n -> n.title == "Cambio de sala" }.id
            // pushFor builds the message for the notice, and deliver hands it to the app's
            // messaging handling, which posts a system notification.
            StubFirebaseMessaging.deliver(StubFirebaseMessaging.pushFor(backend.stub, noticeId))
            val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // single requires exactly one posted notification after the push.
            val shown = shadowOf(manager).allNotifications.single()
            assertEquals("quatetra_push", shown.channelId)
            // The notification title, read from the standard android.title extra, is a user's
            // display name rather than the notice title.
            assertEquals("Diana Directora", shown.extras.getString("android.title"))
            // The content PendingIntent's saved intent is the block's last expression, so use
            // returns it and it becomes intent.
            shadowOf(shown.contentIntent).savedIntent
        }
        // Launching a new activity from that intent after the first has closed stands for tapping
        // the notification.
        ActivityScenario.launch<MainActivity>(intent).use {
            compose.waitForText("El ensayo general de hoy es en la sala grande del Auditorio Central.")
            compose.waitUntil(TIMEOUT) { delivery("Cambio de sala").readAt != null }
        }
    }

    private companion object {
        /**
         * The chorister account's user id, used as the default recipient in delivery.
         */
        const val CORISTA = 3
    }
}

/*
 * Drives MainActivity under Robolectric through Compose semantics against the stub backend from
 * BackendRule, checking the repertoire list, the library, and the scores and audio lists, then
 * reads each outcome back from the stub's store. UI tests log in through the login screen, dismiss
 * the save-access prompt, and navigate by clicking. Tests that change plans or scores write to the
 * store before launching, so the first load already sees the change. The last three tests skip the
 * UI: they log in through ApiClient, drive RepertoireViewModel or LibraryViewModel directly, and
 * use two latches to hold the first matching request inside the stub so that a later request is
 * answered first.
 */
package com.quatetra.app

import android.app.DownloadManager
import android.content.Intent
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.quatetra.app.StartAndLoginTest.Companion.PASSWORD
import com.quatetra.app.StartAndLoginTest.Companion.TIMEOUT
import com.quatetra.app.library.LibraryManageSheet
import com.quatetra.app.library.LibraryViewModel
import com.quatetra.app.network.ApiClient
import com.quatetra.app.network.LoginRequest
import com.quatetra.app.repertoire.RepertoireViewModel
import com.quatetra.app.screens.ScoreViewerMode
import com.quatetra.app.state.AppStateViewModel
import com.quatetra.app.state.AppUiState
import com.quatetra.stub.backend.StubAssignment
import com.quatetra.stub.backend.StubPlan
import com.quatetra.stub.backend.StubScore
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/** The repertoire, the library and the scores and audio lists, through MainActivity against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class RepertoireTest {
    /**
     * Order 0 makes the backend rule the outer one, so the stub is running before any activity
     * starts and is stopped only after the compose rule finishes.
     */
    @get:Rule(order = 0)
    val backend = BackendRule()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    private val app = RuntimeEnvironment.getApplication()
    private fun text(id: Int) = app.getString(id)
    /**
     * A getter rather than a stored value, so every read goes to the store of the stub the rule
     * holds for the current test.
     */
    private val store get() = backend.stub.store
    /**
     * first throws NoSuchElementException when no score has the title, so a missing fixture fails
     * the test at that point.
     */
    private fun score(title: String) = store.scores.values.first { it.title == title }
    /**
     * The assignment of that score in choir 1; first throws if there is none.
     */
    private fun assignmentOf(title: String) = store.assignments.first { it.scoreId == score(title).id && it.choirId == 1 }

    /**
     * Counterpart of waitForText: polls until no node carries the text and throws once TIMEOUT
     * passes.
     */
    private fun gone(text: String) =
        compose.waitUntil(TIMEOUT) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    private fun waitFor(matcher: SemanticsMatcher) =
        compose.waitUntil(TIMEOUT) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    /** Toasts shown from an effect come from a main-thread message; the condition alone would not run it. */
    private fun waitForToast(matches: (String) -> Boolean) =
        compose.waitUntil(TIMEOUT) { ShadowLooper.idleMainLooper(); ShadowToast.getTextOfLatestToast()?.let(matches) == true }

    /**
     * onActivity runs the block on the main thread and returns after it, so state is set before it
     * is read; the value is a snapshot, which is why callers poll it inside waitUntil.
     */
    private fun ActivityScenario<MainActivity>.state(): AppUiState {
        var state: AppUiState? = null
        onActivity { state = ViewModelProvider(it)[AppStateViewModel::class.java].uiState.value }
        return state!!
    }

    /**
     * Relies on the first two text fields of the login screen being email and then password; the
     * save-access prompt that follows is cancelled so the workspace can come up.
     */
    private fun ActivityScenario<MainActivity>.logInAs(email: String) {
        val fields = compose.onAllNodes(hasSetTextAction())
        fields[0].performTextInput(email)
        fields[1].performTextInput(PASSWORD)
        compose.onNodeWithText(text(R.string.login_continue)).performScrollTo().performClick()
        compose.waitForText(text(R.string.app_navigation_save_access_title))
        compose.onNodeWithText(text(R.string.common_cancel)).performClick()
        compose.waitForSettledWorkspace(this)
    }

    /**
     * Matching the tab role as well as the label means only the bottom-bar tab matches, not any
     * other node with the same text.
     */
    private val repertoireTab = hasText(app.getString(R.string.nav_repertoire)) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)

    /** The repertoire from the bottom bar, on its "Todo" section (the whole repertoire, grouped). */
    private fun ActivityScenario<MainActivity>.openWholeRepertoire(email: String) {
        logInAs(email)
        compose.onNode(repertoireTab).performClick()
        compose.waitForText(text(R.string.repertoire_filter_scores))
        // More than one node shows the all label; index 0 opens the whole grouped repertoire,
        // while the first test later uses index 1 to clear a chosen repertoire.
        compose.onAllNodesWithText(text(R.string.repertoire_filter_all))[0].performClick()
        compose.waitForText(text(R.string.repertoire_search_placeholder))
    }

    /** The library from the More menu, for a director. */
    private fun ActivityScenario<MainActivity>.openLibrary() {
        logInAs("director@quatetra.test")
        compose.onNodeWithText(text(R.string.nav_more)).performClick()
        // performScrollTo brings the library entry on screen before the click.
        compose.onNodeWithText(text(R.string.more_library)).performScrollTo().performClick()
        // The Folklore folder appearing is taken as the sign that the library has loaded.
        compose.waitForText("Folklore")
    }

    @Test
    fun repertoireGroupsFoldAndFilterSearchAndSortNarrowTheList() {
        ActivityScenario.launch(MainActivity::class.java).use {
            it.openWholeRepertoire("corista@quatetra.test")
            compose.waitForText("Ave verum corpus")
            // Folding "Temporada 2025" (the chip comes first, then the group's header) hides its works.
            compose.onAllNodesWithText("Temporada 2025")[1].performClick()
            gone("Ave verum corpus")
            compose.onAllNodesWithText("Temporada 2025")[1].performClick()
            compose.waitForText("Ave verum corpus")
            // Favourites: only the work the chorister starred.
            compose.onNodeWithText(text(R.string.repertoire_filter_favorites)).performClick()
            gone("Cantate Domino")
            compose.onNodeWithText("Ave verum corpus").assertExists()
            // One repertoire, then a search inside the whole list.
            compose.onAllNodesWithText("Concierto de otoño")[0].performClick()
            compose.waitForText("Zamba de mi esperanza")
            gone("Ave verum corpus")
            // The second all node clears the repertoire chosen above, so the search that follows
            // runs over the whole list.
            compose.onAllNodesWithText(text(R.string.repertoire_filter_all))[1].performClick()
            // performTextInput appends to the search field, which is still empty at this point.
            compose.onNode(hasSetTextAction()).performTextInput("cantate")
            compose.waitForText("Cantate Domino")
            gone("Zamba de mi esperanza")
            compose.onNodeWithText(text(R.string.repertoire_sort_az)).performClick()
            // After the click the sort control shows the Z–A label, which is what this wait
            // checks.
            compose.waitForText(text(R.string.repertoire_sort_za))
        }
    }

    @Test
    fun aPlanWithoutTheRepertoireShowsTheLockedCard() {
        // getValue throws if the plan is missing from the store.
        val base = store.plans.getValue("coro_base")
        // The plan is copied field by field with the repertoire feature forced off; adding a pair
        // to a map replaces an existing key. Doing this before launch means the login already
        // reads the changed plan.
        store.plans["coro_base"] = StubPlan(
            base.id, base.code, base.name, base.description, base.features + ("repertoire" to false),
            base.maxChoirs, base.maxRepertoires, base.maxScores, base.maxAssistants, base.maxChoristers, base.storageMb,
        )
        ActivityScenario.launch(MainActivity::class.java).use {
            it.logInAs("corista@quatetra.test")
            compose.onNode(repertoireTab).performClick()
            compose.waitForText(text(R.string.repertoire_locked_title))
            // The search field belongs to the unlocked list, so its absence shows that the locked
            // card replaced the list.
            compose.onNodeWithText(text(R.string.repertoire_search_placeholder)).assertDoesNotExist()
        }
    }

    @Test
    fun theStarFollowsTheServerInTheRepertoireAndTheLibrary() {
        ActivityScenario.launch(MainActivity::class.java).use {
            it.openWholeRepertoire("corista@quatetra.test")
            // Waits until at least one empty star is drawn, so the indexing below has a node to
            // click.
            waitFor(hasContentDescription(text(R.string.repertoire_mark_favorite)))
            // Ave is already a favourite; the first empty star is Cantate Domino's.
            compose.onAllNodesWithContentDescription(text(R.string.repertoire_mark_favorite))[0].performClick()
            // Favourites in the store are (user id, assignment id) pairs; waitForStore waits for
            // the star's request to land there.
            compose.waitForStore { (3 to assignmentOf("Cantate Domino").id) in store.favorites }
            // Two filled stars: the favourite that was already there plus the one just added,
            // shown once the server's answer is applied.
            compose.waitUntil(TIMEOUT) {
                compose.onAllNodesWithContentDescription(text(R.string.repertoire_remove_favorite)).fetchSemanticsNodes().size == 2
            }
        }
    }

    @Test
    fun theLibraryShowsFoldersAndLooseWorksSearchesRefreshesAndStars() {
        ActivityScenario.launch(MainActivity::class.java).use {
            it.openLibrary()
            compose.waitForText("Zamba de mi esperanza")
            compose.onNode(hasSetTextAction()).performTextInput("alfonsina")
            // The loose work is listed under the no-folder heading, and the Folklore folder drops
            // out because nothing in it matches.
            compose.waitForText(text(R.string.library_without_folder))
            compose.onNodeWithText("Alfonsina y el mar").assertExists()
            gone("Folklore")
            // The director's star on a work of the choir's repertoire reaches the server.
            compose.onNode(hasSetTextAction()).performTextReplacement("ave verum")
            compose.waitForText("Música sacra")
            gone("Alfonsina y el mar")
            // With the query narrowed to one work there is a single empty star, so
            // onNodeWithContentDescription finds exactly one node.
            compose.onNodeWithContentDescription(text(R.string.repertoire_mark_favorite)).performClick()
            compose.waitForStore { (1 to assignmentOf("Ave verum corpus").id) in store.favorites }
            // A work added meanwhile shows after a pull to refresh.
            compose.onNode(hasSetTextAction()).performTextReplacement("ave")
            // Written straight into the store, so the app sees it only when it fetches the library
            // again.
            val added = StubScore(store.newId(), "Ave Maria", "T. L. de Victoria", "Motete.", 1, null, true, store.now(), 1)
            store.scores[added.id] = added
            // A downward swipe on the scrollable list is the pull-to-refresh gesture.
            compose.onNode(hasScrollToNodeAction()).performTouchInput { swipeDown() }
            compose.waitForText("Ave Maria")
        }
    }

    /** Opens the row's menu (again, if a list refresh closed it) and picks [action]. */
    private fun openRowMenu(action: String) {
        // Each pass reopens the menu if the action is missing, because a list refresh can close
        // it. runCatching absorbs the throw when the more button is not exactly one node at that
        // moment, and the wait then tries again.
        compose.waitUntil(TIMEOUT) {
            if (compose.onAllNodesWithText(action).fetchSemanticsNodes().isEmpty()) {
                runCatching { compose.onNodeWithContentDescription(text(R.string.library_row_more)).performClick() }
            }
            compose.onAllNodesWithText(action).fetchSemanticsNodes().isNotEmpty()
        }
        compose.onNodeWithText(action).performClick()
    }

    @Test
    @Config(qualifiers = "port") // robolectric/robolectric#8460: a text field in a dialog never idles under w/h qualifiers
    fun aWorkIsAssignedToARepertoireWithoutANoticeAndSharedWithAUserFoundByName() {
        ActivityScenario.launch(MainActivity::class.java).use {
            it.openLibrary()
            // The search leaves a single row, so that row's more button is the only one on screen.
            compose.onNode(hasSetTextAction()).performTextInput("alfonsina")
            gone("Cantate Domino")
            openRowMenu(text(R.string.library_action_assign))
            compose.waitForText("Concierto de otoño")
            compose.onNodeWithText("Concierto de otoño").performClick()
            // The notify option is tapped before confirming; the checks below expect no delivery
            // and a toast reporting no notices.
            compose.onNodeWithText(text(R.string.library_assign_notify)).performClick()
            // Counted before confirming, so an equal count afterwards shows that the assignment
            // added no delivery.
            val notices = store.deliveries.size
            compose.onNodeWithText(text(R.string.library_assign_confirm)).performClick()
            compose.waitForStore { store.assignments.any { a -> a.scoreId == score("Alfonsina y el mar").id } }
            // ?. gives null when the repertoire id is not in the map, and that null then fails the
            // equality.
            assertEquals("Concierto de otoño", store.repertoires[assignmentOf("Alfonsina y el mar").repertoireId]?.name)
            assertEquals(notices, store.deliveries.size)
            waitForToast { it.contains("Sin avisos") }

            compose.waitForText("Alfonsina y el mar")
            openRowMenu(text(R.string.repertoire_share_score))
            compose.waitForText(text(R.string.library_share_title))
            // Two text fields are on screen (the library search and the share search), so the
            // label narrows the match to the share field.
            compose.onNode(hasSetTextAction() and hasText(text(R.string.library_share_search_label))).performTextInput("Carla")
            // The search waits 350 ms after the last key on the main looper's clock, which only
            // moves here when something draws: move it on.
            compose.waitUntil(TIMEOUT) {
                // Each pass moves the main looper's clock by 100 ms, so four passes clear a 350 ms
                // wait.
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
                compose.onAllNodesWithText("Carla Corista").fetchSemanticsNodes().isNotEmpty()
            }
            compose.onNodeWithText("Carla Corista").performClick()
            compose.onNodeWithText(text(R.string.library_share_submit)).performClick()
            // The share is checked in the store by score id and user id.
            compose.waitForStore { store.shares.any { s -> s.scoreId == score("Alfonsina y el mar").id && s.userId == 3 } }
            waitForToast { it.contains("Carla Corista") }
        }
    }

    @Test
    fun theScoresAndAudioListsExpandAWorkAndOpenIt() {
        ActivityScenario.launch(MainActivity::class.java).use {
            it.logInAs("corista@quatetra.test")
            // Opens the scores list through the view model rather than through a menu path.
            it.onActivity { a -> ViewModelProvider(a)[AppStateViewModel::class.java].openScores() }
            compose.waitForText("Ave verum corpus")
            // Tapping a row expands it, and its open button appears only after that.
            compose.onNodeWithText("Ave verum corpus").performClick()
            compose.waitForText("Abrir")
            compose.onNodeWithText("Abrir").performClick()
            // The opened score is read from AppUiState and polled, because the state changes only
            // after the click is handled.
            compose.waitUntil(TIMEOUT) { it.state().openedScoreId == score("Ave verum corpus").id }
            // Opened from the scores list the work is in PARTITURA mode; opened from the audio
            // list below it is in DAW mode.
            assertEquals(ScoreViewerMode.PARTITURA, it.state().openedScoreMode)

            it.onActivity { a -> ViewModelProvider(a)[AppStateViewModel::class.java].openAudio() }
            compose.waitForText("Zamba de mi esperanza")
            compose.onNodeWithText("Zamba de mi esperanza").performClick()
            compose.waitForText(text(R.string.repertoire_open_mixer))
            compose.onNodeWithText(text(R.string.repertoire_open_mixer)).performClick()
            compose.waitUntil(TIMEOUT) { it.state().openedScoreId == score("Zamba de mi esperanza").id }
            assertEquals(ScoreViewerMode.DAW, it.state().openedScoreMode)
        }
    }

    @Test
    fun aRowDownloadsAndSharesItsFileAndAWorkWithoutAFileSaysSo() {
        // Added and assigned before launch so it is in the repertoire on the first load; the last
        // step opens it and expects the unavailable-format toast.
        val bare = StubScore(store.newId(), "Canción sin archivo", "Anónimo", "Solo el título.", 1, null, false, store.now(), 1)
        store.scores[bare.id] = bare
        store.assignments += StubAssignment(store.newId(), bare.id, 1, null, store.now())
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.openWholeRepertoire("corista@quatetra.test")
            compose.onNode(hasSetTextAction()).performTextInput("ave verum")
            gone("Cantate Domino")
            compose.onNodeWithContentDescription(text(R.string.repertoire_download_score)).performClick()
            waitForToast { it == text(R.string.repertoire_download_started) }
            // The DownloadManager shadow counts enqueued requests, so 1 means the tap enqueued
            // exactly one download.
            val downloads = shadowOf(app.getSystemService(DownloadManager::class.java))
            assertEquals(1, downloads.requestCount)

            compose.onNodeWithContentDescription(text(R.string.repertoire_share_score)).performClick()
            // nextStartedActivity takes the next started intent from the activity's shadow; the
            // share goes through a chooser whose EXTRA_INTENT holds the real intent, and that
            // intent's text must name a .pdf file.
            scenario.onActivity { a ->
                val chooser = shadowOf(a).nextStartedActivity
                assertEquals(Intent.ACTION_CHOOSER, chooser.action)
                val shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
                assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT)!!.contains(".pdf"))
            }

            // Replaces the earlier query so that only the work with no file is listed.
            compose.onNode(hasSetTextAction()).performTextReplacement("sin archivo")
            compose.waitForText("Canción sin archivo")
            compose.onNodeWithContentDescription(text(R.string.library_open_work)).performClick()
            waitForToast { it == text(R.string.repertoire_format_unavailable) }
        }
    }

    // Answers that come back after the user moved on (another choir, another search): the
    // stand-in holds the first such request back until the newer one is answered.

    private val arrived = CountDownLatch(1)
    /**
     * JUnit builds a new instance for each test, so every test gets fresh latches: arrived opens
     * when the held call reaches the stub, and release lets that call go.
     */
    private val release = CountDownLatch(1)

    /** Holds the first call to [path] until [releaseHeldCall]; returns once it has reached the stand-in. */
    private fun holdFirstCallTo(path: String, send: () -> Unit) {
        // Counts matching calls so that only the first is held; later calls to the same path pass
        // straight through.
        val calls = AtomicInteger()
        // The hook blocks inside the stub while it waits on release, so the held call's answer is
        // not sent until then.
        backend.stub.beforeAnswer = { call ->
            if (call.path == path && calls.incrementAndGet() == 1) {
                arrived.countDown()
                release.await(TIMEOUT, TimeUnit.MILLISECONDS)
            }
        }
        // send must trigger the request. Waiting on arrived afterwards makes any request the test
        // sends next go out after the held one has reached the stub. Both awaits give up after
        // TIMEOUT ms.
        send()
        arrived.await(TIMEOUT, TimeUnit.MILLISECONDS)
    }

    /** Lets the held call go, and gives its answer a second to reach the main thread. */
    private fun releaseHeldCall() {
        release.countDown()
        // Fifty rounds of idling the main looper with 20 ms sleeps in between, so an answer that
        // arrives on another thread is run on the main looper before the asserts.
        repeat(50) { ShadowLooper.idleMainLooper(); Thread.sleep(20) }
    }

    /** Signed in through the app's ApiClient, for the view models used on their own. */
    private fun logIn(email: String) = runBlocking {
        // These view models are built without an activity, so the client is initialized and given
        // its token directly.
        ApiClient.initialize(app)
        ApiClient.token = ApiClient.apiService.login(LoginRequest(email, PASSWORD, "test-device")).authToken()
    }

    @After
    fun letGo() = release.countDown()

    @Test
    fun theRepertoireKeepsTheChoirChosenLastWhenTheEarlierChoirAnswersLate() {
        logIn("doscoros@quatetra.test")
        val repertoire = RepertoireViewModel()
        // Choir 1's load is held in the stub, while choir 2's load, sent after it, is answered
        // first.
        holdFirstCallTo("api/repertorios/index.php") { repertoire.load(1) }
        repertoire.load(2)
        // Idling inside the condition lets the main-thread work of choir 2's load run.
        compose.waitUntil(TIMEOUT) { ShadowLooper.idleMainLooper(); !repertoire.uiState.value.isLoading }
        // Snapshot of choir 2's list, compared after the late answer to show that the late answer
        // did not overwrite it.
        val choir2Items = repertoire.uiState.value.items
        releaseHeldCall()
        assertEquals(2, repertoire.uiState.value.activeChoirId)
        assertEquals(choir2Items, repertoire.uiState.value.items)
    }

    @Test
    fun theLibraryKeepsTheChoirChosenLastWhenTheEarlierLoadAnswersLate() {
        logIn("director@quatetra.test")
        val library = LibraryViewModel(app)
        // The same ordering for the library: choir 1 is held and choir 2 is answered first, and
        // the late answer for choir 1 must leave choir 2 active.
        holdFirstCallTo("api/biblioteca/index.php") { library.load(1) }
        library.load(2)
        compose.waitUntil(TIMEOUT) { ShadowLooper.idleMainLooper(); !library.uiState.value.isLoading }
        releaseHeldCall()
        assertEquals(2, library.uiState.value.activeChoirId)
    }

    @Test
    fun aShareSearchCutShortByTheNextKeystrokeShowsNoError() {
        logIn("director@quatetra.test")
        val library = LibraryViewModel(app)
        library.openShareSheet(scoreId = 1, title = "Ave verum corpus")
        holdFirstCallTo("api/biblioteca/share-users.php") {
            // Idling 400 ms inside send gets past the query's wait, so the search for this query
            // is actually sent and then held.
            library.setShareQuery("Car")
            ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS)
        }
        // A shorter query cancels the search still waiting for its answer.
        library.setShareQuery("C")
        // Another 400 ms lets the shorter query's own wait pass before the held answer is
        // released.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS)
        releaseHeldCall()
        // The cast throws if the sheet is no longer the share sheet; the late answer to the
        // cancelled search must leave it not searching and with no error.
        val sheet = library.uiState.value.manageSheet as LibraryManageSheet.Share
        assertEquals(false, sheet.isSearching)
        assertNull(sheet.error)
    }
}

/*
 * Opens scores in MainActivity under Robolectric against the stub backend and checks the PDF
 * viewer, annotation editing, the favourite star and the audio mixer. PdfRenderer is served by the
 * class-level shadows, and ShadowMediaPlayer is set up before each test so that every track
 * reports a long duration and every created player is collected. Each test logs in through the UI,
 * then opens a score by calling openScoreViewer on AppStateViewModel with a mode, which skips list
 * navigation. Results are read from the screen, the stub store, the cached PDF file and the
 * players' shadows.
 */
package com.quatetra.app

import android.media.MediaPlayer
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.click
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.quatetra.app.StartAndLoginTest.Companion.PASSWORD
import com.quatetra.app.StartAndLoginTest.Companion.TIMEOUT
import com.quatetra.app.screens.ScoreViewerMode
import com.quatetra.app.state.AppStateViewModel
import com.quatetra.stub.pdf.StubPdfRenderer
import com.quatetra.stub.pdf.StubPdfRendererPage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowMediaPlayer
import java.io.File

/** The score viewer, its annotations and the mixer, through MainActivity against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StubPdfRenderer::class, StubPdfRendererPage::class])
class ScoreViewerTest {
    /**
     * Order 0 makes the backend rule wrap the compose rule, so the stub is up before the activity
     * starts.
     */
    @get:Rule(order = 0)
    val backend = BackendRule()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    private val app = RuntimeEnvironment.getApplication()
    private fun text(id: Int) = app.getString(id)
    private val store get() = backend.stub.store
    /**
     * first throws when no score has the title, so a missing fixture fails the test at once.
     */
    private fun scoreId(title: String) = store.scores.values.first { it.title == title }.id
    /**
     * Filled by the create listener in creation order, and the mixer test relies on that order to
     * tell the tracks apart; access is synchronized because the listener runs on whichever thread
     * creates a player.
     */
    private val players = mutableListOf<MediaPlayer>()

    @Before
    fun audioPlays() {
        // The tracks play as long rehearsal takes, so they are still playing when looked at.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(600_000, 0) }
        ShadowMediaPlayer.setCreateListener { player, _ -> synchronized(players) { players += player } }
    }

    private fun waitFor(matcher: SemanticsMatcher) =
        compose.waitUntil(TIMEOUT) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    private fun waitGone(text: String) =
        compose.waitUntil(TIMEOUT) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    /**
     * Relies on the first two text fields being email and then password; the save-access prompt is
     * cancelled so the workspace can come up.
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

    private fun ActivityScenario<MainActivity>.openScore(title: String, mode: ScoreViewerMode) {
        // The id is looked up before onActivity, so a missing title fails on the test thread and
        // not inside the main-thread block.
        val id = scoreId(title)
        onActivity { ViewModelProvider(it)[AppStateViewModel::class.java].openScoreViewer(id, mode) }
    }

    /**
     * onNodeWithContentDescription needs exactly one match, so each label tapped this way must be
     * unique on screen.
     */
    private fun tap(description: String) = compose.onNodeWithContentDescription(description).performClick()

    @Test
    fun pdfIsDownloadedWithTheSessionAndPagesTurnAndZoom() {
        ActivityScenario.launch(MainActivity::class.java).use {
            it.logInAs("director@quatetra.test")
            it.openScore("Ave verum corpus", ScoreViewerMode.PARTITURA)
            // The indicator reads 1 / 2 because the shadow renderer serves a two-page document.
            compose.waitForText("1 / 2")
            waitFor(hasContentDescription("Página 1"))
            // The viewer caches the download under cacheDir/score_pdfs, with the score id in the
            // file name.
            val cached = File(app.cacheDir, "score_pdfs/score_${scoreId("Ave verum corpus")}.pdf")
            // ISO_8859_1 maps every byte to one char, so binary content reads without decoding
            // errors; %PDF- is the standard PDF header.
            assertTrue(cached.readText(Charsets.ISO_8859_1).startsWith("%PDF-"))
            tap(text(R.string.score_viewer_next_page))
            compose.waitForText("2 / 2")
            tap(text(R.string.score_viewer_previous_page))
            compose.waitForText("1 / 2")
            // Each zoom step is 18 points: 100% to 118% to 136%, and one step out gives 118%
            // again.
            tap(text(R.string.score_viewer_zoom_in))
            tap(text(R.string.score_viewer_zoom_in))
            compose.waitForText("136%")
            tap(text(R.string.score_viewer_zoom_out))
            compose.waitForText("118%")
            // Tapping the percentage label resets the zoom to 100%.
            compose.onNodeWithText("118%").performClick()
            compose.waitForText("100%")
        }
    }

    @Test
    fun favouriteStarFollowsTheServer() {
        ActivityScenario.launch(MainActivity::class.java).use {
            it.logInAs("director@quatetra.test")
            it.openScore("Ave verum corpus", ScoreViewerMode.PARTITURA)
            // The star appears only after the score data has loaded, so the test waits for it
            // before tapping.
            waitFor(hasContentDescription(text(R.string.repertoire_mark_favorite)))
            tap(text(R.string.repertoire_mark_favorite))
            // The star turns at once and settles on what the server answers.
            waitFor(hasContentDescription(text(R.string.repertoire_remove_favorite)) and isEnabled())
            // Favourites in the store are (user id, assignment id) pairs, built here from the
            // director's user id and the score's first assignment.
            val director = store.userByEmail("director@quatetra.test")!!.id
            val assignment = store.assignmentsOfScore(scoreId("Ave verum corpus")).first().id
            assertTrue((director to assignment) in store.favorites)
            tap(text(R.string.repertoire_remove_favorite))
            // Waiting for the star to be enabled again means the second request has finished
            // before the store is checked.
            waitFor(hasContentDescription(text(R.string.repertoire_mark_favorite)) and isEnabled())
            assertFalse((director to assignment) in store.favorites)
        }
    }

    @Test
    @Config(qualifiers = "port")
    fun annotationsAreDrawnSavedShownAgainDeletedAndDiscarded() {
        ActivityScenario.launch(MainActivity::class.java).use {
            it.logInAs("director@quatetra.test")
            it.openScore("Cantate Domino", ScoreViewerMode.PARTITURA)
            waitFor(hasContentDescription("Página 1"))
            val page = compose.onNodeWithContentDescription("Página 1")
            tap(text(R.string.score_viewer_edit_cd))
            tap(text(R.string.score_viewer_tool_draw))
            // A 300 ms horizontal stroke from 20% to 80% of the width at 10% of the height; the
            // long press later at (0.5, 0.1) lands on it.
            page.performTouchInput { swipe(percentOffset(0.2f, 0.1f), percentOffset(0.8f, 0.1f), 300) }
            tap(text(R.string.score_viewer_tool_note))
            // With the note tool, a tap on the page opens the dialog asking for the note's text.
            page.performTouchInput { click(percentOffset(0.5f, 0.3f)) }
            compose.waitForText(text(R.string.score_viewer_new_note_title))
            compose.onNode(hasSetTextAction()).performTextInput("Respirar aquí")
            compose.onNodeWithText(text(R.string.score_viewer_save)).performClick()
            compose.waitForText("Respirar aquí")
            // Undo takes back the note, the last thing added.
            tap(text(R.string.score_viewer_undo))
            waitGone("Respirar aquí")
            page.performTouchInput { click(percentOffset(0.5f, 0.3f)) }
            compose.waitForText(text(R.string.score_viewer_new_note_title))
            compose.onNode(hasSetTextAction()).performTextInput("Respirar aquí")
            compose.onNodeWithText(text(R.string.score_viewer_save)).performClick()
            // Saves the edits, and the saved message below confirms the save before edit mode is
            // left.
            compose.onNodeWithText("Guardar cambios").performClick()
            compose.waitForText(text(R.string.score_viewer_annotations_saved))
            compose.onNodeWithText(text(R.string.score_viewer_done)).performClick()
            tap(text(R.string.common_back))
            // The page indicator disappears once the viewer has closed.
            waitGone("1 / 2")

            // Reopened, the saved note is there; a long press on the stroke asks before deleting it.
            it.openScore("Cantate Domino", ScoreViewerMode.PARTITURA)
            compose.waitForText("Respirar aquí")
            // A long press on the stroke opens the delete dialog with the fallback title, since
            // the stroke has no text of its own.
            compose.onNodeWithContentDescription("Página 1").performTouchInput { longClick(percentOffset(0.5f, 0.1f)) }
            compose.waitForText(text(R.string.score_viewer_delete_annotation_fallback))
            // Cancelling keeps the stroke.
            compose.onNodeWithText(text(R.string.common_cancel)).performClick()
            // A long press on the note itself opens the delete dialog with the titled heading.
            compose.onNodeWithText("Respirar aquí").performTouchInput { longClick() }
            compose.waitForText(text(R.string.score_viewer_delete_annotation_title))
            compose.onNodeWithText(text(R.string.common_delete)).performClick()
            waitGone("Respirar aquí")

            // Clearing asks first; leaving unsaved asks to save or discard.
            tap(text(R.string.score_viewer_edit_cd))
            tap(text(R.string.score_viewer_clear_annotations_title))
            compose.waitForText(text(R.string.score_viewer_clear_annotations_message))
            compose.onNodeWithText(text(R.string.common_delete)).performClick()
            compose.waitForText(text(R.string.score_viewer_annotations_cleared))
            tap(text(R.string.common_back))
            compose.waitForText("Cambios sin guardar")
            compose.onNodeWithText(text(R.string.common_discard)).performClick()
            waitGone("1 / 2")
            it.openScore("Cantate Domino", ScoreViewerMode.PARTITURA)
            // The note shows again: its deletion and the clearing were unsaved edits, and
            // discarding dropped them when the viewer closed.
            compose.waitForText("Respirar aquí")
        }
    }

    /**
     * The volume a track's player was last set to, read from its shadow.
     */
    private fun volumeOf(player: MediaPlayer) = Shadow.extract<ShadowMediaPlayer>(player).leftVolume

    @Test
    fun mixerPlaysEachTrackWithMuteSoloVolumeMasterAndSeek() {
        ActivityScenario.launch(MainActivity::class.java).use {
            it.logInAs("director@quatetra.test")
            it.openScore("Zamba de mi esperanza", ScoreViewerMode.DAW)
            // Waits until both tracks report ready (2 of 2) before taking the players from the
            // list.
            compose.waitForText(app.getString(R.string.score_viewer_mix_tracks_ready, 2, 2))
            // Destructuring takes the first two players in creation order, named here as tutti and
            // piano.
            val (tutti, piano) = synchronized(players) { players.toList() }
            tap(text(R.string.score_viewer_mix_play))
            waitFor(hasContentDescription(text(R.string.score_viewer_mix_pause)))
            assertTrue(tutti.isPlaying && piano.isPlaying)

            // Index 0 mutes the first track, tutti, so its player volume drops to 0.
            compose.onAllNodesWithText(text(R.string.score_viewer_track_mute))[0].performClick()
            compose.waitForText(text(R.string.score_viewer_track_unmute))
            assertEquals(0f, volumeOf(tutti))
            // Track slider at 0.5 and master at 0.5 give the piano player a volume of 0.5 × 0.5 =
            // 0.25.
            compose.onNodeWithContentDescription("Piano")
                .performSemanticsAction(SemanticsActions.SetProgress) { set -> set(0.5f) }
            compose.onNodeWithContentDescription(text(R.string.score_viewer_mix_master_label))
                .performSemanticsAction(SemanticsActions.SetProgress) { set -> set(0.5f) }
            compose.waitUntil(TIMEOUT) { volumeOf(piano) == 0.25f }
            // Solo on the muted track leaves it silent: mute wins, and the other track is not soloed.
            compose.onAllNodesWithText(text(R.string.score_viewer_track_solo))[0].performClick()
            compose.waitForText(text(R.string.score_viewer_track_unsolo))
            assertEquals(0f, volumeOf(tutti))
            assertEquals(0f, volumeOf(piano))

            tap(text(R.string.score_viewer_mix_pause))
            waitFor(hasContentDescription(text(R.string.score_viewer_mix_play)))
            assertFalse(tutti.isPlaying || piano.isPlaying)
            // The timeline seeks every track once the thumb is let go.
            val timeline = SemanticsMatcher("timeline") {
                it.config.getOrNull(SemanticsProperties.ProgressBarRangeInfo)?.range?.endInclusive == 600_000f
            }
            // 30_000 ms is shown as 0:30, and every player is then expected at that position.
            compose.onNode(timeline).performSemanticsAction(SemanticsActions.SetProgress) { set -> set(30_000f) }
            compose.waitForText("0:30")
            compose.waitUntil(TIMEOUT) { tutti.currentPosition == 30_000 && piano.currentPosition == 30_000 }
        }
    }

    @Test
    fun miniMixerOverThePdfExpandsAndDrags() {
        ActivityScenario.launch(MainActivity::class.java).use {
            it.logInAs("director@quatetra.test")
            it.openScore("Ave verum corpus", ScoreViewerMode.PARTITURA)
            // The dock is found by its label; its text shows the track count, four for this score.
            val dock = hasContentDescription(text(R.string.score_viewer_mini_mixer_label))
            waitFor(dock)
            compose.waitForText(app.getString(R.string.score_viewer_mini_mix_tracks, 4))
            // Expanding the dock lists the track rows, Contralto among them.
            compose.onNodeWithText(text(R.string.score_viewer_mixer_label)).performClick()
            compose.waitForText("Contralto")
            // Bounds are taken before a 400 ms drag of 120 px left and 300 px up; the wait polls
            // until layout has moved the dock.
            val before = compose.onNode(dock).getUnclippedBoundsInRoot()
            compose.onNode(dock).performTouchInput { swipe(center, center + Offset(-120f, -300f), 400) }
            compose.waitUntil(TIMEOUT) { compose.onNode(dock).getUnclippedBoundsInRoot() != before }
            assertNotEquals(before.top, compose.onNode(dock).getUnclippedBoundsInRoot().top)
            // Hide collapses the expanded mixer, so the track rows disappear.
            compose.onNodeWithText(text(R.string.common_hide)).performClick()
            waitGone("Contralto")
        }
    }
}

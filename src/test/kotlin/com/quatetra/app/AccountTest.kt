/*
 * Drives account entry and choir workspace flows end to end under Robolectric: each test launches
 * MainActivity, acts on the Compose UI and checks both the screen and the server-side store of the
 * backend rule. Tests edit that store directly, clearing sessions or changing users, memberships
 * and expiry times, to provoke server answers. They read results back from SessionManager, the
 * store or the view model. Google and Microsoft sign-in run through StubGoogleAccounts and a
 * redirect served by the backend. Shared helpers log in, open the choir switcher, wait for the
 * active choir and find the WebView, and resetDevice undoes the device state a test sets.
 */
package com.quatetra.app

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.hardware.biometrics.BiometricManager
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialUnknownException
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.quatetra.app.StartAndLoginTest.Companion.PASSWORD
import com.quatetra.app.session.CredentialStore
import com.quatetra.app.session.SessionManager
import com.quatetra.app.state.AppGate
import com.quatetra.app.state.AppStateViewModel
import com.quatetra.stub.credentials.StubGoogleAccounts
import java.net.HttpURLConnection
import java.net.URL
import net.openid.appauth.AuthorizationRequest
import net.openid.appauth.AuthorizationResponse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowServiceManager

/** Account and workspace entry, through MainActivity against the backend stand-in (issue [4]). */
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    /**
     * Order 0 makes the backend rule the outer one, so the server is up before the compose rule
     * starts and is still up while it shuts down.
     */
    @get:Rule(order = 0)
    val backend = BackendRule()

    /**
     * An empty compose rule launches no activity; each test launches MainActivity itself,
     * sometimes more than once, to act across restarts.
     */
    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    private val app = RuntimeEnvironment.getApplication()
    private fun text(id: Int) = app.getString(id)
    /**
     * A getter rather than a stored value, so every access reads the store of whatever stub the
     * backend rule holds at that moment, not one captured when the class was built.
     */
    private val store get() = backend.stub.store

    @Before
    fun deviceWithoutThePlatformCredentialService() {
        // Robolectric's SDK 35 device answers for the platform's Credential Manager service, which
        // has no Google provider behind it here; without it androidx.credentials uses the provider
        // that the manifest declares, the stand-in (as on Android 13 and older).
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
    }

    /**
     * StubGoogleAccounts and the system property live for the whole process, so a failure queued
     * or an authority set by one test would otherwise leak into the next.
     */
    @After
    fun resetDevice() {
        StubGoogleAccounts.reset()
        System.clearProperty("quatetra.microsoftAuthority")
    }

    /**
     * Three submits on the same form: the first lacks the terms, the second has an invalid email,
     * and only the third, after both are corrected, reaches the pending screen.
     */
    @Test
    fun registerShowsServerFieldErrorsRefusesWithoutTermsAndEndsOnThePendingScreen() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText(text(R.string.login_register)).performClick()
            val fields = compose.onAllNodes(hasSetTextAction())
            // Values go to the text fields by their order on screen, which is first name, last
            // name, email, password and confirmation; if the form changes its field order, values
            // land in the wrong fields.
            listOf("Ana", "Nueva", "ana@", "Clave.2025", "Clave.2025").forEachIndexed { i, value -> fields[i].performTextInput(value) }
            val submit = compose.onNode(hasText(text(R.string.register_submit)) and hasClickAction())
            submit.performScrollTo().performClick()
            // Terms are left unaccepted here, so this refusal has to appear before any email error
            // is shown.
            compose.waitForText(text(R.string.app_state_register_terms_required))

            compose.onNodeWithText(text(R.string.register_terms_label)).performScrollTo().performClick()
            submit.performScrollTo().performClick()
            // Matched as literal text, not a string resource, because this message is not read
            // from the app's resources.
            compose.waitForText("Ingresá un correo válido.")

            // Replacing only the email keeps the other fields and the ticked terms box, so this
            // submit differs from the previous one only in the address.
            fields[2].performTextReplacement("ana@quatetra.test")
            submit.performScrollTo().performClick()
            compose.waitForText(text(R.string.registration_pending_title))
            compose.onNodeWithText(app.getString(R.string.registration_pending_email_sent_to, "ana@quatetra.test")).assertExists()

            // The pending screen's back action must return to the login screen, whose continue
            // button proves it.
            compose.onNodeWithText(text(R.string.registration_pending_back)).performScrollTo().performClick()
            compose.waitForText(text(R.string.login_continue))
        }
    }

    @Test
    fun verifyEmailLinkSignsInAndAnExpiredLinkShowsItsMessage() {
        // Moving the expiry one hour into the past makes the same token expired; its original time
        // is kept so it can be restored afterwards.
        val pending = store.userByEmail("pendiente@quatetra.test")!!
        val validUntil = pending.verificationExpiresAt
        pending.verificationExpiresAt = store.now().minusHours(1)
        launchLink("https://app-links.example/verify-email?token=verificar-pendiente-2025").use {
            compose.waitForText("El enlace de verificación venció. Pedí uno nuevo.")
        }
        pending.verificationExpiresAt = validUntil
        // The same token is used again, so the expired attempt must leave it usable once the
        // expiry is restored.
        launchLink("https://app-links.example/verify-email?token=verificar-pendiente-2025").use {
            compose.waitForText(text(R.string.choirs_empty_title))
            // A fresh SessionManager reads persisted state, so this shows the link's sign-in was
            // stored and not only shown.
            assertTrue(SessionManager(app).isLoggedIn())
        }
    }

    @Test
    fun savedAccessLetsTheBiometricPromptSignInAgainAfterTheSessionEnds() {
        // The shadowed BiometricManager reports strong biometrics as available, which the app
        // needs before it will offer to save access.
        val biometrics = Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java))
        biometrics.setCanAuthenticate(true)
        biometrics.setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG)
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.logIn("director@quatetra.test", PASSWORD)
            compose.waitForText(text(R.string.app_navigation_save_access_title))
            compose.onNodeWithText(text(R.string.app_navigation_save_access_confirm)).performClick()
            compose.waitForText("Coro Polifónico Quatetra")
        }
        // The server ends the session; the next start finds it gone.
        store.sessions.clear()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText(text(R.string.app_state_workspace_session_expired))
            compose.onNodeWithText(text(R.string.login_biometric)).performClick()
            // The prompt is created after the click is handled, so the test waits for it before
            // answering it successfully.
            compose.waitUntil(TIMEOUT) { ShadowBiometricPrompt.getCurrentPrompt() != null }
            ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
            compose.waitForText("Coro Polifónico Quatetra")
            // The access was already saved in the first launch, so the save-access offer must not
            // appear again after a biometric sign-in.
            compose.onNodeWithText(text(R.string.app_navigation_save_access_title)).assertDoesNotExist()
        }
    }

    @Test
    fun withoutTheDevicesKeyStoreTheAccessIsNotSavedInPlainPreferences() {
        // With the key store removed, saving must store nothing: hasCredentials is false, and no
        // value in the credentials preferences file equals the password; only values are checked,
        // not keys.
        FakeAndroidKeyStore.uninstall()
        val credentials = CredentialStore(app)
        credentials.saveCredentials("director@quatetra.test", PASSWORD)
        assertFalse(credentials.hasCredentials())
        assertFalse(PASSWORD in app.getSharedPreferences("quatetra_credentials", Context.MODE_PRIVATE).all.values)
    }

    @Test
    fun googleSignInFromRegisterSignsInTheDevicesAccount() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText(text(R.string.login_register)).performClick()
            // The Google button on the register screen signs in at once; no registration form is
            // submitted.
            compose.onNodeWithText(text(R.string.login_google)).performClick()
            compose.waitForText("Coro Polifónico Quatetra")
            assertEquals("corista@quatetra.test", SessionManager(app).getUserEmail())
        }
    }

    @Test
    fun googleCancelStaysSilentAndAnErrorShowsTheAppsMessage() {
        ActivityScenario.launch(MainActivity::class.java).use {
            // A cancellation is queued for the next request only; the wait below ends once that
            // failure has been used up and cleared.
            StubGoogleAccounts.nextFailure = GetCredentialCancellationException()
            compose.onNodeWithText(text(R.string.login_google)).performClick()
            compose.waitUntil(TIMEOUT) { StubGoogleAccounts.nextFailure == null }
            // Idling after the failure was used lets any error the app would show appear before
            // the test asserts that none did.
            compose.waitForIdle()
            compose.onNodeWithText(text(R.string.app_navigation_google_sign_in_error)).assertDoesNotExist()

            // Any failure other than a cancellation must show the app's own sign-in error text.
            StubGoogleAccounts.nextFailure = GetCredentialUnknownException()
            compose.onNodeWithText(text(R.string.login_google)).performClick()
            compose.waitForText(text(R.string.app_navigation_google_sign_in_error))
        }
    }

    @Test
    fun microsoftSignInGoesThroughTheAuthorizationAndTokenEndpoints() {
        // The Microsoft authority is pointed at the backend's base URL, so both the authorization
        // and token endpoints are served locally.
        System.setProperty("quatetra.microsoftAuthority", backend.stub.baseUrl)
        // Without an activity that handles browsable http and https views, AppAuth would find no
        // browser to start.
        installBrowser()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.onNodeWithText(text(R.string.register_provider_microsoft)).performClick()
            compose.waitForIdle()
            // onActivity runs its block on the main thread before returning, so the activity is
            // set by the time it is read.
            lateinit var activity: Activity
            scenario.onActivity { activity = it }
            // The intent AppAuth started for a result carries the serialized request under
            // authRequest and the browser intent under authIntent.
            val started = shadowOf(activity).nextStartedActivityForResult.intent
            val request = AuthorizationRequest.jsonDeserialize(started.getStringExtra("authRequest")!!)
            // The browser's part: the authorization page answers with the redirect back to the app.
            val browserUri = started.getParcelableExtra("authIntent", Intent::class.java)!!.data!!
            val connection = URL(browserUri.toString()).openConnection() as HttpURLConnection
            // Redirects are not followed, so the authorization page's Location header, the
            // redirect back to the app, can be read.
            connection.instanceFollowRedirects = false
            val redirect = Uri.parse(connection.getHeaderField("Location"))
            connection.disconnect()
            // The response is built from the redirect URI against the original request and
            // delivered as the started activity's result, as if the browser returned; the app then
            // has to call the token endpoint to reach the workspace.
            val result = AuthorizationResponse.Builder(request).fromUri(redirect).build().toIntent()
            scenario.onActivity { shadowOf(it).receiveResult(started, Activity.RESULT_OK, result) }
            compose.waitForText("Coro Polifónico Quatetra")
            assertEquals("asistente@quatetra.test", SessionManager(app).getUserEmail())
        }
    }

    @Test
    fun anExpiredSessionReturnsToLoginWithTheAppsMessage() {
        ActivityScenario.launch(MainActivity::class.java).use {
            // Switching choirs requires a user with two choirs, so this user is used.
            compose.logInWithoutSavingAccess("doscoros@quatetra.test")
            compose.openChoirSwitcher()
            // The sessions are cleared after the switcher opens, so the choir pick itself is the
            // first request to meet the ended session.
            store.sessions.clear()
            compose.onNodeWithText("Coro de Cámara Quatetra").performClick()
            compose.waitForText(text(R.string.app_state_workspace_session_expired))
            compose.onNodeWithText(text(R.string.login_continue)).assertExists()
        }
    }

    @Test
    @Config(qualifiers = "port") // robolectric/robolectric#8460: a text field in a dialog never idles under w/h qualifiers
    fun onboardingCreatesTheFirstChoir() {
        // The pending user is marked verified on the server, so the password login is accepted and
        // lands on the empty choir list.
        store.userByEmail("pendiente@quatetra.test")!!.emailVerifiedAt = store.now()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.logInWithoutSavingAccess("pendiente@quatetra.test")
            compose.waitForText(text(R.string.choirs_empty_title))
            compose.onNodeWithText(text(R.string.choirs_create_action)).performClick()
            compose.waitForText("Paula Coral")
            // More than one clickable node can carry this text; the last one matched is clicked.
            compose.onAllNodes(hasText("Crear coro") and hasClickAction()).onLast().performClick()
            compose.waitForText(text(R.string.nav_home))
            compose.waitForText("Paula Coral")
            val created = store.choirs.values.single { it.name == "Paula Coral" }
            // Creating the choir must also make it the user's active choir on the server.
            assertEquals(created.id, store.userByEmail("pendiente@quatetra.test")!!.activeChoirId)
        }
    }

    @Test
    fun onboardingJoinsWithAnInvitationCodeAfterRejectingIt() {
        store.userByEmail("pendiente@quatetra.test")!!.emailVerifiedAt = store.now()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.logInWithoutSavingAccess("pendiente@quatetra.test")
            compose.waitForText(text(R.string.choirs_empty_title))
            compose.onNodeWithText(text(R.string.choirs_join_action)).performClick()
            // The code goes into the first text field on the join form.
            compose.onAllNodes(hasSetTextAction())[0].performTextInput("invitacion-polifonico-abierta")
            compose.onNodeWithText("Validar").performScrollTo().performClick()
            compose.waitForText("Rechazar")
            compose.onNodeWithText("Rechazar").performScrollTo().performClick()
            compose.waitForText("Rechazaste la invitación.")

            // The same code is validated again after the rejection, so rejecting must leave the
            // invitation usable.
            compose.onNodeWithText("Validar").performScrollTo().performClick()
            compose.waitForText("T · Tenor")
            compose.onNodeWithText("T · Tenor").performScrollTo().performClick()
            compose.onNodeWithText("Aceptar").performScrollTo().performClick()
            compose.waitForText(text(R.string.nav_home))
            val user = store.userByEmail("pendiente@quatetra.test")!!
            // The membership in choir 1 must now point at the voice the user picked.
            assertEquals("Tenor", store.voice(store.membership(user.id, 1)!!.voiceId)!!.name)
        }
    }

    @Test
    fun completeProfilePageOpensSignedInAndAFailedReloadOffersARetry() {
        // Marking the profile incomplete makes the login open the complete-profile page before the
        // workspace.
        store.userByEmail("director@quatetra.test")!!.profileDemographicsCompleted = false
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.logInWithoutSavingAccess("director@quatetra.test")
            compose.waitForText(text(R.string.choirs_continue))
            val profileUrl = backend.stub.baseUrl + "pages/complete-profile.php"
            // The WebView's last loaded URL shows which page is open.
            assertEquals(profileUrl, loadedUrl(scenario))
            val cookies = CookieManager.getInstance().getCookie(profileUrl).orEmpty()
            // The session cookie has to be in the WebView's cookie store for the page to open
            // signed in.
            assertTrue(cookies.contains("QUATETRA_SESSION="))
            // The user fills in the page; it posts with the session cookie, as the WebView would.
            val post = URL(profileUrl).openConnection() as HttpURLConnection
            // The form is posted outside the app with the same cookie, and a 200 answer shows the
            // server accepted that session.
            post.requestMethod = "POST"
            post.doOutput = true
            post.setRequestProperty("Cookie", cookies)
            post.outputStream.use { it.write("birth_year=1980&country=Argentina".toByteArray()) }
            assertEquals(200, post.responseCode)

            // Continuing while the server is unreachable ends on the workspace error, whose retry
            // loads the workspace once the server answers again.
            backend.stub.stop()
            // With the backend stopped, continuing must end on an error that offers a retry
            // instead of leaving the screen.
            compose.onNodeWithText(text(R.string.choirs_continue)).performClick()
            compose.waitForText(text(R.string.common_retry))
            backend.stub.start()
            compose.onNodeWithText(text(R.string.common_retry)).performClick()
            compose.waitForText("Coro Polifónico Quatetra")
        }
    }

    @Test
    fun onboardingGuideOpensSignedInAndCloses() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.logInWithoutSavingAccess("director@quatetra.test")
            compose.waitForSettledWorkspace(scenario)
            lateinit var viewModel: AppStateViewModel
            scenario.onActivity { viewModel = ViewModelProvider(it)[AppStateViewModel::class.java] }
            // The view model's entry is only called once the gate is Ready, so the guide opens
            // over a loaded workspace.
            compose.waitUntil(TIMEOUT) { viewModel.uiState.value.gate == AppGate.Ready }
            // Nothing in the app opens the guide (see the report); the view model's entry does.
            scenario.onActivity { viewModel.openOnboardingWeb() }
            // openOnboardingWeb is called inside onActivity, so it runs on the main thread.
            compose.waitForText(text(R.string.common_close))
            val guideUrl = backend.stub.baseUrl + "pages/onboarding.php"
            assertEquals(guideUrl, loadedUrl(scenario))
            assertTrue(CookieManager.getInstance().getCookie(guideUrl).orEmpty().contains("QUATETRA_SESSION="))
            compose.onNodeWithText(text(R.string.common_close)).performClick()
            // Once closed, no WebView remains in the window, so loadedUrl gives null.
            compose.waitUntil(TIMEOUT) { loadedUrl(scenario) == null }
        }
    }

    @Test
    fun twoChoirsPickOneInTheSwitcherThenSwitchToTheOther() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.logInWithoutSavingAccess("doscoros@quatetra.test")
            compose.openChoirSwitcher()
            compose.onNodeWithText("Coro Polifónico Quatetra").performClick()
            compose.waitForActiveChoir("Coro Polifónico Quatetra")
            // The server keeps the choice as the user's active choir id, here 1, and switching
            // must change it to 2.
            assertEquals(1, store.userByEmail("doscoros@quatetra.test")!!.activeChoirId)

            compose.openChoirSwitcher()
            compose.onNodeWithText("Coro de Cámara Quatetra").performClick()
            compose.waitForActiveChoir("Coro de Cámara Quatetra")
            // After the switch the first choir's name must be gone from the shell.
            compose.onNodeWithText("Coro Polifónico Quatetra").assertDoesNotExist()
            assertEquals(2, store.userByEmail("doscoros@quatetra.test")!!.activeChoirId)
        }
    }

    @Test
    fun lostChoirAccessReResolvesTheWorkspaceAndShowsADismissableNotice() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.logInWithoutSavingAccess("doscoros@quatetra.test")
            compose.openChoirSwitcher()
            compose.onNodeWithText("Coro Polifónico Quatetra").performClick()
            compose.waitForActiveChoir("Coro Polifónico Quatetra")
            // Dario stops being the director of Cámara on the server.
            store.memberships.removeIf { it.userId == 4 && it.choirId == 2 }
            // The membership of user 4 in choir 2 is removed after the first switch, so the app
            // still offers choir 2 in its list.
            compose.openChoirSwitcher()
            compose.onNodeWithText("Coro de Cámara Quatetra").performClick()
            val notice = "Ya no tenes acceso a este coro. Actualizamos tu coro activo."
            compose.waitForText(notice)
            // The workspace falls back to the remaining choir, whose name stays on screen.
            compose.onNodeWithText("Coro Polifónico Quatetra").assertExists()
            compose.onNodeWithContentDescription(text(R.string.common_close)).performClick()
            compose.onNodeWithText(notice).assertDoesNotExist()
            // The lost choir is no longer offered: with one choir left there is nothing to switch to.
            compose.onNodeWithContentDescription(text(R.string.choirs_switch_action)).assertDoesNotExist()
        }
    }

    @Test
    fun anInvitationLinkGoesToRegisterWhenSignedOutAndToChoirsWhenSignedIn() {
        // A custom-scheme link while signed out must still let registration run, and the
        // confirmation names the invited choir.
        launchLink("quatetra://invite?token=invitacion-polifonico-abierta").use {
            compose.onNodeWithText(text(R.string.login_register)).performClick()
            val fields = compose.onAllNodes(hasSetTextAction())
            listOf("Ana", "Nueva", "ana@quatetra.test", "Clave.2025", "Clave.2025").forEachIndexed { i, value -> fields[i].performTextInput(value) }
            compose.onNodeWithText(text(R.string.register_terms_label)).performScrollTo().performClick()
            compose.onNode(hasText(text(R.string.register_submit)) and hasClickAction()).performScrollTo().performClick()
            // The choir's line is part of a longer text, so it is matched as a substring and the
            // check is polled until a node appears.
            compose.waitUntil(TIMEOUT) {
                compose.onAllNodes(hasText("Después vas a poder sumarte a Coro Polifónico Quatetra.", substring = true))
                    .fetchSemanticsNodes().isNotEmpty()
            }
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            // A second launch without the link signs in another user, so the next link finds a
            // stored session.
            compose.logInWithoutSavingAccess("corista@quatetra.test")
            compose.waitForText("Coro Polifónico Quatetra")
        }
        launchLink("https://app-links.example/invite?token=invitacion-camara-corista").use {
            compose.waitForText(text(R.string.choirs_screen_title))
            // While signed in, the https link opens the choirs screen and keeps the token as the
            // pending invitation, without accepting it.
            assertEquals("invitacion-camara-corista", SessionManager(app).getPendingInviteToken())
        }
    }

    /** A password login that answers the offer to save the access with "Cancelar". */
    private fun ComposeTestRule.logInWithoutSavingAccess(email: String) {
        // Assumes the login screen is showing, with email and password as its first two text
        // fields; cancelling the offer leaves no saved access behind for later launches.
        val fields = onAllNodes(hasSetTextAction())
        fields[0].performTextInput(email)
        fields[1].performTextInput(PASSWORD)
        onNodeWithText(text(R.string.login_continue)).performScrollTo().performClick()
        waitForText(text(R.string.app_navigation_save_access_title))
        onNodeWithText(text(R.string.common_cancel)).performClick()
    }

    /** Opens the shell's choir switcher from the active choir bar and waits for its list. */
    private fun ComposeTestRule.openChoirSwitcher() {
        // The switch action may not exist until the workspace has loaded, so the helper waits for
        // it before clicking.
        waitUntil(TIMEOUT) { onAllNodesWithContentDescription(text(R.string.choirs_switch_action)).fetchSemanticsNodes().isNotEmpty() }
        onNodeWithContentDescription(text(R.string.choirs_switch_action)).performClick()
        waitForText(text(R.string.choirs_subtitle))
    }

    /** Waits until the switcher has closed and the shell shows [name] as the active choir. */
    private fun ComposeTestRule.waitForActiveChoir(name: String) {
        waitUntil(TIMEOUT) {
            // The switcher's subtitle and the loading text must both be gone; otherwise the name
            // could match the switcher's own list entry before the choice took effect.
            onAllNodes(hasText(text(R.string.choirs_subtitle)) or hasText(text(R.string.app_navigation_workspace_loading)))
                .fetchSemanticsNodes().isEmpty() &&
                onAllNodes(hasText(name)).fetchSemanticsNodes().isNotEmpty()
        }
    }

    /**
     * setClass makes the VIEW intent explicit, so MainActivity gets the link without intent
     * resolution through manifest filters.
     */
    private fun launchLink(link: String): ActivityScenario<MainActivity> =
        ActivityScenario.launch(Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClass(app, MainActivity::class.java))

    /** A browser on the device, as AppAuth looks for one. */
    private fun installBrowser() {
        // The package is installed with a signature, and its activity gets a VIEW filter with the
        // default and browsable categories for http and https, which an AppAuth browser lookup
        // matches.
        val packageName = "com.example.browser"
        val packages = shadowOf(app.packageManager)
        packages.installPackage(
            PackageInfo().apply {
                this.packageName = packageName
                versionName = "1.0"
                @Suppress("DEPRECATION")
                signatures = arrayOf(Signature("00"))
                applicationInfo = ApplicationInfo().apply { this.packageName = packageName }
            },
        )
        val activity = ComponentName(packageName, "$packageName.Browser")
        packages.addActivityIfNotPresent(activity)
        packages.addIntentFilterForActivity(
            activity,
            IntentFilter(Intent.ACTION_VIEW).apply {
                addCategory(Intent.CATEGORY_DEFAULT)
                addCategory(Intent.CATEGORY_BROWSABLE)
                addDataScheme("http")
                addDataScheme("https")
            },
        )
    }

    /**
     * onActivity runs synchronously, so url is set before it returns; the result is null when no
     * WebView is in the window.
     */
    private fun loadedUrl(scenario: ActivityScenario<MainActivity>): String? {
        var url: String? = null
        scenario.onActivity { url = findWebView(it.window.decorView)?.let { view -> shadowOf(view).lastLoadedUrl } }
        return url
    }

    /**
     * Searches the view tree depth first and returns the first WebView found in child order.
     */
    private fun findWebView(view: View): WebView? = when (view) {
        is WebView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findWebView(view.getChildAt(it)) }
        else -> null
    }

    private companion object {
        /**
         * Shares StartAndLoginTest's timeout, so all waits in these tests use one limit.
         */
        const val TIMEOUT = StartAndLoginTest.TIMEOUT
    }
}

/*
 * Logs in through ApiClient.apiService against BackendRule's server and checks the seeded choirs,
 * the parsed error of a failed login and an authenticated PDF download. ApiClient.token is shared
 * state on the object, so each test that needs a session sets it from its own login before the
 * next call.
 */
package com.quatetra.app.network

import com.quatetra.app.BackendRule
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import retrofit2.HttpException

/**
 * Talks to the backend stand-in (stubs/com/quatetra/stub/backend) through the app's own ApiClient
 * and ApiService. ApiClient reads its base URL once, when the object is first touched, so the
 * stand-in is started and quatetra.baseUrl set before anything here uses ApiClient.
 */
@RunWith(RobolectricTestRunner::class)
class BackendStubApiTest {
    @get:Rule
    val backend = BackendRule()

    private val stub get() = backend.stub

    @Before
    fun setUp() {
        ApiClient.initialize(RuntimeEnvironment.getApplication())
    }

    private companion object {
        const val PASSWORD = "Quatetra.2025"
    }

    @Test
    fun loginThenMyChoirsReturnsTheSeededChoirs() = runBlocking<Unit> {
        val login = ApiClient.apiService.login(LoginRequest("doscoros@quatetra.test", PASSWORD, "test-device"))

        assertTrue(login.isSuccessful())
        assertEquals("doscoros@quatetra.test", login.user?.email)
        assertTrue(login.authToken().isNotBlank())

        // The calls after this one send the token of this login.
        ApiClient.token = login.authToken()
        val choirs = ApiClient.apiService.getMyChoirs()

        assertEquals(
            listOf("Coro Polifónico Quatetra", "Coro de Cámara Quatetra"),
            choirs.items().map { it.name },
        )
        // The order follows the seeded memberships: chorister in choir 1 and director of choir 2.
        assertEquals(listOf("chorister", "director"), choirs.items().map { it.role })
        assertEquals(2, choirs.choirsCount())
        // Two choirs and none picked yet: the app is sent to its choir selector.
        assertTrue(choirs.effectiveRequiresChoirSelection())
    }

    @Test
    fun wrongPasswordGivesTheBackendMessageThroughApiClient() = runBlocking<Unit> {
        try {
            ApiClient.apiService.login(LoginRequest("director@quatetra.test", "not-the-password", "test-device"))
            // fail throws an AssertionError, which the catch below does not take, so a login that
            // succeeds ends the test as a failure.
            fail("login with a wrong password must fail")
        } catch (error: HttpException) {
            assertEquals(401, error.code())
            val parsed = ApiClient.parseApiMessageError(error)
            assertEquals("Correo o contraseña incorrectos.", parsed?.message)
            assertEquals("invalid_credentials", parsed?.code)
            assertEquals(false, parsed?.success)
        }
    }

    @Test
    fun scorePdfDownloadsWithTheSession() = runBlocking<Unit> {
        val login = ApiClient.apiService.login(LoginRequest("corista@quatetra.test", PASSWORD, "test-device"))
        ApiClient.token = login.authToken()
        // The corista account belongs only to choir 1, so that choir is the active one; a missing
        // id becomes 0 and fails the check instead of causing a null dereference.
        val choirId = login.active_choir_id ?: 0
        assertEquals(1, choirId)

        val workspace = ApiClient.apiService.getRepertoireWorkspace(choirId)
        val pdfUrl = workspace.data?.items.orEmpty()
            .mapNotNull { it.viewer?.pdf_url }
            .first()
        assertTrue(pdfUrl.startsWith(stub.baseUrl))

        val bytes = ApiClient.downloadAuthenticatedBytes(pdfUrl)
        // The first five bytes must be the PDF file header; a body shorter than five bytes makes
        // the String constructor throw.
        assertEquals("%PDF-", String(bytes, 0, 5, Charsets.US_ASCII))
    }
}

// Stand-in for Google's Credential Manager provider (androidx.credentials:credentials-play-services-auth
// and Google Play services), which can't be had here: the account picker of a device with one Google
// account signed in.
//
// androidx.credentials finds it as it finds the real one: src/main/AndroidManifest.xml declares the
// service StubCredentialProviderMetadataHolder whose meta-data androidx.credentials.CREDENTIAL_PROVIDER_KEY
// names this class, and CredentialProviderFactory instantiates it with the app's Context. It answers the
// app's GetGoogleIdOption with a GoogleIdTokenCredential for the device's account (by default the seeded
// corista@quatetra.test): an ID token (a JWT) whose audience is the option's server client id, as
// Google's would be. The backend stand-in (api/auth/google-login.php) reads that token. The token is
// not signed with Google's keys, which the stand-ins cannot have.
//
// Tests pick what the next request answers through [StubGoogleAccounts]: another account, no account,
// or a failure such as the user cancelling the picker.
package com.quatetra.stub.credentials

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.CancellationSignal
import android.os.IBinder
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialNoCreateOptionException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.Executor
import org.json.JSONObject

/** The Google account on the stand-in device, and what the next sign-in request answers. */
object StubGoogleAccounts {
    class Account(val email: String, val givenName: String, val familyName: String)

    /** The account the picker offers; null: no Google account on the device. */
    @Volatile
    var account: Account? = Account("corista@quatetra.test", "Carla", "Corista")

    /** When set, the next request fails with it (e.g. GetCredentialCancellationException), once. */
    @Volatile
    var nextFailure: GetCredentialException? = null

    fun reset() {
        account = Account("corista@quatetra.test", "Carla", "Corista")
        nextFailure = null
    }
}

/** The service the manifest declares only to carry the provider's meta-data, as the library's does. */
class StubCredentialProviderMetadataHolder : Service() {
    override fun onBind(intent: Intent?): IBinder? = null
}

class StubGoogleCredentialProvider(@Suppress("UNUSED_PARAMETER") context: Context) : CredentialProvider {
    /**
     * Always true here, whereas Google's provider reports false when Google Play services is
     * missing or out of date on the device.
     */
    override fun isAvailableOnDevice(): Boolean = true

    override fun onGetCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>,
    ) {
        val option = request.credentialOptions
            .firstOrNull { it.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL }
            ?.let { it as? GetGoogleIdOption ?: GetGoogleIdOption.createFrom(it.requestData) }
        val failure = StubGoogleAccounts.nextFailure?.also { StubGoogleAccounts.nextFailure = null }
        val account = StubGoogleAccounts.account
        // The answer comes at once: no account sheet is shown, the cancellation signal is never
        // checked, and the option's filterByAuthorizedAccounts and auto-select settings are not
        // consulted, all of which Google's provider honours.
        executor.execute {
            when {
                failure != null -> callback.onError(failure)
                option == null || account == null -> callback.onError(NoCredentialException("No Google account on this device."))
                else -> {
                    val credential = GoogleIdTokenCredential.Builder()
                        .setId(account.email)
                        .setIdToken(idToken(account, option))
                        .setDisplayName("${account.givenName} ${account.familyName}")
                        .setGivenName(account.givenName)
                        .setFamilyName(account.familyName)
                        .build()
                    callback.onResult(GetCredentialResponse(credential))
                }
            }
        }
    }

    /** Signing out of the app: the picker no longer picks the account by itself; nothing to keep. */
    override fun onClearCredential(
        request: ClearCredentialStateRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<Void?, ClearCredentialException>,
    ) {
        // Always succeeds without contacting anything, whereas Google's provider signs out through
        // Play services and can report a failure.
        executor.execute { callback.onResult(null) }
    }

    override fun onCreateCredential(
        context: Context,
        request: CreateCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>,
    ) {
        // Every create request fails here, whereas Google's provider can save passwords and
        // passkeys.
        executor.execute { callback.onError(CreateCredentialNoCreateOptionException("Google accounts are not created here.")) }
    }

    private fun idToken(account: StubGoogleAccounts.Account, option: GetGoogleIdOption): String {
        val now = System.currentTimeMillis() / 1000
        val claims = JSONObject()
            .put("iss", "https://accounts.google.com")
            .put("aud", option.serverClientId)
            .put("sub", subjectOf(account.email))
            .put("email", account.email)
            .put("email_verified", true)
            .put("name", "${account.givenName} ${account.familyName}")
            .put("given_name", account.givenName)
            .put("family_name", account.familyName)
            .put("iat", now)
            .put("exp", now + 3600)
        option.nonce?.let { claims.put("nonce", it) }
        val header = JSONObject().put("alg", "RS256").put("kid", "stub").put("typ", "JWT")
        return listOf(header.toString(), claims.toString(), "stub-signature").joinToString(".") { part ->
            Base64.getUrlEncoder().withoutPadding().encodeToString(part.toByteArray(Charsets.UTF_8))
        }
    }

    /**
     * The subject is derived from the email, so a changed email gives a new sub, whereas Google
     * keeps an account's sub fixed.
     */
    private fun subjectOf(email: String): String =
        MessageDigest.getInstance("SHA-256").digest(email.toByteArray(Charsets.UTF_8))
            .take(10).joinToString("") { (it.toInt() and 0xff).toString() }
}

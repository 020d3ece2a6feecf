// Stand-in for the Microsoft identity platform (login.microsoftonline.com), which can't be had here:
// the OAuth 2.0 authorize and token endpoints that the app's AppAuth flow calls, served by the
// backend stand-in at oauth2/v2.0/authorize and oauth2/v2.0/token. The app reaches them when its
// setting quatetra.microsoftAuthority points at the stand-in (e.g. http://127.0.0.1:8787/).
//
// The authorization step signs in the device's Microsoft account without a page: the account named
// by login_hint, else the seeded asistente@quatetra.test. It answers with the redirect that a browser
// follows back to the app (code and state). The token request checks the code, the client id, the
// redirect URI and the PKCE verifier, and answers with an ID token for that account carrying the
// request's nonce (api/auth/microsoft-login.php reads it). Tokens are not signed with Microsoft's keys.
package com.quatetra.stub.backend

import com.quatetra.app.BuildConfig
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.time.Instant
import java.util.Base64
import java.util.UUID

private const val DEFAULT_MICROSOFT_ACCOUNT = "asistente@quatetra.test"
private const val TENANT_ID = "9188040d-6c67-4c5b-b112-36a304b66dad"

private class StubAuthorizationCode(
    val email: String,
    val clientId: String,
    val redirectUri: String,
    val nonce: String?,
    val codeChallenge: String?,
    val issuedAt: Instant,
)

internal fun StubRouter.identityRoutes() {
    val codes = mutableMapOf<String, StubAuthorizationCode>()

    get("oauth2/v2.0/authorize", StubAuth.NONE) { call ->
        val query = call.query
        val redirectUri = query["redirect_uri"].orEmpty()
        // Any non-empty redirect_uri is accepted here, while the Microsoft identity platform only
        // accepts a redirect URI registered for the application and otherwise shows an error
        // instead of redirecting.
        if (query["client_id"] != BuildConfig.MF_MICROSOFT_CLIENT_ID || redirectUri.isEmpty()) {
            throw StubError(400, "AADSTS700016: la aplicación no está registrada.", "unauthorized_client")
        }
        fun redirect(params: Map<String, String?>): StubReply {
            val separator = if ('?' in redirectUri) '&' else '?'
            val location = redirectUri + separator + params.filterValues { it != null }.entries.joinToString("&") { (key, value) ->
                "$key=${URLEncoder.encode(value, StandardCharsets.UTF_8)}"
            }
            return StubReply(302, ByteArray(0), "text/plain", mapOf("Location" to listOf(location)))
        }
        val state = query["state"]
        if (query["response_type"] != "code") {
            return@get redirect(mapOf("error" to "unsupported_response_type", "state" to state))
        }
        val email = query["login_hint"]?.trim()?.lowercase()?.takeIf { it.isNotEmpty() } ?: DEFAULT_MICROSOFT_ACCOUNT
        val challenge = query["code_challenge"]
        // A code_challenge sent without code_challenge_method is answered with invalid_request
        // here, unlike RFC 7636, under which a missing method means plain.
        if (challenge != null && query["code_challenge_method"] != "S256") {
            return@get redirect(mapOf("error" to "invalid_request", "error_description" to "code_challenge_method", "state" to state))
        }
        val code = store.newToken(24)
        codes[code] = StubAuthorizationCode(email, BuildConfig.MF_MICROSOFT_CLIENT_ID, redirectUri, query["nonce"], challenge, Instant.now())
        redirect(mapOf("code" to code, "state" to state))
    }

    post("oauth2/v2.0/token", StubAuth.NONE) { call ->
        val form = parseForm(call.body.toString(StandardCharsets.UTF_8))
        fun fail(error: String, description: String): Nothing =
            throw StubError(400, description, error, mapOf("error" to error, "error_description" to description))
        if (form["grant_type"] != "authorization_code") fail("unsupported_grant_type", "Solo authorization_code.")
        val grant = form["code"]?.let { codes.remove(it) } ?: fail("invalid_grant", "El código no es válido o ya se usó.")
        if (Instant.now().isAfter(grant.issuedAt.plusSeconds(600))) fail("invalid_grant", "El código venció.")
        if (form["client_id"] != grant.clientId) fail("invalid_client", "El client_id no coincide.")
        if (form["redirect_uri"] != grant.redirectUri) fail("invalid_grant", "El redirect_uri no coincide.")
        if (grant.codeChallenge != null) {
            val verifier = form["code_verifier"].orEmpty()
            val computed = Base64.getUrlEncoder().withoutPadding()
                .encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(StandardCharsets.US_ASCII)))
            if (computed != grant.codeChallenge) fail("invalid_grant", "El code_verifier no coincide.")
        }
        val user = store.userByEmail(grant.email)
        val now = Instant.now().epochSecond
        val claims = json(
            "iss" to "https://login.microsoftonline.com/$TENANT_ID/v2.0",
            "aud" to grant.clientId,
            "sub" to UUID.nameUUIDFromBytes(grant.email.toByteArray(StandardCharsets.UTF_8)).toString(),
            "oid" to UUID.nameUUIDFromBytes("oid:${grant.email}".toByteArray(StandardCharsets.UTF_8)).toString(),
            "tid" to TENANT_ID,
            "email" to grant.email,
            "preferred_username" to grant.email,
            "name" to (user?.displayName ?: grant.email),
            "nonce" to grant.nonce,
            "iat" to now,
            "nbf" to now,
            "exp" to now + 3600,
        ).filterValues { it != null }
        ok(
            json(
                "token_type" to "Bearer",
                "scope" to "openid profile email",
                "expires_in" to 3600,
                "access_token" to store.newToken(32),
                "id_token" to listOf(json("typ" to "JWT", "alg" to "RS256", "kid" to "stub"), claims, "stub-signature")
                    .joinToString(".") { part ->
                        val text = if (part is String) part else stubGson.toJson(part)
                        Base64.getUrlEncoder().withoutPadding().encodeToString(text.toByteArray(StandardCharsets.UTF_8))
                    },
            ),
        )
    }
}

private fun parseForm(body: String): Map<String, String> =
    body.split('&').filter { it.isNotEmpty() }.associate { pair ->
        URLDecoder.decode(pair.substringBefore('='), StandardCharsets.UTF_8) to
            URLDecoder.decode(pair.substringAfter('=', ""), StandardCharsets.UTF_8)
    }

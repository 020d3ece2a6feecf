// Stand-in for the app's REST backend, which can't be had here: sign-in, registration, e-mail
// verification and sign-out (api/auth/*).
package com.quatetra.stub.backend

import com.google.gson.JsonObject
import com.quatetra.app.BuildConfig
import com.google.gson.JsonParser
import java.time.Duration
import java.time.Instant
import java.util.Base64

private const val SESSION_DAYS = 30L
private val EMAIL_PATTERN = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")

internal fun StubRouter.authRoutes() {
    post("api/auth/login.php", StubAuth.NONE) { call ->
        val email = call.json.str("email")?.trim()?.lowercase().orEmpty()
        val password = call.json.str("password").orEmpty()
        if (email.isEmpty() || password.isEmpty()) {
            throw StubError(422, "Ingresá tu correo y tu contraseña.", "missing_credentials")
        }
        val user = store.userByEmail(email)
        if (user == null || user.password != password) {
            throw StubError(401, "Correo o contraseña incorrectos.", "invalid_credentials")
        }
        if (user.emailVerifiedAt == null) {
            throw StubError(
                403,
                "Tenés que verificar tu correo antes de ingresar. Revisá tu bandeja de entrada.",
                "email_not_verified",
                mapOf("email" to user.email),
            )
        }
        store.loginReply(user, call.json.str("device_id", "deviceId"), "Ingreso correcto.")
    }

    post("api/auth/google-login.php", StubAuth.NONE) { call ->
        val idToken = call.json.str("google_id_token", "idToken", "id_token")?.trim().orEmpty()
        val claims = decodeIdToken(idToken, "Google")
        // The token must be meant for this backend: its audience is the app's server client id.
        if (claims.str("aud") != BuildConfig.MF_GOOGLE_SERVER_CLIENT_ID) {
            throw StubError(401, "El token de Google no es para esta aplicación.", "invalid_audience")
        }
        val email = claims.str("email")?.trim()?.lowercase().orEmpty()
        if (email.isEmpty() || claims.bool("email_verified") == false) {
            throw StubError(401, "Google no confirmó el correo de esta cuenta.", "google_email_unverified")
        }
        val user = store.userByEmail(email)
            ?: throw StubError(404, "No hay una cuenta de Quatetra con $email. Registrate primero.", "account_not_found")
        // Google vouches for the address, which settles a pending verification.
        if (user.emailVerifiedAt == null) {
            user.emailVerifiedAt = store.now()
            user.verificationToken = null
        }
        store.loginReply(user, call.json.str("device_id", "deviceId"), "Ingreso con Google correcto.")
    }

    post("api/auth/microsoft-login.php", StubAuth.NONE) { call ->
        val idToken = call.json.str("microsoft_id_token", "idToken", "id_token")?.trim().orEmpty()
        val claims = decodeIdToken(idToken, "Microsoft")
        if (claims.str("aud") != BuildConfig.MF_MICROSOFT_CLIENT_ID) {
            throw StubError(401, "El token de Microsoft no es para esta aplicación.", "invalid_audience")
        }
        val nonce = call.json.str("nonce")?.trim().orEmpty()
        val claimNonce = claims.str("nonce")?.trim().orEmpty()
        if (nonce.isEmpty() || nonce != claimNonce) {
            throw StubError(401, "No pudimos validar el inicio de sesión con Microsoft (nonce).", "nonce_mismatch")
        }
        val email = (claims.str("email") ?: claims.str("preferred_username") ?: claims.str("upn"))?.trim()?.lowercase().orEmpty()
        val user = store.userByEmail(email)
            ?: throw StubError(404, "No hay una cuenta de Quatetra con ${email.ifEmpty { "ese correo" }}. Registrate primero.", "account_not_found")
        if (user.emailVerifiedAt == null) {
            user.emailVerifiedAt = store.now()
            user.verificationToken = null
        }
        store.loginReply(user, call.json.str("device_id", "deviceId"), "Ingreso con Microsoft correcto.")
    }

    post("api/auth/register.php", StubAuth.NONE) { call ->
        val body = call.json
        val firstName = body.str("first_name", "firstName")?.trim().orEmpty()
        val lastName = body.str("last_name", "lastName")?.trim().orEmpty()
        val email = body.str("email")?.trim()?.lowercase().orEmpty()
        val password = body.str("password").orEmpty()
        val confirm = body.str("confirm_password", "passwordConfirmation").orEmpty()
        val acceptTerms = body.bool("accept_terms", "termsAccepted") == true
        val errors = linkedMapOf<String, String>()
        if (firstName.length < 2) errors["first_name"] = "Ingresá tu nombre."
        if (lastName.length < 2) errors["last_name"] = "Ingresá tu apellido."
        if (!EMAIL_PATTERN.matches(email)) errors["email"] = "Ingresá un correo válido."
        if (password.length < 8) errors["password"] = "La contraseña debe tener al menos 8 caracteres."
        if (confirm != password) errors["confirm_password"] = "Las contraseñas no coinciden."
        if (!acceptTerms) errors["accept_terms"] = "Tenés que aceptar los términos y condiciones."
        // An invitation link that led here: the account is created for it, and says so.
        val invitationToken = body.str("invitation_token")?.trim()?.takeIf { it.isNotEmpty() }
        val invitation = invitationToken?.let { token -> store.invitations.firstOrNull { it.token == token } }
        if (invitationToken != null && (invitation == null || invitation.status != "pending" || store.now().isAfter(invitation.expiresAt))) {
            errors["invitation_token"] = "La invitación no es válida o venció."
        } else if (invitation?.email != null && !invitation.email.equals(email, ignoreCase = true)) {
            errors["email"] = "La invitación es para otro correo."
        }
        if (errors.isNotEmpty()) {
            throw StubError(422, "Revisá los datos del formulario.", "validation_error", mapOf("field_errors" to errors))
        }
        if (store.userByEmail(email) != null) {
            throw StubError(
                409,
                "Ya existe una cuenta con ese correo.",
                "email_taken",
                mapOf("field_errors" to mapOf("email" to "Ya existe una cuenta con ese correo.")),
            )
        }
        val now = store.now()
        val user = StubUser(
            id = store.newId(),
            email = email,
            password = password,
            firstName = firstName,
            lastName = lastName,
            createdAt = now,
            emailVerifiedAt = null,
            verificationToken = store.newToken(16),
            verificationExpiresAt = now.plusHours(72),
        )
        store.users[user.id] = user
        println("BackendStub: e-mail verification token for ${user.email}: ${user.verificationToken}")
        jsonReply(
            201,
            json(
                "success" to true,
                "status" to "pending_verification",
                "message" to "Te enviamos un correo a $email para verificar tu cuenta." +
                    (invitation?.let { " Después vas a poder sumarte a ${store.choirs[it.choirId]?.name}." } ?: ""),
                "verification_required" to true,
                "verification_window_hours" to 72,
                "verification_window_seconds" to 72 * 3600,
                "can_resend" to true,
                "email" to email,
                "user" to store.userJson(user),
            ),
        )
    }

    post("api/auth/verify-email.php", StubAuth.NONE) { call ->
        val token = call.json.str("token", "verification_token")?.trim().orEmpty()
        if (token.isEmpty()) throw StubError(422, "Falta el código de verificación.", "missing_token")
        if (token in store.usedVerificationTokens) {
            throw StubError(409, "Este enlace de verificación ya fue usado. Ingresá con tu correo y contraseña.", "token_used")
        }
        val user = store.users.values.firstOrNull { it.verificationToken == token }
            ?: throw StubError(422, "El enlace de verificación no es válido.", "invalid_token")
        val expiresAt = user.verificationExpiresAt
        if (expiresAt != null && store.now().isAfter(expiresAt)) {
            throw StubError(410, "El enlace de verificación venció. Pedí uno nuevo.", "token_expired")
        }
        user.emailVerifiedAt = store.now()
        user.verificationToken = null
        store.usedVerificationTokens += token
        store.loginReply(user, null, "¡Listo! Verificamos tu correo.")
    }

    post("api/auth/logout.php", StubAuth.OPTIONAL) { call ->
        call.session?.let { store.sessions.remove(it.token) }
        ok(
            json("success" to true, "status" to "logged_out", "message" to "Cerraste la sesión."),
            mapOf("Set-Cookie" to listOf("$SESSION_COOKIE=; Path=/; Max-Age=0; HttpOnly")),
        )
    }
}

/** Opens a session and answers the LoginResponse shape, with the session cookie. */
private fun StubStore.loginReply(user: StubUser, deviceId: String?, message: String): StubReply {
    val now = now()
    val session = StubSession(
        token = newToken(),
        cookieId = newToken(16),
        userId = user.id,
        deviceId = deviceId?.trim()?.takeIf { it.isNotEmpty() },
        createdAt = now,
    )
    sessions[session.token] = session
    val body = json(
        "success" to true,
        "status" to "success",
        "message" to message,
        "token" to session.token,
        "access_token" to session.token,
        "token_type" to "Bearer",
        "expires_in" to Duration.ofDays(SESSION_DAYS).seconds.toInt(),
        "expires_at" to now.plusDays(SESSION_DAYS).stamp(),
        "user" to userJson(user),
    )
    body.putAll(workspaceJson(user))
    return ok(
        body,
        mapOf("Set-Cookie" to listOf("$SESSION_COOKIE=${session.cookieId}; Path=/; Max-Age=${SESSION_DAYS * 86_400}; HttpOnly; SameSite=Lax")),
    )
}

/**
 * Reads the claims of a Google or Microsoft ID token (a JWT). The stand-in cannot reach the
 * providers' keys, so the signature is not checked; the expiry is.
 */
private fun decodeIdToken(idToken: String, provider: String): JsonObject {
    val parts = idToken.split('.')
    val claims = runCatching {
        val payload = String(Base64.getUrlDecoder().decode(parts[1].trimEnd('=')), Charsets.UTF_8)
        JsonParser.parseString(payload).asJsonObject
    }.getOrNull()
    if (parts.size < 2 || claims == null) {
        throw StubError(401, "El token de $provider no es válido.", "invalid_id_token")
    }
    val exp = claims.int("exp")
    if (exp != null && Instant.ofEpochSecond(exp.toLong()).isBefore(Instant.now())) {
        throw StubError(401, "El token de $provider venció. Probá de nuevo.", "expired_id_token")
    }
    return claims
}

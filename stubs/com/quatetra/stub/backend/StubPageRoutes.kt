// Stand-in for the app's REST backend, which can't be had here: the web pages that the app opens
// in a WebView, signed in through the session cookie it copies there.
//   pages/complete-profile.php  the profile data the server still needs (birth year and country);
//                               saving it ends the CompleteProfile gate (needs_profile_demographics).
//   pages/onboarding.php        the getting-started guide, with the user's choirs and pending
//                               invitations.
package com.quatetra.stub.backend

import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.time.Year

private class StubDemographics(val birthYear: Int, val country: String)

internal fun StubRouter.pageRoutes() {
    val demographics = mutableMapOf<Int, StubDemographics>()

    fun profileForm(user: StubUser, birthYear: String, country: String, errors: Map<String, String>, status: Int): StubReply {
        fun error(field: String) = errors[field]?.let { "<p class=\"error\">${html(it)}</p>" }.orEmpty()
        return htmlReply(
            status,
            "Completá tu perfil",
            """
            <h1>Completá tu perfil</h1>
            <p>Hola, ${html(user.firstName)}. Necesitamos dos datos más para tu cuenta.</p>
            <form method="post" action="complete-profile.php">
              <label>Año de nacimiento <input name="birth_year" inputmode="numeric" value="${html(birthYear)}"></label>
              ${error("birth_year")}
              <label>País <input name="country" value="${html(country)}"></label>
              ${error("country")}
              <button type="submit">Guardar</button>
            </form>
            """,
        )
    }

    get("pages/complete-profile.php") { call ->
        val user = call.user
        val saved = demographics[user.id]
        profileForm(user, saved?.birthYear?.toString().orEmpty(), saved?.country.orEmpty(), emptyMap(), 200)
    }

    post("pages/complete-profile.php") { call ->
        val user = call.user
        val form = call.body.toString(StandardCharsets.UTF_8).split('&').filter { it.isNotEmpty() }.associate { pair ->
            URLDecoder.decode(pair.substringBefore('='), StandardCharsets.UTF_8) to
                URLDecoder.decode(pair.substringAfter('=', ""), StandardCharsets.UTF_8).trim()
        }
        val birthYearText = form["birth_year"].orEmpty()
        val country = form["country"].orEmpty()
        val birthYear = birthYearText.toIntOrNull()
        val errors = linkedMapOf<String, String>()
        if (birthYear == null || birthYear < 1900 || birthYear > Year.now().value) errors["birth_year"] = "Ingresá un año válido."
        if (country.length < 2) errors["country"] = "Ingresá tu país."
        if (errors.isNotEmpty() || birthYear == null) return@post profileForm(user, birthYearText, country, errors, 422)
        demographics[user.id] = StubDemographics(birthYear, country)
        user.profileDemographicsCompleted = true
        htmlReply(200, "Perfil completo", "<h1>¡Listo!</h1><p>Guardamos tus datos. Volvé a la app y tocá Continuar.</p>")
    }

    get("pages/onboarding.php") { call ->
        val user = call.user
        val choirNames = store.membershipsOf(user.id).mapNotNull { store.choirs[it.choirId]?.name }
        val invited = store.invitations
            .filter { it.status == "pending" && it.email.equals(user.email, ignoreCase = true) && store.now().isBefore(it.expiresAt) }
            .mapNotNull { store.choirs[it.choirId]?.name }
        val choirsPart = if (choirNames.isEmpty()) {
            "<p>Todavía no sos parte de ningún coro.</p>"
        } else {
            "<p>Tus coros:</p><ul>${choirNames.joinToString("") { "<li>${html(it)}</li>" }}</ul>"
        }
        val invitedPart = if (invited.isEmpty()) "" else
            "<p>Te invitaron a:</p><ul>${invited.joinToString("") { "<li>${html(it)}</li>" }}</ul>"
        htmlReply(
            200,
            "Primeros pasos",
            """
            <h1>Primeros pasos en Quatetra</h1>
            <p>Hola, ${html(user.firstName)}.</p>
            $choirsPart
            $invitedPart
            <ol>
              <li>Creá tu coro o sumate con el código de una invitación.</li>
              <li>Cargá el repertorio y las partituras.</li>
              <li>Armá la agenda de ensayos y tomá asistencia con el QR.</li>
            </ol>
            """,
        )
    }
}

private fun htmlReply(status: Int, title: String, body: String): StubReply =
    StubReply(
        status,
        (
            "<!doctype html><html lang=\"es\"><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">" +
                "<title>${html(title)}</title></head><body>${body.trimIndent()}</body></html>"
            ).toByteArray(StandardCharsets.UTF_8),
        "text/html; charset=utf-8",
    )

private fun html(text: String): String =
    text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

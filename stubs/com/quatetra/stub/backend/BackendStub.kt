// Stand-in for the app's REST backend, which can't be had here.
//
// It serves, on 127.0.0.1, the paths of network/ApiService.kt that the app's code calls, with the
// request and answer fields the app's classes read, answering from an in-memory store seeded at
// start (StubStore.kt) that every change the app makes updates. Plan and billing answers say the
// plan is unpaid and nothing can be bought.
//
// Port: system property quatetra.stub.port (default 8787; 0 = any free port, see BackendStub.port).
// Run alone: java -cp <test-classes>:<gson>:<kotlin-stdlib> com.quatetra.stub.backend.BackendStubKt
// Point the app at it: -Dquatetra.baseUrl=http://127.0.0.1:8787/ (ApiClient reads that property).
//
// Seeded accounts, all with the password "Quatetra.2025":
//   director@quatetra.test   Diana Directora    director of "Coro Polifónico Quatetra" (choir 1)
//   asistente@quatetra.test  Andrés Asistente   assistant in choir 1
//   corista@quatetra.test    Carla Corista      chorister in choir 1; has a pending invitation to
//                                              choir 2 (token "invitacion-camara-corista")
//   doscoros@quatetra.test   Dario Dos Coros    chorister in choir 1 and director of
//                                              "Coro de Cámara Quatetra" (choir 2): two choirs
//   pendiente@quatetra.test  Paula Pendiente    e-mail not verified (login answers 403); verify
//                                              with token "verificar-pendiente-2025"
// An open invitation link to choir 1: token "invitacion-polifonico-abierta".
// Both choirs are on the plan "coro_base" (Coro Base), status "unpaid".
//
// Auth: POST api/auth/login.php answers an access_token and sets the cookie QUATETRA_SESSION.
// Every other api/ path (except register, verify-email and invite-validate) needs the token as
// "Authorization: Bearer <token>" or "X-API-Token: <token>" (or the session cookie); a missing or
// unknown one gets 401 {"success":false,"message":"...","code":"unauthorized"}.
// Files (scores, audio, QR images) live under files/ and are served to the token, the session
// cookie, or a link signed by the stub (the sig query parameter of every URL it hands out).
package com.quatetra.stub.backend

import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class BackendStub(
    private val requestedPort: Int = System.getProperty(PORT_PROPERTY)?.trim()?.toIntOrNull() ?: DEFAULT_PORT,
) {
    private val lock = Any()
    internal val store = StubStore().also { it.seed() }
    private val signer = StubSigner(store.newToken(32))
    private val router = StubRouter(store)
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    init {
        router.authRoutes()
        router.identityRoutes()
        router.pageRoutes()
        router.workspaceRoutes()
        router.libraryRoutes()
        router.agendaRoutes()
        router.eventRoutes()
        router.attendanceRoutes()
        router.notificationRoutes()
        router.invitationRoutes()
        router.teamRoutes()
        router.profileRoutes()
        router.scoreViewRoutes()
        router.fileRoutes()
    }

    /** The port the server listens on; with quatetra.stub.port=0 it is the one the system picked. */
    val port: Int
        get() = server?.address?.port ?: error("BackendStub is not started")

    val baseUrl: String
        get() = "http://127.0.0.1:$port/"

    fun start(): BackendStub {
        check(server == null) { "BackendStub already started" }
        val created = HttpServer.create(InetSocketAddress("127.0.0.1", requestedPort), 0)
        val pool = Executors.newFixedThreadPool(8) { runnable ->
            Thread(runnable, "backend-stub").apply { isDaemon = true }
        }
        created.executor = pool
        created.createContext("/") { exchange -> handle(exchange) }
        created.start()
        server = created
        executor = pool
        return this
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
    }

    /** For tests: runs on the server's thread before each call is answered, e.g. to hold one back. */
    @Volatile
    internal var beforeAnswer: ((StubCall) -> Unit)? = null

    /** The pending e-mail verification token of an account (register prints it too), for tests. */
    fun verificationTokenFor(email: String): String? = synchronized(lock) {
        store.userByEmail(email)?.takeIf { it.emailVerifiedAt == null }?.verificationToken
    }

    private fun handle(exchange: HttpExchange) {
        val reply = try {
            val call = readCall(exchange)
            beforeAnswer?.invoke(call)
            synchronized(lock) { router.dispatch(call) }
        } catch (error: StubError) {
            error.toReply()
        } catch (error: Exception) {
            System.err.println("BackendStub: ${exchange.requestMethod} ${exchange.requestURI} failed: $error")
            error.printStackTrace()
            StubError(500, "Error interno del servidor de prueba.", "server_error").toReply()
        }
        try {
            reply.headers.forEach { (name, values) -> values.forEach { exchange.responseHeaders.add(name, it) } }
            exchange.responseHeaders.set("Content-Type", reply.contentType)
            if (reply.body.isEmpty()) {
                exchange.sendResponseHeaders(reply.status, -1)
            } else {
                exchange.sendResponseHeaders(reply.status, reply.body.size.toLong())
                exchange.responseBody.use { it.write(reply.body) }
            }
        } finally {
            exchange.close()
        }
    }

    private fun readCall(exchange: HttpExchange): StubCall {
        val uri = exchange.requestURI
        val host = exchange.requestHeaders.getFirst("Host")?.trim()?.takeIf { it.isNotEmpty() }
        return StubCall(
            method = exchange.requestMethod.uppercase(),
            path = uri.rawPath.trimStart('/'),
            query = parseQuery(uri.rawQuery),
            headers = exchange.requestHeaders.mapKeys { it.key.lowercase() },
            body = exchange.requestBody.use { it.readBytes() },
            publicBase = if (host != null) "http://$host/" else baseUrl,
            signer = signer,
        )
    }

    companion object {
        const val PORT_PROPERTY = "quatetra.stub.port"
        const val DEFAULT_PORT = 8787
    }
}

/** Runs the stand-in alone until the process is stopped. */
fun main() {
    val stub = BackendStub().start()
    println("Quatetra backend stand-in listening on ${stub.baseUrl}")
    println("Accounts (password ${StubStore.SEED_PASSWORD}): director@quatetra.test, asistente@quatetra.test, " +
        "corista@quatetra.test, doscoros@quatetra.test, pendiente@quatetra.test (unverified)")
    Runtime.getRuntime().addShutdownHook(Thread { stub.stop() })
    Thread.currentThread().join()
}

// -------------------------------------------------------------------- plumbing

internal val stubGson = GsonBuilder().disableHtmlEscaping().create()

internal class StubSigner(secret: String) {
    private val key = SecretKeySpec(secret.toByteArray(StandardCharsets.UTF_8), "HmacSHA256")

    fun sign(path: String): String {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(key)
        return mac.doFinal(path.trimStart('/').toByteArray(StandardCharsets.UTF_8))
            .take(16)
            .joinToString("") { "%02x".format(it) }
    }

    fun verify(path: String, signature: String?): Boolean =
        !signature.isNullOrBlank() && java.security.MessageDigest.isEqual(
            sign(path).toByteArray(StandardCharsets.UTF_8),
            signature.toByteArray(StandardCharsets.UTF_8),
        )
}

internal class StubCall(
    val method: String,
    /** Without the leading slash, as ApiService writes it: "api/me/choirs.php". */
    val path: String,
    val query: Map<String, String>,
    /** Header names lower-cased. */
    val headers: Map<String, List<String>>,
    val body: ByteArray,
    /** The stand-in's own base URL as the client reached it, for absolute file URLs. */
    val publicBase: String,
    val signer: StubSigner,
) {
    var session: StubSession? = null
    var currentUser: StubUser? = null

    val user: StubUser get() = currentUser ?: throw StubError.unauthorized()

    fun header(name: String): String? = headers[name.lowercase()]?.firstOrNull()

    val json: JsonObject by lazy {
        val text = body.toString(StandardCharsets.UTF_8).trim()
        if (text.isEmpty()) {
            JsonObject()
        } else {
            val parsed = runCatching { JsonParser.parseString(text) }.getOrNull()
            parsed?.takeIf { it.isJsonObject }?.asJsonObject
                ?: throw StubError(400, "El cuerpo de la solicitud no es un JSON válido.", "invalid_json")
        }
    }

    fun queryInt(name: String): Int? = query[name]?.trim()?.toIntOrNull()

    fun requireQueryInt(name: String): Int =
        queryInt(name)?.takeIf { it > 0 } ?: throw StubError(422, "Falta el parámetro $name.", "missing_$name")

    /** An absolute URL on this server for a files/ path, signed so it also works without a session. */
    fun fileUrl(path: String): String = "$publicBase$path?sig=${signer.sign(path)}"

    fun absoluteUrl(path: String): String = "$publicBase$path"

    fun cookie(name: String): String? = headers["cookie"].orEmpty()
        .flatMap { it.split(';') }
        .map { it.trim() }
        .firstOrNull { it.startsWith("$name=") }
        ?.substringAfter('=')
}

internal class StubReply(
    val status: Int,
    val body: ByteArray,
    val contentType: String,
    val headers: Map<String, List<String>> = emptyMap(),
)

/** Thrown by handlers; becomes the error body ApiClient.parseApiMessageError reads. */
internal class StubError(
    val status: Int,
    override val message: String,
    val code: String,
    val extra: Map<String, Any?> = emptyMap(),
) : Exception(message) {
    fun toReply(): StubReply = jsonReply(
        status,
        linkedMapOf<String, Any?>("success" to false, "message" to message, "code" to code) + extra,
    )

    companion object {
        fun unauthorized() = StubError(401, "Tu sesión expiró o no es válida. Ingresá de nuevo.", "unauthorized")
        fun notFound(what: String) = StubError(404, "No encontramos $what.", "not_found")
        fun notMember() = StubError(403, "No tenés acceso a este coro.", "choir_access_denied")
        fun forbiddenRole(action: String) =
            StubError(403, "Tu rol en este coro no permite $action.", "role_not_allowed")
    }
}

internal fun jsonReply(status: Int, body: Any?, headers: Map<String, List<String>> = emptyMap()): StubReply =
    StubReply(status, stubGson.toJson(body).toByteArray(StandardCharsets.UTF_8), "application/json; charset=utf-8", headers)

internal fun ok(body: Map<String, Any?>, headers: Map<String, List<String>> = emptyMap()): StubReply =
    jsonReply(200, body, headers)

internal enum class StubAuth { REQUIRED, OPTIONAL, NONE, FILE }

internal class StubRouter(val store: StubStore) {
    private class Route(val auth: StubAuth, val handler: (StubCall) -> StubReply)

    private val routes = linkedMapOf<String, Route>()
    private val prefixRoutes = mutableListOf<Triple<String, String, Route>>()

    fun get(path: String, auth: StubAuth = StubAuth.REQUIRED, handler: (StubCall) -> StubReply) {
        routes["GET $path"] = Route(auth, handler)
    }

    fun post(path: String, auth: StubAuth = StubAuth.REQUIRED, handler: (StubCall) -> StubReply) {
        routes["POST $path"] = Route(auth, handler)
    }

    /** A GET for every path starting with [prefix] (file downloads). */
    fun getPrefix(prefix: String, auth: StubAuth, handler: (StubCall) -> StubReply) {
        prefixRoutes += Triple("GET", prefix, Route(auth, handler))
    }

    fun dispatch(call: StubCall): StubReply {
        val route = routes["${call.method} ${call.path}"]
            ?: prefixRoutes.firstOrNull { (method, prefix, _) -> method == call.method && call.path.startsWith(prefix) }?.third
        if (route == null) {
            val otherMethod = routes.keys.any { it.substringAfter(' ') == call.path }
            return if (otherMethod) {
                StubError(405, "Método no permitido.", "method_not_allowed").toReply()
            } else {
                StubError(404, "Ruta no encontrada: /${call.path}", "not_found").toReply()
            }
        }
        authenticate(call, route.auth)
        return route.handler(call)
    }

    private fun authenticate(call: StubCall, auth: StubAuth) {
        if (auth == StubAuth.NONE) return
        val bearer = call.header("Authorization")?.trim()
            ?.takeIf { it.startsWith("Bearer ", ignoreCase = true) }
            ?.substring(7)?.trim()
        val token = bearer?.takeIf { it.isNotEmpty() } ?: call.header("X-API-Token")?.trim()?.takeIf { it.isNotEmpty() }
        val session = if (token != null) {
            store.sessions[token]
        } else {
            call.cookie(SESSION_COOKIE)?.let { cookieId -> store.sessions.values.firstOrNull { it.cookieId == cookieId } }
        }
        val user = session?.let { store.users[it.userId] }
        if (user != null) {
            call.session = session
            call.currentUser = user
            return
        }
        when (auth) {
            StubAuth.REQUIRED -> throw StubError.unauthorized()
            StubAuth.FILE -> if (!call.signer.verify(call.path, call.query["sig"])) throw StubError.unauthorized()
            else -> Unit
        }
    }
}

internal const val SESSION_COOKIE = "QUATETRA_SESSION"

private fun parseQuery(raw: String?): Map<String, String> {
    if (raw.isNullOrEmpty()) return emptyMap()
    return raw.split('&').filter { it.isNotEmpty() }.associate { pair ->
        val key = URLDecoder.decode(pair.substringBefore('='), StandardCharsets.UTF_8)
        val value = URLDecoder.decode(pair.substringAfter('=', ""), StandardCharsets.UTF_8)
        key to value
    }
}

// -------------------------------------------------------------------- JSON request helpers

private fun JsonObject.firstPresent(keys: Array<out String>): JsonElement? =
    keys.asSequence().mapNotNull { key -> get(key)?.takeUnless { it.isJsonNull } }.firstOrNull()

internal fun JsonObject.str(vararg keys: String): String? {
    val element = firstPresent(keys) ?: return null
    return if (element.isJsonPrimitive) element.asString else null
}

internal fun JsonObject.int(vararg keys: String): Int? {
    val element = firstPresent(keys) ?: return null
    if (!element.isJsonPrimitive) return null
    val primitive = element.asJsonPrimitive
    return when {
        primitive.isNumber -> primitive.asDouble.toInt()
        primitive.isString -> primitive.asString.trim().toIntOrNull()
        else -> null
    }
}

internal fun JsonObject.bool(vararg keys: String): Boolean? {
    val element = firstPresent(keys) ?: return null
    if (!element.isJsonPrimitive) return null
    val primitive = element.asJsonPrimitive
    return when {
        primitive.isBoolean -> primitive.asBoolean
        primitive.isNumber -> primitive.asDouble != 0.0
        else -> when (primitive.asString.trim().lowercase()) {
            "1", "true", "si", "sí", "yes" -> true
            "0", "false", "no" -> false
            else -> null
        }
    }
}

internal fun JsonObject.objects(vararg keys: String): List<JsonObject> {
    val element = firstPresent(keys) ?: return emptyList()
    if (!element.isJsonArray) return emptyList()
    return element.asJsonArray.filter { it.isJsonObject }.map { it.asJsonObject }
}

internal fun JsonObject.ints(vararg keys: String): List<Int> {
    val element = firstPresent(keys) ?: return emptyList()
    if (!element.isJsonArray) return emptyList()
    return element.asJsonArray.mapNotNull { item ->
        runCatching { item.asJsonPrimitive.let { if (it.isNumber) it.asInt else it.asString.trim().toInt() } }.getOrNull()
    }
}

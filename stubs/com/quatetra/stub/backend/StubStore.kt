// Stand-in for the app's REST backend, which can't be had here: the in-memory state it answers
// from. Everything is seeded at start (see BackendStub.kt for the accounts) and every change the
// app makes lands here. All access goes through BackendStub, which holds the store's lock.
package com.quatetra.stub.backend

import java.security.SecureRandom
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

internal const val ROLE_DIRECTOR = "director"
internal const val ROLE_ASSISTANT = "assistant"
internal const val ROLE_CHORISTER = "chorister"

internal val STUB_TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
internal val STUB_DATE: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd")
internal val STUB_HOUR: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")

internal fun LocalDateTime.stamp(): String = format(STUB_TIME)

internal class StubPlan(
    val id: Int,
    val code: String,
    val name: String,
    val description: String,
    /** Feature code → enabled. Codes left out are not offered at all. */
    val features: Map<String, Boolean>,
    val maxChoirs: Int,
    val maxRepertoires: Int,
    val maxScores: Int,
    val maxAssistants: Int,
    val maxChoristers: Int,
    val storageMb: Int,
) {
    fun enabled(feature: String): Boolean = features[feature] == true
}

internal class StubUser(
    val id: Int,
    var email: String,
    var password: String,
    var firstName: String,
    var lastName: String,
    val createdAt: LocalDateTime,
    var emailVerifiedAt: LocalDateTime?,
    var verificationToken: String? = null,
    var verificationExpiresAt: LocalDateTime? = null,
    var activeChoirId: Int = 0,
    var language: String = "es",
    /** False while the server still needs the profile data that pages/complete-profile.php asks for. */
    var profileDemographicsCompleted: Boolean = true,
    /** The profile photo's URL (signed, on this server), after the user uploads one. */
    var photoUrl: String? = null,
) {
    val displayName: String get() = "$firstName $lastName".trim()
}

internal class StubChoir(
    val id: Int,
    var name: String,
    var planCode: String,
    val createdAt: LocalDateTime,
    /** The choir photo's URL (signed, on this server), after the director uploads one. */
    var logoUrl: String? = null,
)

internal class StubVoice(
    val id: Int,
    val choirId: Int,
    val name: String,
    val abbreviation: String,
    val sortOrder: Int,
    val isDefault: Boolean = false,
)

internal class StubMembership(
    val id: Int,
    val userId: Int,
    val choirId: Int,
    var role: String,
    var voiceId: Int?,
    val createdAt: LocalDateTime,
)

internal class StubEvent(
    val id: Int,
    val choirId: Int,
    var title: String,
    var type: String,
    var startsAt: LocalDateTime,
    var endsAt: LocalDateTime,
    var location: String,
    var notes: String?,
    var attendanceOpensAt: LocalDateTime,
    var attendanceClosesAt: LocalDateTime,
    var qrToken: String? = null,
)

internal class StubAttendance(
    val eventId: Int,
    val userId: Int,
    var present: Boolean,
    var source: String,
    var markedAt: LocalDateTime,
    var markedByUserId: Int?,
    /** The device that scanned the event's QR, for a check-in by QR. */
    var deviceId: String? = null,
)

internal class StubFolder(val id: Int, val choirId: Int, val name: String)

internal class StubTrack(val id: Int, val scoreId: Int, val voiceName: String, val frequencyHz: Double)

internal class StubScore(
    val id: Int,
    val title: String,
    val composer: String,
    val description: String,
    /** The choir whose library holds the work. */
    val libraryChoirId: Int,
    val folderId: Int?,
    val hasPdf: Boolean,
    val createdAt: LocalDateTime,
    val uploadedByUserId: Int,
)

internal class StubRepertoire(
    val id: Int,
    val choirId: Int,
    val name: String,
    var isActive: Boolean,
    val createdAt: LocalDateTime,
)

internal class StubAssignment(
    val id: Int,
    val scoreId: Int,
    val choirId: Int,
    var repertoireId: Int?,
    val createdAt: LocalDateTime,
)

internal class StubShare(
    val id: Int,
    val scoreId: Int,
    val userId: Int,
    val sharedByUserId: Int,
    val permission: String,
    val createdAt: LocalDateTime,
)

internal class StubNotification(
    val id: Int,
    val type: String,
    val title: String,
    val body: String,
    val choirId: Int?,
    val choirName: String?,
    val senderUserId: Int?,
    val createdAt: LocalDateTime,
    val priority: String = "normal",
    val invitationId: Int? = null,
    val deepLink: String? = null,
)

/** One recipient's copy of a notification. */
internal class StubDelivery(
    val notificationId: Int,
    val userId: Int,
    var readAt: LocalDateTime? = null,
    var pinnedAt: LocalDateTime? = null,
    var archived: Boolean = false,
    var deleted: Boolean = false,
)

internal class StubInvitation(
    val id: Int,
    val token: String,
    val choirId: Int,
    val inviterUserId: Int,
    /** Null for an open link that any account outside the choir may use. */
    val email: String?,
    val role: String,
    val requiresVoice: Boolean,
    var status: String,
    val createdAt: LocalDateTime,
    val expiresAt: LocalDateTime,
    var voiceId: Int? = null,
    var answeredByUserId: Int? = null,
)

internal class StubSession(
    val token: String,
    val cookieId: String,
    val userId: Int,
    val deviceId: String?,
    val createdAt: LocalDateTime,
)

internal class StubPreferences(
    var bibliotecaView: String? = null,
    var agendaView: String? = null,
    var themePreference: String? = null,
)

internal class StubTicket(
    val id: Int,
    val userId: Int,
    val choirId: Int?,
    val subject: String,
    val message: String,
    val createdAt: LocalDateTime,
)

internal class StubStore(val startedAt: LocalDateTime = LocalDateTime.now().withNano(0)) {
    private val random = SecureRandom()
    private var nextId = 1000

    val plans = linkedMapOf<String, StubPlan>()
    val users = linkedMapOf<Int, StubUser>()
    val choirs = linkedMapOf<Int, StubChoir>()
    val voices = mutableListOf<StubVoice>()
    val memberships = mutableListOf<StubMembership>()
    val events = linkedMapOf<Int, StubEvent>()
    val attendance = mutableListOf<StubAttendance>()
    val folders = mutableListOf<StubFolder>()
    val scores = linkedMapOf<Int, StubScore>()
    val tracks = mutableListOf<StubTrack>()
    val repertoires = linkedMapOf<Int, StubRepertoire>()
    val assignments = mutableListOf<StubAssignment>()
    /** (user id, assignment id) pairs. */
    val favorites = mutableSetOf<Pair<Int, Int>>()
    val shares = mutableListOf<StubShare>()
    val notifications = linkedMapOf<Int, StubNotification>()
    val deliveries = mutableListOf<StubDelivery>()
    val invitations = mutableListOf<StubInvitation>()
    val sessions = linkedMapOf<String, StubSession>()
    val preferences = mutableMapOf<Int, StubPreferences>()
    /** user id → push tokens registered by that user's devices. */
    val pushDevices = mutableMapOf<Int, MutableSet<String>>()
    val tickets = mutableListOf<StubTicket>()
    val usedVerificationTokens = mutableSetOf<String>()

    /** Files are generated once per score or track and kept, so repeated downloads match. */
    val fileCache = mutableMapOf<String, ByteArray>()

    fun newId(): Int = ++nextId

    fun newToken(bytes: Int = 24): String {
        val raw = ByteArray(bytes)
        random.nextBytes(raw)
        return raw.joinToString("") { "%02x".format(it) }
    }

    fun now(): LocalDateTime = LocalDateTime.now().withNano(0)

    // ---------------------------------------------------------------- lookups

    fun userByEmail(email: String): StubUser? =
        users.values.firstOrNull { it.email.equals(email.trim(), ignoreCase = true) }

    fun membershipsOf(userId: Int): List<StubMembership> =
        memberships.filter { it.userId == userId && choirs.containsKey(it.choirId) }

    fun membership(userId: Int, choirId: Int): StubMembership? =
        memberships.firstOrNull { it.userId == userId && it.choirId == choirId }

    fun membersOf(choirId: Int): List<StubMembership> = memberships.filter { it.choirId == choirId }

    fun voicesOf(choirId: Int): List<StubVoice> = voices.filter { it.choirId == choirId }.sortedBy { it.sortOrder }

    fun voice(id: Int?): StubVoice? = id?.let { wanted -> voices.firstOrNull { it.id == wanted } }

    fun planOf(choir: StubChoir): StubPlan = plans[choir.planCode] ?: plans.values.first()

    fun tracksOf(scoreId: Int): List<StubTrack> = tracks.filter { it.scoreId == scoreId }

    fun assignmentsOf(choirId: Int): List<StubAssignment> = assignments.filter { it.choirId == choirId }

    fun assignmentsOfScore(scoreId: Int): List<StubAssignment> = assignments.filter { it.scoreId == scoreId }

    fun folder(id: Int?): StubFolder? = id?.let { wanted -> folders.firstOrNull { it.id == wanted } }

    fun delivery(notificationId: Int, userId: Int): StubDelivery? =
        deliveries.firstOrNull { it.notificationId == notificationId && it.userId == userId }

    fun attendanceOf(eventId: Int, userId: Int): StubAttendance? =
        attendance.firstOrNull { it.eventId == eventId && it.userId == userId }

    /**
     * The choir the user works in: the one they picked if they still belong to it, else their only
     * choir, else none (0) so the app shows its selector.
     */
    fun activeChoirIdOf(user: StubUser): Int {
        val own = membershipsOf(user.id)
        if (user.activeChoirId > 0 && own.any { it.choirId == user.activeChoirId }) return user.activeChoirId
        return if (own.size == 1) own.first().choirId else 0
    }

    // ---------------------------------------------------------------- changes

    fun addMembership(userId: Int, choirId: Int, role: String, voiceId: Int?, at: LocalDateTime): StubMembership {
        membership(userId, choirId)?.let { return it }
        return StubMembership(newId(), userId, choirId, role, voiceId, at).also { memberships += it }
    }

    fun addDefaultVoices(choirId: Int) {
        listOf("Soprano" to "S", "Contralto" to "A", "Tenor" to "T", "Bajo" to "B").forEachIndexed { index, (name, abbr) ->
            voices += StubVoice(newId(), choirId, name, abbr, index + 1, isDefault = index == 0)
        }
    }

    /** Creates the notification and one delivery per recipient; returns how many were delivered. */
    fun notify(notification: StubNotification, recipientIds: Collection<Int>): Int {
        notifications[notification.id] = notification
        val unique = recipientIds.filter { users.containsKey(it) }.distinct()
        unique.forEach { deliveries += StubDelivery(notification.id, it) }
        return unique.size
    }

    fun newNotification(
        type: String,
        title: String,
        body: String,
        choir: StubChoir?,
        senderUserId: Int?,
        at: LocalDateTime = now(),
        priority: String = "normal",
        invitationId: Int? = null,
    ): StubNotification = StubNotification(
        id = newId(),
        type = type,
        title = title,
        body = body,
        choirId = choir?.id,
        choirName = choir?.name,
        senderUserId = senderUserId,
        createdAt = at,
        priority = priority,
        invitationId = invitationId,
    )

    // ---------------------------------------------------------------- seed

    fun seed() {
        val t0 = startedAt
        plans["coro_base"] = StubPlan(
            id = 1,
            code = "coro_base",
            name = "Coro Base",
            description = "Agenda, asistencia con QR, repertorio y avisos para un coro.",
            features = mapOf(
                "repertoire" to true,
                "agenda_base" to true,
                "agenda" to true,
                "attendance_qr" to true,
                "notifications_inbox" to true,
                "notifications_push" to true,
                "agenda_plus" to false,
                "notifications_email" to false,
            ),
            maxChoirs = 3,
            maxRepertoires = 10,
            maxScores = 100,
            maxAssistants = 2,
            maxChoristers = 60,
            storageMb = 1024,
        )
        plans["coro_pro"] = StubPlan(
            id = 2,
            code = "coro_pro",
            name = "Coro Pro",
            description = "Todo lo de Coro Base, más agenda avanzada y avisos por correo.",
            features = mapOf(
                "repertoire" to true,
                "agenda_base" to true,
                "agenda" to true,
                "attendance_qr" to true,
                "notifications_inbox" to true,
                "notifications_push" to true,
                "agenda_plus" to true,
                "notifications_email" to true,
            ),
            maxChoirs = 10,
            maxRepertoires = 100,
            maxScores = 2000,
            maxAssistants = 10,
            maxChoristers = 250,
            storageMb = 20_480,
        )

        val accountsSince = t0.minusDays(60)
        fun user(id: Int, email: String, first: String, last: String, verified: Boolean) =
            StubUser(
                id = id,
                email = email,
                password = SEED_PASSWORD,
                firstName = first,
                lastName = last,
                createdAt = accountsSince.plusMinutes(id.toLong()),
                emailVerifiedAt = if (verified) accountsSince.plusMinutes(id + 5L) else null,
            ).also { users[id] = it }

        val director = user(1, "director@quatetra.test", "Diana", "Directora", true)
        val assistant = user(2, "asistente@quatetra.test", "Andrés", "Asistente", true)
        val chorister = user(3, "corista@quatetra.test", "Carla", "Corista", true)
        val twoChoirs = user(4, "doscoros@quatetra.test", "Dario", "Dos Coros", true)
        val pending = user(5, "pendiente@quatetra.test", "Paula", "Pendiente", false)
        pending.verificationToken = SEED_VERIFICATION_TOKEN
        pending.verificationExpiresAt = t0.plusHours(72)

        val polifonico = StubChoir(1, "Coro Polifónico Quatetra", "coro_base", t0.minusDays(59)).also { choirs[it.id] = it }
        val camara = StubChoir(2, "Coro de Cámara Quatetra", "coro_base", t0.minusDays(58)).also { choirs[it.id] = it }
        addDefaultVoices(polifonico.id)
        addDefaultVoices(camara.id)
        fun voiceOf(choir: StubChoir, abbr: String) = voicesOf(choir.id).first { it.abbreviation == abbr }.id

        val memberSince = t0.minusDays(55)
        addMembership(director.id, polifonico.id, ROLE_DIRECTOR, null, memberSince)
        addMembership(assistant.id, polifonico.id, ROLE_ASSISTANT, voiceOf(polifonico, "T"), memberSince)
        addMembership(chorister.id, polifonico.id, ROLE_CHORISTER, voiceOf(polifonico, "S"), memberSince)
        addMembership(twoChoirs.id, polifonico.id, ROLE_CHORISTER, voiceOf(polifonico, "B"), memberSince)
        addMembership(twoChoirs.id, camara.id, ROLE_DIRECTOR, null, memberSince)

        // Folders and works of the Polifónico library.
        val sacra = StubFolder(newId(), polifonico.id, "Música sacra").also { folders += it }
        val folklore = StubFolder(newId(), polifonico.id, "Folklore").also { folders += it }
        val ave = StubScore(newId(), "Ave verum corpus", "W. A. Mozart", "Motete a cuatro voces, KV 618.", polifonico.id, sacra.id, true, t0.minusDays(40), director.id)
        val cantate = StubScore(newId(), "Cantate Domino", "H. L. Hassler", "Motete a cuatro voces.", polifonico.id, sacra.id, true, t0.minusDays(35), director.id)
        val zamba = StubScore(newId(), "Zamba de mi esperanza", "Luis H. Morales", "Pistas de ensayo por cuerda.", polifonico.id, folklore.id, false, t0.minusDays(30), director.id)
        val alfonsina = StubScore(newId(), "Alfonsina y el mar", "Ariel Ramírez", "Arreglo a cuatro voces, todavía sin asignar.", polifonico.id, null, true, t0.minusDays(10), director.id)
        val madrigal = StubScore(newId(), "Il bianco e dolce cigno", "J. Arcadelt", "Madrigal a cuatro voces.", camara.id, null, true, t0.minusDays(20), twoChoirs.id)
        listOf(ave, cantate, zamba, alfonsina, madrigal).forEach { scores[it.id] = it }
        listOf("Soprano" to 523.25, "Contralto" to 392.0, "Tenor" to 329.63, "Bajo" to 130.81).forEach { (voice, hz) ->
            tracks += StubTrack(newId(), ave.id, voice, hz)
        }
        listOf("Tutti" to 440.0, "Piano" to 261.63).forEach { (voice, hz) ->
            tracks += StubTrack(newId(), zamba.id, voice, hz)
        }

        val temporada = StubRepertoire(newId(), polifonico.id, "Temporada 2025", true, t0.minusDays(45)).also { repertoires[it.id] = it }
        val otono = StubRepertoire(newId(), polifonico.id, "Concierto de otoño", true, t0.minusDays(25)).also { repertoires[it.id] = it }
        val camaraRep = StubRepertoire(newId(), camara.id, "Madrigales", true, t0.minusDays(20)).also { repertoires[it.id] = it }
        val aveAssignment = StubAssignment(newId(), ave.id, polifonico.id, temporada.id, t0.minusDays(39)).also { assignments += it }
        assignments += StubAssignment(newId(), cantate.id, polifonico.id, temporada.id, t0.minusDays(34))
        assignments += StubAssignment(newId(), zamba.id, polifonico.id, otono.id, t0.minusDays(29))
        assignments += StubAssignment(newId(), madrigal.id, camara.id, camaraRep.id, t0.minusDays(19))
        favorites += chorister.id to aveAssignment.id

        // Events: one rehearsal going on now with its attendance window open, one past, two ahead.
        val today = StubEvent(
            id = newId(), choirId = polifonico.id, title = "Ensayo general", type = "ensayo",
            startsAt = t0.minusMinutes(20), endsAt = t0.plusMinutes(100),
            location = "Sala de ensayo, Auditorio Central", notes = "Traer carpeta y lápiz.",
            attendanceOpensAt = t0.minusMinutes(50), attendanceClosesAt = t0.plusMinutes(100),
        ).also { events[it.id] = it }
        val past = StubEvent(
            id = newId(), choirId = polifonico.id, title = "Ensayo por cuerdas", type = "ensayo",
            startsAt = t0.minusDays(3).withHour(19).withMinute(0).withSecond(0),
            endsAt = t0.minusDays(3).withHour(21).withMinute(0).withSecond(0),
            location = "Sala de ensayo, Auditorio Central", notes = null,
            attendanceOpensAt = t0.minusDays(3).withHour(18).withMinute(30).withSecond(0),
            attendanceClosesAt = t0.minusDays(3).withHour(21).withMinute(0).withSecond(0),
        ).also { events[it.id] = it }
        val concert = StubEvent(
            id = newId(), choirId = polifonico.id, title = "Concierto de otoño", type = "concierto",
            startsAt = t0.plusDays(10).withHour(20).withMinute(0).withSecond(0),
            endsAt = t0.plusDays(10).withHour(22).withMinute(0).withSecond(0),
            location = "Iglesia San Martín", notes = "Vestimenta negra.",
            attendanceOpensAt = t0.plusDays(10).withHour(19).withMinute(0).withSecond(0),
            attendanceClosesAt = t0.plusDays(10).withHour(22).withMinute(0).withSecond(0),
        ).also { events[it.id] = it }
        StubEvent(
            id = newId(), choirId = camara.id, title = "Ensayo de madrigales", type = "ensayo",
            startsAt = t0.plusDays(2).withHour(18).withMinute(30).withSecond(0),
            endsAt = t0.plusDays(2).withHour(20).withMinute(30).withSecond(0),
            location = "Aula 4, Conservatorio", notes = null,
            attendanceOpensAt = t0.plusDays(2).withHour(18).withMinute(0).withSecond(0),
            attendanceClosesAt = t0.plusDays(2).withHour(20).withMinute(30).withSecond(0),
        ).also { events[it.id] = it }
        attendance += StubAttendance(past.id, chorister.id, true, "qr", past.startsAt.plusMinutes(3), null)
        attendance += StubAttendance(past.id, assistant.id, true, "manual", past.startsAt.plusMinutes(10), director.id)
        attendance += StubAttendance(today.id, assistant.id, true, "qr", t0.minusMinutes(15), null)

        // Notifications (all after every account and membership, so the inbox shows them).
        notify(
            newNotification("notice", "Cambio de sala", "El ensayo general de hoy es en la sala grande del Auditorio Central.", polifonico, director.id, t0.minusHours(5), priority = "high"),
            membersOf(polifonico.id).map { it.userId } - director.id,
        )
        val material = newNotification("repertoire", "Nuevo material de ensayo", "Se agregaron las pistas por cuerda de «Ave verum corpus».", polifonico, director.id, t0.minusDays(6))
        notify(material, membersOf(polifonico.id).map { it.userId } - director.id)
        deliveries.filter { it.notificationId == material.id }.forEach { it.readAt = t0.minusDays(5) }
        notify(
            newNotification("reminder", "Concierto de otoño", "Recordá confirmar tu disponibilidad para el concierto.", polifonico, assistant.id, t0.minusDays(1)),
            membersOf(polifonico.id).map { it.userId } - assistant.id,
        )
        notify(
            newNotification("notice", "Tu coro está listo", "Ya podés invitar coristas y cargar el repertorio del Coro de Cámara.", camara, null, t0.minusDays(2)),
            membersOf(camara.id).map { it.userId },
        )

        // Invitations: one addressed to the chorister (Cámara, asks for a voice) and one open link.
        val invite = StubInvitation(
            id = newId(), token = SEED_INVITATION_TOKEN, choirId = camara.id, inviterUserId = twoChoirs.id,
            email = chorister.email, role = ROLE_CHORISTER, requiresVoice = true, status = "pending",
            createdAt = t0.minusDays(1), expiresAt = t0.plusDays(13),
        ).also { invitations += it }
        notify(
            newNotification(
                "invitation", "Invitación al Coro de Cámara Quatetra",
                "Dario Dos Coros te invita a sumarte como corista.", null, twoChoirs.id,
                t0.minusDays(1), invitationId = invite.id,
            ).let { it.copyWithChoirName(camara.name) },
            listOf(chorister.id),
        )
        invitations += StubInvitation(
            id = newId(), token = SEED_OPEN_INVITATION_TOKEN, choirId = polifonico.id, inviterUserId = director.id,
            email = null, role = ROLE_CHORISTER, requiresVoice = true, status = "pending",
            createdAt = t0.minusDays(2), expiresAt = t0.plusDays(28),
        )

        preferences[chorister.id] = StubPreferences(bibliotecaView = "list", agendaView = "list", themePreference = "system")
    }

    private fun StubNotification.copyWithChoirName(name: String) = StubNotification(
        id, type, title, body, choirId, name, senderUserId, createdAt, priority, invitationId, deepLink,
    )

    companion object {
        const val SEED_PASSWORD = "Quatetra.2025"
        const val SEED_VERIFICATION_TOKEN = "verificar-pendiente-2025"
        const val SEED_INVITATION_TOKEN = "invitacion-camara-corista"
        const val SEED_OPEN_INVITATION_TOKEN = "invitacion-polifonico-abierta"
    }
}

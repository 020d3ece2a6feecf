/*
 * Keeps AppUiState consistent. createInitialState builds the first state from SessionManager and a
 * fresh workspace snapshot, then passes it through normalized(). normalized() calls
 * normalizeChoirList to merge duplicate choirs and pick one active choir, then cleans the selected
 * destination and back stack. Both normalizers return the very same instance when nothing changed,
 * so an unchanged state stays the same object. pushDestination and the back-stack cleanup share
 * one rule: collapse adjacent duplicates and keep only the newest MAX_SHELL_BACKSTACK entries. The
 * remaining helpers pull readable messages and per-field errors out of backend JSON error bodies,
 * and return null or an empty map instead of throwing.
 */
package com.quatetra.app.state

import com.quatetra.app.navigation.AppDestination
import com.quatetra.app.network.Choir
import com.quatetra.app.network.ChoirPermissions
import com.quatetra.app.network.WorkspaceActions
import com.quatetra.app.network.WorkspaceModules
import com.quatetra.app.session.SessionManager
import com.quatetra.app.ui.canonicalRoleCode
import org.json.JSONObject
import retrofit2.HttpException

private const val APP_STATE_TAG = "AppState"
/**
 * Upper bound on back-stack entries; beyond it, takeLast drops the oldest entries.
 */
private const val MAX_SHELL_BACKSTACK = 12
private const val PLANS_NAV_TAG = "MF_PlansNav"

/**
 * Reads everything synchronously from SessionManager. A stale snapshot is cleared from storage as
 * a side effect, so it is also gone on the next start.
 */
internal fun createInitialState(sessionManager: SessionManager): AppUiState {
    // The token is trimmed once so that a whitespace-only token counts as no session both here and
    // for isLoggedIn.
    val accessToken = sessionManager.getAccessToken().trim()
    val hasSession = accessToken.isNotBlank()
    val cachedWorkspace = if (hasSession) {
        sessionManager.getWorkspaceSnapshot()?.let { snapshot ->
            if (snapshot.isFresh()) {
                snapshot
            } else {
                // Stale snapshots are discarded
                sessionManager.clearWorkspaceSnapshot()
                null
            }
        }
    } else {
        null
    }
    // Falls back to 0 when no fresh snapshot is kept. For example, a stored id of 0 with a
    // snapshot id of 7 gives 7, and a stored id of 3 gives 3 whatever the snapshot holds.
    val restoredActiveChoirId = cachedWorkspace?.activeChoirId ?: 0
    // A stored active choir id wins over the snapshot's; zero or negative means none stored.
    val persistedActiveChoirId = sessionManager.getActiveChoirId().takeIf { it > 0 } ?: restoredActiveChoirId
    // The snapshot's activeChoir is taken even when its id differs from persistedActiveChoirId;
    // normalized() reconciles the two afterwards, preferring a listed choir whose id equals
    // activeChoirId.
    val restoredActiveChoir = cachedWorkspace?.activeChoir
        ?: cachedWorkspace?.choirs?.firstOrNull { it.resolvedId() == persistedActiveChoirId }
    // Both the stored flag and a non-blank token are needed, so a flag left without a token still
    // routes to Login.
    val isLoggedIn = sessionManager.isLoggedIn() && accessToken.isNotBlank()
    return AppUiState(
        isLoggedIn = isLoggedIn,
        accessToken = accessToken,
        userId = sessionManager.getUserId(),
        userName = sessionManager.getUserName(),
        userEmail = sessionManager.getUserEmail(),
        userRole = sessionManager.getUserRole(),
        profilePhotoUri = sessionManager.getProfilePhotoUri(),
        choirs = cachedWorkspace?.choirs ?: emptyList(),
        activeChoirId = persistedActiveChoirId,
        activeChoir = restoredActiveChoir,
        permissions = cachedWorkspace?.permissions ?: ChoirPermissions(),
        actions = cachedWorkspace?.actions ?: WorkspaceActions(),
        modules = cachedWorkspace?.modules ?: WorkspaceModules(),
        menu = cachedWorkspace?.menu ?: emptyList(),
        planStatus = cachedWorkspace?.planStatus.orEmpty(),
        plan = cachedWorkspace?.plan,
        gate = when {
            !isLoggedIn -> AppGate.Login
            // Ready only with a cached context that can render; otherwise the workspace must still
            // load.
            cachedWorkspace?.hasRenderableContext() == true -> AppGate.Ready
            else -> AppGate.Loading
        },
        isInitialStateResolved = !isLoggedIn,
        centralQrPulseDismissedKeys = sessionManager.getCentralQrPulseDismissedKeys(),
        centralQrAttendanceSuppressedKeys = sessionManager.getCentralQrAttendanceSuppressedKeys()
    ).normalized()
}

/**
 * Merges choirs that share a resolvedId and drops those without a positive id. It then merges the
 * preferred choir in and sets is_active from the chosen target. The result keeps first-seen order.
 * If it equals source element by element, source itself is returned.
 */
internal fun normalizeChoirList(
    source: List<Choir>,
    preferredActiveChoirId: Int,
    preferredActiveChoir: Choir?
): List<Choir> {
    // No usable choirs and no usable preferred choir yields an empty list with nothing to pick as
    // active.
    if (source.isEmpty() && (preferredActiveChoir?.resolvedId() ?: 0) <= 0) return emptyList()
    // A LinkedHashMap keeps first-seen order while letting later duplicates update the stored
    // entry.
    val merged = linkedMapOf<Int, Choir>()
    var changed = false
    source.forEach { incoming ->
        val id = incoming.resolvedId()
        // Choirs without a positive id are dropped, which counts as a change.
        if (id <= 0) {
            changed = true
            return@forEach
        }
        val existing = merged[id]
        // Duplicate ids are merged in place, keeping first-seen order; later non-null, non-blank
        // fields win.
        val next = if (existing == null) incoming else existing.mergeWith(incoming)
        // Merging an identical duplicate leaves changed false; the shorter result is still caught
        // by the size check before returning.
        if (existing != null && existing != next) changed = true
        merged[id] = next
    }
    preferredActiveChoir
        ?.takeIf { it.resolvedId() > 0 }
        ?.let { preferred ->
            val id = preferred.resolvedId()
            val existing = merged[id]
            // The preferred choir is merged last, so its fields override the list's copy of the
            // same id.
            val next = existing?.mergeWith(preferred) ?: preferred
            // A preferred choir missing from the list is appended at the end and always counts as
            // a change.
            if (existing == null || existing != next) changed = true
            merged[id] = next
        }
    val normalizedList = merged.values.toList()
    if (normalizedList.isEmpty()) return emptyList()
    // Precedence: a preferred id present in the list, then the preferred choir, then the first
    // flagged active, then a single choir. For example, with ids [4, 9], preferred id 9 and choir
    // 4 flagged active, the target is 9.
    val targetId = when {
        preferredActiveChoirId > 0 && normalizedList.any { it.resolvedId() == preferredActiveChoirId } -> preferredActiveChoirId
        preferredActiveChoir?.resolvedId() ?: 0 > 0 -> preferredActiveChoir?.resolvedId() ?: 0
        normalizedList.any { it.is_active == true } -> normalizedList.firstOrNull { it.is_active == true }?.resolvedId() ?: 0
        normalizedList.size == 1 -> normalizedList.first().resolvedId()
        else -> 0
    }
    var activeFlagChanged = false
    // Afterwards at most one choir has is_active true. If the target is 0, all are false.
    val normalized = normalizedList.map { choir ->
        val shouldBeActive = targetId > 0 && choir.resolvedId() == targetId
        // Choirs that already carry the right flag are reused as they are, so an unchanged choir
        // keeps its instance.
        if (choir.is_active == shouldBeActive) {
            choir
        } else {
            activeFlagChanged = true
            choir.copy(is_active = shouldBeActive)
        }
    }
    // The original list instance is returned when nothing differs, so normalized() can return the
    // same state.
    if (!changed && !activeFlagChanged && normalized.size == source.size && normalized.indices.all { normalized[it] == source[it] }) {
        return source
    }
    return normalized
}

/**
 * Each field takes the incoming value only when it is non-null, and the text fields also require
 * it to be non-blank, so an incoming copy can add or update data but never clear it. For example,
 * existing name "A" merged with incoming name "" keeps "A", while an incoming is_active of false
 * overrides true.
 */
private fun Choir.mergeWith(incoming: Choir): Choir {
    return copy(
        id = incoming.id ?: id,
        user_id = incoming.user_id ?: user_id,
        choir_id = incoming.choir_id ?: choir_id,
        coro_id = incoming.coro_id ?: coro_id,
        name = incoming.name?.takeIf { it.isNotBlank() } ?: name,
        logo = incoming.logo?.takeIf { it.isNotBlank() } ?: logo,
        logo_url = incoming.logo_url?.takeIf { it.isNotBlank() } ?: logo_url,
        created_at = incoming.created_at ?: created_at,
        membership_created_at = incoming.membership_created_at ?: membership_created_at,
        role = incoming.role?.takeIf { it.isNotBlank() } ?: role,
        role_label = incoming.role_label?.takeIf { it.isNotBlank() } ?: role_label,
        permissions = incoming.permissions ?: permissions,
        is_active = incoming.is_active ?: is_active
    )
}

/**
 * The key format is "choirId_eventId", so choir 4 and event 17 give "4_17"; the attendance key
 * below uses the same format.
 */
internal fun centralQrFabPulseKey(choirId: Int, eventId: Int): String = "${choirId}_${eventId}"

internal fun centralQrFabAttendanceKey(choirId: Int, eventId: Int): String = "${choirId}_${eventId}"

/**
 * Resolves the active choir, the role, the selected destination and the back stack, and returns
 * this same instance when all of them already match.
 */
internal fun AppUiState.normalized(): AppUiState {
    // The active choir is resolved again against the normalized list, so activeChoirId and
    // activeChoir stay consistent.
    val normalizedChoirs = normalizeChoirList(choirs, activeChoirId, activeChoir)
    val normalizedActiveChoirId = when {
        activeChoirId > 0 && normalizedChoirs.any { it.resolvedId() == activeChoirId } -> activeChoirId
        activeChoir?.resolvedId() ?: 0 > 0 -> activeChoir?.resolvedId() ?: 0
        normalizedChoirs.size == 1 -> normalizedChoirs.first().resolvedId()
        else -> 0
    }
    // When the chosen id is not in the list, the state's own activeChoir is kept if it has a
    // positive id, and otherwise the result is null.
    val normalizedActiveChoir = normalizedChoirs.firstOrNull { it.resolvedId() == normalizedActiveChoirId }
        ?: activeChoir?.takeIf { it.resolvedId() > 0 }
    val normalizedRole = canonicalRoleCode(userRole)
    val destinations = availableDestinations
    val normalizedSelectedDestination = when {
        // ScoreViewer and EventQr stay selected while an item is open, even if they are not in
        // availableDestinations.
        selectedDestination == AppDestination.ScoreViewer && openedScoreId != null -> selectedDestination
        selectedDestination == AppDestination.EventQr && openedEventQrId != null -> selectedDestination
        selectedDestination in destinations -> selectedDestination
        else -> AppDestination.Home
    }
    // Unavailable destinations fall back to Home (Modules, Home) or are dropped
    val normalizedBackStack = navigationBackStack
        .mapNotNull { destination ->
            when {
                // Example: with Events selected and X unavailable, [Home, Modules, X, Events] maps
                // to [Home, Home, Events], collapses to [Home, Events] and then loses the selected
                // Events, leaving [Home].
                destination in destinations -> destination
                destination == AppDestination.Modules -> AppDestination.Home
                destination == AppDestination.Home -> AppDestination.Home
                else -> null
            }
        }
        .fold(mutableListOf<AppDestination>()) { acc, destination ->
            if (acc.lastOrNull() != destination) acc += destination
            // The fold collapses only adjacent repeats, so [Home, Events, Home] stays as it is.
            acc
        }
        .filterNot { it == normalizedSelectedDestination }
        .takeLast(MAX_SHELL_BACKSTACK)
    // Returning this when nothing changed avoids emitting an equal but new state.
    if (normalizedChoirs == choirs &&
        normalizedActiveChoirId == activeChoirId &&
        normalizedActiveChoir == activeChoir &&
        normalizedRole == userRole &&
        normalizedSelectedDestination == selectedDestination &&
        normalizedBackStack == navigationBackStack
    ) {
        // Returning the receiver keeps object identity when nothing changed, so observers
        // comparing states see no new value.
        return this
    }
    return copy(
        choirs = normalizedChoirs,
        activeChoirId = normalizedActiveChoirId,
        activeChoir = normalizedActiveChoir,
        userRole = normalizedRole,
        selectedDestination = normalizedSelectedDestination,
        navigationBackStack = normalizedBackStack
    )
}

/**
 * Returns only the new list and changes neither selectedDestination nor this state. The current
 * screen is appended, adjacent repeats collapse, and entries beyond 12 are dropped from the oldest
 * end. For example, stack [Home] with Modules selected gives [Home, Modules].
 */
internal fun AppUiState.pushDestination(destination: AppDestination): List<AppDestination> {
    // Re-selecting the current screen, or leaving ScoreViewer or EventQr, pushes nothing, so those
    // screens never enter the back stack.
    if (destination == selectedDestination || selectedDestination == AppDestination.ScoreViewer || selectedDestination == AppDestination.EventQr) return navigationBackStack
    return (navigationBackStack + selectedDestination)
        .fold(mutableListOf<AppDestination>()) { acc, entry ->
            if (acc.lastOrNull() != entry) acc += entry
            acc
        }
        .takeLast(MAX_SHELL_BACKSTACK)
}

/**
 * Returns the first non-blank value among the four keys. For example,
 * {"error":{"message":"x"},"message":"y"} gives "x", and {"error":"bad"} gives "bad".
 */
internal fun extractBackendMessage(rawBody: String): String? {
    return runCatching {
        if (rawBody.isBlank()) return@runCatching null
        // The JSONObject constructor throws on text that is not a JSON object, a top-level array
        // included, and runCatching turns that into null.
        val json = JSONObject(rawBody)
        // Lookup order: error.message, then message, then error_description, then error as a
        // string. Bodies that are blank or not JSON give null.
        json.optJSONObject("error")?.optString("message")?.takeIf { it.isNotBlank() }
            ?: json.optString("message").takeIf { it.isNotBlank() }
            ?: json.optString("error_description").takeIf { it.isNotBlank() }
            ?: json.optString("error").takeIf { it.isNotBlank() }
    }.getOrNull()
}

/**
 * Returns null when the exception has no response, no error body, or a body without a recognised
 * message.
 */
internal fun extractBackendMessageFromException(exception: HttpException): String? {
    // An OkHttp error body can be read only once. A read failure becomes "", which yields null.
    val raw = runCatching { exception.response()?.errorBody()?.string().orEmpty() }.getOrNull().orEmpty()
    return extractBackendMessage(raw)
}

/**
 * Builds a map from field to message, trimming messages and skipping blank keys or messages; for
 * example, {"field_errors":{"email":" taken "}} gives {email=taken}.
 */
internal fun extractBackendFieldErrors(rawBody: String): Map<String, String> {
    return runCatching {
        if (rawBody.isBlank()) return@runCatching emptyMap()
        val json = JSONObject(rawBody)
        val out = linkedMapOf<String, String>()
        // The object form {field: message} takes priority. The array form of {field, message}
        // items is used only if neither key holds an object.
        val objectErrors = json.optJSONObject("field_errors") ?: json.optJSONObject("errors")
        // The object form returns at once even if every entry was blank, so an array under the
        // other key is then never read.
        if (objectErrors != null) {
            val keys = objectErrors.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                val value = objectErrors.optString(key).trim()
                if (key.isNotBlank() && value.isNotBlank()) out[key] = value
            }
            return@runCatching out
        }
        // As with the object form, field_errors is checked before errors.
        val arrayErrors = json.optJSONArray("field_errors") ?: json.optJSONArray("errors")
        if (arrayErrors != null) {
            for (index in 0 until arrayErrors.length()) {
                // Array items that are not JSON objects are skipped.
                val item = arrayErrors.optJSONObject(index) ?: continue
                val field = item.optString("field").trim()
                val message = item.optString("message").trim()
                // A repeated field keeps the last message. A malformed body gives an empty map.
                if (field.isNotBlank() && message.isNotBlank()) out[field] = message
            }
        }
        out
    }.getOrDefault(emptyMap())
}

/**
 * Returns fixed English words rather than string resources, so the output does not follow the app
 * language.
 */
internal fun yesNo(value: Boolean): String = if (value) "yes" else "no"

package com.quatetra.app.state

import android.app.Application
import android.util.Log
import androidx.lifecycle.ViewModel
import com.quatetra.app.R
import com.quatetra.app.network.ApiClient
import com.quatetra.app.network.CapabilityData
import com.quatetra.app.network.ChoirPermissions
import com.quatetra.app.network.ProfileResponse
import com.quatetra.app.ui.canonicalRoleCode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext

class AppStateViewModel(application: Application) : ViewModel() {
    private val ctx: Application = application
    private val _uiState: MutableStateFlow<AppUiState>

    suspend private fun resolveAppState(
        promptChoirSelection: Boolean,
        overrideActiveChoirId: Int
    ): BootstrapPayload {
        val current = _uiState.value
        val token = current.accessToken.trim()
        // Fails with IllegalStateException before any network call when the token is blank after
        // trimming.
        if (token.isBlank()) {
            error("No hay sesion autenticada para resolver el estado.")
        }
        // The token must be set before the first API call below.
        ApiClient.token = token

        // 1) Primary fetch: getMyChoirs()
        val myChoirs = ApiClient.apiService.getMyChoirs()

        // The snapshot is read on the IO dispatcher to keep disk access off the caller's thread.
        val cachedSnapshot = withContext(Dispatchers.IO) {
            loadSnapshot(ctx)
        }

        var permissionsProfile: ProfileResponse? = null
        var planProfile: ProfileResponse? = null
        var capabilities: CapabilityData? = null

        Log.d(
            "AppState",
            "resolveAppState | primary_fetch=getMyChoirs | hasPermissions=${myChoirs.permissions != null} | hasPlan=${myChoirs.plan != null} | snapshotFresh=${cachedSnapshot?.isFresh()} | snapshotMenu=${cachedSnapshot?.menu?.size ?: 0}"
        )

        // 2) Only fetch secondary data if we really don't have workspace permissions from:
        // - getMyChoirs()
        // - local snapshot
        // - current in-memory state
        val hasChoirWorkspace = myChoirs.permissions != null &&
            myChoirs.modules != null &&
            myChoirs.actions != null &&
            !myChoirs.menu.isNullOrEmpty()
        val hasSnapshotWorkspace = cachedSnapshot?.let {
            hasUsableWorkspacePermissions(it.actions, it.modules, it.menu)
        } == true
        val hasMemoryWorkspace = hasUsableWorkspacePermissions(current.actions, current.modules, current.menu)
        // Permissions are fetched only when the response, the snapshot and memory all lack a
        // usable workspace. The response counts only with a non-empty menu.
        val shouldFetchPermissions = !hasChoirWorkspace && !hasSnapshotWorkspace && !hasMemoryWorkspace

        // The plan is fetched only when no source has a plan object and both plan statuses are
        // null or blank.
        val shouldFetchPlan =
            myChoirs.plan == null &&
                cachedSnapshot?.plan == null &&
                current.plan == null &&
                cachedSnapshot?.planStatus.isNullOrBlank() &&
                current.planStatus.isBlank()

        Log.d(
            "AppState",
            "resolveAppState | should_fetch_permissions=$shouldFetchPermissions (choir=${hasChoirWorkspace} snapshot=${hasSnapshotWorkspace} memory=${hasMemoryWorkspace}) | should_fetch_plan=$shouldFetchPlan"
        )

        // coroutineScope returns only after everything started inside has finished, so the three
        // vars are set before they are read below.
        coroutineScope {
            val secondary = loadSecondaryData(
                shouldFetchPermissions = shouldFetchPermissions,
                shouldFetchPlan = shouldFetchPlan
            )
            permissionsProfile = secondary.permissions
            planProfile = secondary.plan
            capabilities = secondary.capabilities
        }

        if (capabilities != null) {
            Log.d(
                "AppState",
                "capabilities fetched | choir=${capabilities.active_choir_id} role=${capabilities.role} is_god=${capabilities.is_god} features=${capabilities.features.keys}"
            )
        }

        // Ids of 0 or less are dropped from the listed choirs. active_choir is appended unfiltered
        // and may duplicate a listed entry.
        val listedChoirs = myChoirs.items()
            .filter { it.resolvedId() > 0 }
        val responseChoirs = buildList {
            addAll(listedChoirs)
            myChoirs.active_choir?.let { add(it) }
        }

        // Previous active choir that the response no longer contains
        val previousActiveChoirId = if (current.activeChoirId > 0) current.activeChoirId else null
        // Non-null only when the previous active id is positive and absent from the response. In
        // that case cached choirs are not merged and the first choir becomes restoredChoirId.
        val previousActiveChoirPreserved = previousActiveChoirId?.takeIf { candidateId ->
            responseChoirs.none { it.resolvedId() == candidateId }
        }

        val effectiveChoirs = buildList {
            addAll(responseChoirs)
            // Only keep cached choirs if the previous active choir is still in the response
            if (previousActiveChoirPreserved == null) {
                // The current active choir and the cached list are appended after the response
                // entries, so duplicates reach normalizeChoirList.
                current.activeChoir?.let { add(it) }
                addAll(current.choirs)
            }
        }
        val choirs = normalizeChoirList(effectiveChoirs, current.activeChoirId, myChoirs.active_choir ?: current.activeChoir)

        val resolvedPreviousActiveChoirId = previousActiveChoirId?.takeIf { candidateId ->
            choirs.any { it.resolvedId() == candidateId }
        }

        // Priority order for resolving activeChoirId:
        // 1) myChoirs.activeChoirId() when positive
        // 2) explicit user selection (overrideActiveChoirId) when listed
        // 3) first listed choir when the previous active choir is missing from the response
        // 4) previous activeChoirId when still listed
        // 5) the only choir, else 0
        var restoredChoirId = if (previousActiveChoirPreserved != null) {
            choirs.firstOrNull()?.resolvedId()?.takeIf { it > 0 }
        } else {
            null
        }
        val explicitChoirSelectionTarget = overrideActiveChoirId.takeIf { candidateId ->
            candidateId > 0 && choirs.any { it.resolvedId() == candidateId }
        }
        if (explicitChoirSelectionTarget != null) {
            restoredChoirId = explicitChoirSelectionTarget
        }
        val backendActiveChoirId = myChoirs.activeChoirId()?.takeIf { it > 0 }
        // The backend's active id beats everything, including an explicit selection.
        // restoredChoirId already holds the override or the first-listed fallback, and the
        // override wins.
        val resolvedActiveChoirId = backendActiveChoirId
            ?: restoredChoirId
            ?: resolvedPreviousActiveChoirId
            ?: if (choirs.size == 1) {
                choirs.first().resolvedId()
            } else {
                0
            }
        // A backend active_choir object wins, even if its id differs from resolvedActiveChoirId.
        val activeChoir = myChoirs.active_choir
            ?: choirs.firstOrNull { it.resolvedId() == restoredChoirId }
            ?: choirs.firstOrNull { it.resolvedId() == resolvedActiveChoirId }
        // Second normalisation, now keyed on the final active id and choir rather than the
        // in-memory id.
        val canonicalChoirs = normalizeChoirList(choirs, resolvedActiveChoirId, activeChoir)
        val canonicalActiveChoir = canonicalChoirs.firstOrNull { it.resolvedId() == resolvedActiveChoirId }
            ?: activeChoir

        // Takes the largest of the backend count, the list size and has_choirs as 1. Example:
        // count 0, empty list, has_choirs true gives 1, so the gate skips onboarding and lands in
        // the single-choir branch.
        val choirsCount = listOf(
            myChoirs.choirsCount(),
            canonicalChoirs.size,
            if (myChoirs.has_choirs == true) 1 else 0
        ).maxOrNull() ?: canonicalChoirs.size
        // First non-blank of post_login_destination and entry_mode, trimmed and lowercased. "
        // Selector " becomes "selector". Neither gives "".
        val destination = listOf(
            myChoirs.post_login_destination,
            myChoirs.entry_mode
        ).firstOrNull { !it.isNullOrBlank() }?.trim()?.lowercase().orEmpty()
        val requiresSelector = myChoirs.effectiveRequiresChoirSelection()
        val selectorRequired = restoredChoirId == null &&
            (requiresSelector || destination == "selector")

        val canEnterHome = myChoirs.can_enter_home == true

        // Branches are tried in order and the first match wins. Incomplete demographics outrank
        // every choir state.
        val gate = when {
            // Perfil incompleto: forzar completado antes de choir/home.
            myChoirs.effectiveNeedsProfileDemographics() -> {
                WorkspaceResolution(
                    gate = AppGate.CompleteProfile,
                    resolvedChoirs = canonicalChoirs,
                    choirsCount = choirsCount,
                    activeChoirId = resolvedActiveChoirId,
                    activeChoir = canonicalActiveChoir,
                    reason = "profile_demographics_required"
                )
            }

            // Sin coros pero con can_enter_home del backend: Home con estado vacío.
            choirsCount <= 0 && canEnterHome -> {
                WorkspaceResolution(
                    gate = AppGate.Ready,
                    resolvedChoirs = emptyList(),
                    choirsCount = choirsCount,
                    activeChoirId = 0,
                    activeChoir = null,
                    reason = "god_home_without_choirs"
                )
            }

            choirsCount <= 0 -> {
                WorkspaceResolution(
                    gate = AppGate.Onboarding,
                    resolvedChoirs = emptyList(),
                    choirsCount = choirsCount,
                    activeChoirId = 0,
                    activeChoir = null,
                    reason = "no_choirs_assigned"
                )
            }

            // Once choirsCount is 1 this matches even with an empty list. onlyChoir is then null
            // and the active id may be 0. The two empty-list branches below therefore only see a
            // count of 2 or more.
            canonicalChoirs.size == 1 || choirsCount == 1 -> {
                val onlyChoir = canonicalChoirs.firstOrNull()
                WorkspaceResolution(
                    gate = AppGate.Ready,
                    resolvedChoirs = canonicalChoirs,
                    choirsCount = choirsCount,
                    activeChoirId = onlyChoir?.resolvedId() ?: resolvedActiveChoirId,
                    activeChoir = onlyChoir ?: canonicalActiveChoir,
                    reason = "single_choir_auto_enter"
                )
            }

            canonicalChoirs.isEmpty() && choirsCount > 0 && (resolvedActiveChoirId > 0 || canEnterHome) -> {
                // Con active_choir_id o can_enter_home pero sin lista de coros: entrar sin selector
                WorkspaceResolution(
                    gate = AppGate.Ready,
                    resolvedChoirs = canonicalChoirs,
                    choirsCount = choirsCount,
                    activeChoirId = resolvedActiveChoirId,
                    activeChoir = canonicalActiveChoir,
                    reason = "active_choir_ready_without_choir_list"
                )
            }

            canonicalChoirs.isEmpty() && choirsCount > 0 -> {
                WorkspaceResolution(
                    gate = AppGate.Error,
                    resolvedChoirs = canonicalChoirs,
                    choirsCount = choirsCount,
                    activeChoirId = 0,
                    activeChoir = null,
                    reason = "choirs_detected_but_list_missing",
                    failureMessage = text(R.string.app_state_workspace_choirs_detected_but_missing)
                )
            }

            restoredChoirId != null -> {
                val restoredChoir = canonicalChoirs.firstOrNull { it.resolvedId() == restoredChoirId }
                WorkspaceResolution(
                    gate = AppGate.Ready,
                    resolvedChoirs = canonicalChoirs,
                    choirsCount = choirsCount,
                    activeChoirId = restoredChoirId,
                    activeChoir = restoredChoir ?: canonicalActiveChoir,
                    reason = "requested_choir_ready"
                )
            }

            // && binds tighter than ||, so selectorRequired alone forces the selector. The login
            // prompt applies only with more than one choir. restoredChoirId is always null here,
            // because the branch above returns first.
            selectorRequired || promptChoirSelection && canonicalChoirs.size > 1 -> {
                WorkspaceResolution(
                    gate = AppGate.SelectChoir,
                    resolvedChoirs = canonicalChoirs,
                    choirsCount = choirsCount,
                    activeChoirId = resolvedActiveChoirId,
                    activeChoir = canonicalActiveChoir,
                    reason = if (selectorRequired) {
                        "backend_requires_choir_selection"
                    } else {
                        "prompt_selection_after_login"
                    }
                )
            }

            resolvedActiveChoirId > 0 -> {
                WorkspaceResolution(
                    gate = AppGate.Ready,
                    resolvedChoirs = canonicalChoirs,
                    choirsCount = choirsCount,
                    activeChoirId = resolvedActiveChoirId,
                    activeChoir = canonicalActiveChoir,
                    reason = "active_choir_ready"
                )
            }

            else -> {
                WorkspaceResolution(
                    gate = AppGate.SelectChoir,
                    resolvedChoirs = canonicalChoirs,
                    choirsCount = choirsCount,
                    activeChoirId = 0,
                    activeChoir = null,
                    reason = "multiple_choirs_without_active_selection"
                )
            }
        }

        Log.d(
            "AppState",
            "resolveAppState | secondary_fetch permissions=${permissionsProfile != null} plan=${planProfile != null}"
        )

        // The active choir's role wins over the stored role. With neither, the role is "".
        val resolvedRole = when {
            !canonicalActiveChoir?.role.isNullOrBlank() -> canonicalRoleCode(canonicalActiveChoir?.role)
            current.userRole.isNotBlank() -> canonicalRoleCode(current.userRole)
            else -> ""
        }

        // Order: network profile, choir response, active choir object (permissions only),
        // snapshot, memory.
        val mergedPermissions = permissionsProfile?.permissions
            ?: myChoirs.permissions
            ?: canonicalActiveChoir?.permissions
            ?: cachedSnapshot?.permissions
            ?: current.permissions
        val mergedActions = permissionsProfile?.actions
            ?: myChoirs.actions
            ?: cachedSnapshot?.actions
            ?: current.actions
        val mergedModules = permissionsProfile?.modules
            ?: myChoirs.modules
            ?: cachedSnapshot?.modules
            ?: current.modules
        // A non-null response menu wins even when empty. Only empty snapshot and memory menus are
        // skipped.
        val mergedMenu = permissionsProfile?.menu
            ?: myChoirs.menu
            ?: cachedSnapshot?.menu?.takeIf { it.isNotEmpty() }
            ?: current.menu.takeIf { it.isNotEmpty() }
            ?: emptyList()
        val mergedPlan = planProfile?.plan
            ?: myChoirs.plan
            ?: cachedSnapshot?.plan
            ?: current.plan
        val mergedPlanStatus = planProfile?.plan_status
            ?: myChoirs.plan_status
            ?: cachedSnapshot?.planStatus
            ?: current.planStatus

        val activePermissionsSnapshot = mergedPermissions
        Log.d(
            "AppState",
            "resolveAppState | activeChoirId=${canonicalActiveChoir?.resolvedId() ?: gate.activeChoirId} | resolvedRole=$resolvedRole | permissions=$activePermissionsSnapshot"
        )
        val permissionsSource = when {
            permissionsProfile?.permissions != null -> "network/permissions"
            myChoirs.permissions != null -> "choir_response"
            canonicalActiveChoir?.permissions != null -> "choir_object"
            // Log label only. A snapshot equal to the default ChoirPermissions() is reported as
            // memory, though mergedPermissions still takes it.
            cachedSnapshot?.permissions != null && cachedSnapshot.permissions != ChoirPermissions() -> "snapshot"
            else -> "memory"
        }
        val planSource = when {
            planProfile?.plan != null -> "network/plan"
            myChoirs.plan != null -> "choir_response"
            cachedSnapshot?.plan != null -> "snapshot"
            else -> "memory"
        }
        Log.d(
            "AppState",
            "bootstrap_state choirsCount=${gate.choirsCount} listedChoirs=${canonicalChoirs.size} activeChoirId=${gate.activeChoirId} gate=${gate.gate} reason=${gate.reason} | perm_src=$permissionsSource plan_src=$planSource"
        )

        // The payload carries resolvedActiveChoirId, not gate.activeChoirId. The two differ when a
        // branch sets 0 (onboarding, missing list) or the single-choir branch substitutes its own
        // id.
        val effectiveActiveChoirId = resolvedActiveChoirId
        return BootstrapPayload(
            userId = current.userId,
            userName = current.userName,
            userEmail = current.userEmail,
            profilePhotoUri = current.profilePhotoUri,
            userRole = resolvedRole,
            choirs = canonicalChoirs,
            choirsCount = gate.choirsCount,
            activeChoirId = effectiveActiveChoirId,
            activeChoir = canonicalActiveChoir,
            permissions = mergedPermissions,
            actions = mergedActions,
            modules = mergedModules,
            menu = mergedMenu.filter { it.id?.isNotBlank() == true },
            planStatus = mergedPlanStatus.orEmpty(),
            plan = mergedPlan,
            capabilities = capabilities ?: current.capabilities,
            gate = gate
        )
    }
}

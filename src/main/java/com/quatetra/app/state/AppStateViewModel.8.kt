package com.quatetra.app.state

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quatetra.app.network.ActiveChoirRequest
import com.quatetra.app.network.ApiClient
import com.quatetra.app.network.Choir
import com.quatetra.app.network.ChoirResponse
import com.quatetra.app.ui.canonicalRoleCode
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class AppStateViewModel : ViewModel() {

    private val _uiState = MutableStateFlow(AppUiState())

    private suspend fun applyResolvedPayload(
        payload: BootstrapPayload,
        navigateHomeAfterReady: Boolean,
        allowRemoteActivation: Boolean = true,
        preserveVisibleWorkspace: Boolean = false,
        preferredChoirId: Int = 0,
        workspaceMessage: String? = null,
        workspaceRecoveryNoticeMessage: String? = null,
        workspaceRecoveryNoticeKey: String? = null
    ) {
        val resolution = payload.resolution
        val currentState = _uiState.value
        // Onboarding here needs both zero choirs and the Onboarding gate. The Onboarding gate with
        // choirs present still forces id 0 below but keeps the list.
        val isOnboarding = resolution.choirsCount <= 0 && resolution.gate == AppGate.Onboarding
        val resolvedChoirs = normalizeChoirList(
            source = payload.choirs,
            activeChoirId = resolution.activeChoirId,
            fallbackActiveChoir = payload.activeChoir
        )
        val matchedActiveChoir = resolvedChoirs.firstOrNull { it.resolvedId() == resolution.activeChoirId }
            ?: payload.activeChoir
        val effectiveActiveChoirId: Int = when {
            isOnboarding -> 0
            resolution.gate == AppGate.Onboarding -> 0
            resolution.activeChoirId > 0 -> resolution.activeChoirId
            matchedActiveChoir != null && matchedActiveChoir.resolvedId() > 0 -> matchedActiveChoir.resolvedId()
            resolvedChoirs.size == 1 -> resolvedChoirs.first().resolvedId()
            else -> 0
        }
        val finalChoirs = when {
            isOnboarding -> emptyList()
            // An empty incoming list keeps the current choirs instead of clearing them, except
            // during onboarding.
            resolvedChoirs.isNotEmpty() -> resolvedChoirs
            else -> currentState.choirs
        }
        // A preferred id is ignored unless it matches a choir in finalChoirs.
        val preferredResolvedChoirId = preferredChoirId.takeIf { it > 0 && finalChoirs.any { choir -> choir.resolvedId() == it } }
        // The order is the resolved id, then the preferred id, then the pending or current choir
        // when preserving the workspace, then the only choir. For example, no resolved id, no
        // preferred id and the list [7] gives 7.
        val finalEffectiveActiveChoirId = when {
            isOnboarding -> 0
            resolution.gate == AppGate.Onboarding -> 0
            effectiveActiveChoirId > 0 -> effectiveActiveChoirId
            preferredResolvedChoirId != null -> preferredResolvedChoirId
            preserveVisibleWorkspace && currentState.pendingChoirId > 0 -> currentState.pendingChoirId
            preserveVisibleWorkspace && currentState.activeChoirId > 0 -> currentState.activeChoirId
            finalChoirs.size == 1 -> finalChoirs.first().resolvedId()
            else -> 0
        }
        val activeChoir = when {
            isOnboarding -> null
            else -> finalChoirs.firstOrNull { it.resolvedId() == finalEffectiveActiveChoirId }
                ?: matchedActiveChoir
                ?: payload.activeChoir
                ?: currentState.activeChoir
        }
        val nextGate = when {
            isOnboarding -> AppGate.Onboarding
            resolution.gate == AppGate.Onboarding -> AppGate.Onboarding
            resolution.gate == AppGate.CompleteProfile -> AppGate.CompleteProfile
            // Preserving the visible workspace promotes any other gate to Ready once a choir is
            // chosen. It never overrides Onboarding or CompleteProfile.
            preserveVisibleWorkspace &&
                finalEffectiveActiveChoirId > 0 -> AppGate.Ready
            else -> resolution.gate
        }
        // The call is made only when the backend's active choir differs from the locally resolved
        // one. This avoids a redundant request when they already agree.
        if (allowRemoteActivation &&
            resolution.gate == AppGate.Ready &&
            finalEffectiveActiveChoirId > 0 &&
            payload.backendActiveChoirId != finalEffectiveActiveChoirId
        ) {
            // A failed activation is only logged. Execution falls through and applies the unmerged
            // payload with the locally chosen choir.
            runCatching {
                ApiClient.apiService.setActiveChoir(ActiveChoirRequest(choirId = finalEffectiveActiveChoirId))
            }.onSuccess { activationResponse ->
                // Usa la respuesta de activación directamente
                val merged = mergeActivationResponse(payload, activationResponse, finalEffectiveActiveChoirId)
                // Recursing with allowRemoteActivation = false means at most one activation call
                // per resolution. preferredChoirId carries the activated id forward in case the
                // merged resolution does not yield it.
                applyResolvedPayload(
                    payload = merged,
                    navigateHomeAfterReady = navigateHomeAfterReady,
                    allowRemoteActivation = false,
                    preserveVisibleWorkspace = preserveVisibleWorkspace,
                    preferredChoirId = finalEffectiveActiveChoirId,
                    workspaceMessage = workspaceMessage,
                    workspaceRecoveryNoticeMessage = workspaceRecoveryNoticeMessage,
                    workspaceRecoveryNoticeKey = workspaceRecoveryNoticeKey
                )
                // This skips the state update below, so only the merged payload is applied.
                return
            }.onFailure { error ->
                Log.w(
                    "AppState",
                    "remote_choir_activation_failed choirId=$finalEffectiveActiveChoirId message=${error.message.orEmpty()}",
                    error
                )
            }
        }
        updateState {
            it.copy(
                bootstrapLoading = false,
                bootstrapMessage = workspaceMessage ?: resolution.message,
                gate = nextGate,
                workspaceReady = nextGate == AppGate.Ready,
                requiresChoirSelection = resolution.requiresChoirSelection || (finalChoirs.size > 1 && finalEffectiveActiveChoirId <= 0),
                choirs = finalChoirs,
                choirsCount = maxOf(payload.choirsCount, resolution.choirsCount, finalChoirs.size),
                activeChoirId = finalEffectiveActiveChoirId,
                pendingChoirId = resolution.pendingChoirId,
                pendingAssignment = resolution.pendingAssignment,
                activeChoir = activeChoir,
                activeWorkspaceLabel = when (nextGate) {
                    AppGate.Onboarding -> "Workspace"
                    AppGate.CompleteProfile -> "Completar perfil"
                    else -> resolveWorkspaceLabel(
                        preferredLabel = null,
                        activeChoir = activeChoir,
                        hasExplicitChoirSelection = finalEffectiveActiveChoirId > 0
                    )
                },
                menu = payload.menu,
                modules = payload.modules,
                actions = payload.actions,
                permissions = payload.permissions,
                profileChoices = payload.profileChoices,
                plan = payload.plan,
                planStatus = payload.planStatus,
                planRequiresUpgrade = payload.planRequiresUpgrade,
                planDaysLeft = payload.planDaysLeft,
                planExpiresAt = payload.planExpiresAt,
                currentPlanTitle = payload.currentPlanTitle,
                profileMember = payload.profileMember ?: it.profileMember,
                dashboard = payload.dashboard,
                profileSummary = payload.profileSummary,
                profileRefreshedAtMillis = payload.profileRefreshedAtMillis,
                userRole = payload.userRole ?: resolution.userRole,
                selectedBottomTabId = if (navigateHomeAfterReady) BOTTOM_TAB_HOME_ID else it.selectedBottomTabId,
                selectedMenuItemId = null,
                sessionActive = nextGate == AppGate.Ready,
                sessionJustConfirmed = false,
                protectedToastMessage = null,
                authMessage = workspaceRecoveryNoticeMessage,
                authMessageKey = workspaceRecoveryNoticeKey ?: workspaceRecoveryNoticeMessage,
                authError = payload.bootstrapError,
                homeWarmupComplete = false
            )
        }
        // Both persists read _uiState after the update, so they store the new state.
        persistSession(_uiState.value)
        persistWorkspaceSnapshot(_uiState.value)
        // Warmup runs in its own coroutine. homeWarmupComplete was reset to false above and turns
        // true only after the preload finishes.
        if (nextGate == AppGate.Ready && finalEffectiveActiveChoirId > 0) {
            viewModelScope.launch {
                preloadHomeDependencies(userRole = _uiState.value.userRole)
                updateState { it.copy(homeWarmupComplete = true, bootRestoring = false) }
            }
        }
    }

    // Combina la respuesta de activación con el payload existente.
    // Si un campo clave viene nulo lo conserva del payload previo.
    private fun mergeActivationResponse(
        payload: BootstrapPayload,
        r: ChoirResponse,
        activatedChoirId: Int
    ): BootstrapPayload {
        // Resolver active_choir: del response si viene, o buscar en items por id
        val resolvedActiveChoir = r.active_choir
            ?: r.items().firstOrNull { it.resolvedId() == activatedChoirId }
            ?: payload.choirs.firstOrNull { it.resolvedId() == activatedChoirId }
            ?: payload.activeChoir

        // Without a resolvable choir the payload is returned unchanged. The caller still
        // re-applies it, with activation disabled.
        if (resolvedActiveChoir == null) {
            Log.w("AppState", "mergeActivationResponse | choir not resolved for id=$activatedChoirId - using original payload as-is")
            return payload
        }

        // Entries with a non-positive id are dropped. If none remain, the previous payload's
        // choirs are used instead.
        val responseChoirs = r.items().filter { it.resolvedId() > 0 }
        val mergedList = mutableListOf<Choir>().apply {
            if (responseChoirs.isNotEmpty()) {
                addAll(responseChoirs)
            } else {
                addAll(payload.choirs)
            }
            r.active_choir?.let { add(it) }
            // The resolved active choir is appended even if already present, so the list passed to
            // normalizeChoirList always contains it.
            add(resolvedActiveChoir)
        }

        val normalizedChoirs = normalizeChoirList(
            source = mergedList,
            activeChoirId = activatedChoirId,
            fallbackActiveChoir = resolvedActiveChoir
        )

        val resolvedPermissions = r.permissions ?: payload.permissions
        val resolvedActions = r.actions ?: payload.actions
        val resolvedModules = r.modules ?: payload.modules
        // Menu entries without an id are dropped. If nothing is left, the previous menu is kept.
        val resolvedMenu = r.menu?.filter { !it.id.isNullOrBlank() }?.takeIf { it.isNotEmpty() } ?: payload.menu
        val resolvedPlan = r.plan ?: payload.plan
        val resolvedPlanStatus = r.plan_status?.takeIf { it.isNotBlank() } ?: payload.planStatus
        // The role comes from the activated choir. A null or blank role falls back to the
        // payload's role.
        val resolvedUserRole = resolvedActiveChoir.role?.takeIf { it.isNotBlank() }?.canonicalRoleCode() ?: payload.userRole
        val resolvedChoirsCount = maxOf(r.choirsCount(), normalizedChoirs.size, payload.choirsCount)

        Log.d("AppState", "mergeActivationResponse | activatedChoirId=$activatedChoirId | overwrote_permissions=${r.permissions != null} | overwrote_actions=${r.actions != null} | overwrote_modules=${r.modules != null} | overwrote_menu=${!r.menu.isNullOrEmpty()} | overwrote_plan=${r.plan != null}")

        // The resolution is updated too, so the recursive apply sees activatedChoirId as
        // resolution.activeChoirId.
        return payload.copy(
            userRole = resolvedUserRole,
            choirs = normalizedChoirs,
            choirsCount = resolvedChoirsCount,
            activeChoirId = activatedChoirId,
            activeChoir = resolvedActiveChoir,
            permissions = resolvedPermissions,
            actions = resolvedActions,
            modules = resolvedModules,
            menu = resolvedMenu,
            planStatus = resolvedPlanStatus,
            plan = resolvedPlan,
            resolution = payload.resolution.copy(
                choirs = normalizedChoirs,
                choirsCount = resolvedChoirsCount,
                activeChoirId = activatedChoirId,
                activeChoir = resolvedActiveChoir
            )
        )
    }
}

/*
 * Fetches Android upgrade options, turns the response into a display snapshot and publishes one
 * PlansUiState at a time. load resets the state to Loading, runs the request in viewModelScope and
 * maps failures, unsuccessful responses and missing purchase permission into Error, Unavailable,
 * Empty or Content. The builders below convert the current plan, its usage, limits and
 * capabilities into rows, then resolve a visual state for each bundle and add-on. When the server
 * state does not settle that, they fall back to loose token matching against the current plan.
 * Sizes are labelled in MB or GB, and non-positive limits show as unlimited.
 */
package com.quatetra.app.screens

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quatetra.app.network.ApiClient
import com.quatetra.app.network.CapabilityData
import com.quatetra.app.network.WorkspacePlan
import java.io.IOException
import kotlin.math.ceil
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import retrofit2.HttpException

class PlansViewModel : ViewModel() {
    /**
     * Starts as Loading, so collectors see a loading state before the first load call finishes.
     */
    private val _uiState = MutableStateFlow<PlansUiState>(PlansUiState.Loading)
    val uiState: StateFlow<PlansUiState> = _uiState.asStateFlow()
    /**
     * Holds the latest request so load can cancel it; only the newest launch may write the state.
     */
    private var loadJob: Job? = null

    /**
     * Each call shows Loading at once, even over a previous result, then settles to exactly one of
     * Error, Unavailable, Empty or Content unless a newer call cancels it first.
     */
    fun load(plan: WorkspacePlan?, planStatus: String, capabilities: CapabilityData?) {
        _uiState.value = PlansUiState.Loading

        // A reload replaces the request still running, whose answer would overwrite the newer one.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            // runCatching turns any failure of the request into a value, including a cancellation
            // thrown while suspended, so the check below is needed to keep a cancelled job from
            // reporting that as an error.
            val optionsResult = runCatching { ApiClient.getAndroidUpgradeOptions() }
            // Throws if a newer load cancelled this job, so a stale success or failure never
            // reaches the state.
            ensureActive()
            // Transport and parsing failures become Error with whatever toUserMessage extracts,
            // which may be null.
            optionsResult.exceptionOrNull()?.let { error ->
                _uiState.value = PlansUiState.Error(error.toUserMessage())
                return@launch
            }

            val response = optionsResult.getOrThrow()
            // A null success flag counts as failure, and a missing current plan is rejected here
            // because toSnapshot requires it; a blank server message becomes null.
            if (response.success != true || response.current == null) {
                _uiState.value = PlansUiState.Error(response.message?.takeIf { it.isNotBlank() })
                return@launch
            }

            val snapshot = response.toSnapshot()
            logPlanProductStates(snapshot)
            // Order matters: without permission to manage purchases the screen is Unavailable even
            // when products exist. Empty needs both lists empty, and the recommendation is not in
            // bundles, so a single recommended product with no add-ons still yields Empty.
            _uiState.value = when {
                !snapshot.canManagePurchases -> PlansUiState.Unavailable()
                snapshot.bundles.isEmpty() && snapshot.addOns.isEmpty() -> PlansUiState.Empty()
                else -> PlansUiState.Content(snapshot)
            }
        }
    }
}

private const val PLANS_VIEWMODEL_TAG = "MF_PlansViewModel"
private const val PLANS_LABELS_TAG = "MF_PlansLabels"

/**
 * Throws IllegalArgumentException when current is null, so callers check it first, as load does.
 * The recommended product is looked up by product_id, then by bundle_key, with blank ids treated
 * as absent; it gets RECOMMENDED state and the recommendation reason as subtitle.
 */
internal fun AndroidUpgradeOptionsResponse.toSnapshot(): AndroidUpgradeOptionsSnapshot {
    val current = requireNotNull(current)
    val preselectedProduct = recommendation
        ?.let { recommendation ->
            products.firstOrNull { product ->
                product.product_id?.takeIf { it.isNotBlank() } == recommendation.product_id?.takeIf { it.isNotBlank() }
            } ?: products.firstOrNull { product ->
                product.bundle_key?.takeIf { it.isNotBlank() } == recommendation.bundle_key?.takeIf { it.isNotBlank() }
            }
        }

    // Bundles drop every product whose product_id and bundle_key both equal the recommended one's.
    // Billing readiness and purchase permission are true only for an explicit true.
    return AndroidUpgradeOptionsSnapshot(
        currentPlan = current.toCurrentPlan(),
        usage = current.toUsageItems(),
        capabilities = current.capabilities.toCapabilityItems(),
        recommendation = preselectedProduct?.toPlanProduct(current, forceRecommended = true, recommendationReason = recommendation?.reason),
        bundles = products
            .filterNot { product ->
                preselectedProduct != null &&
                    product.product_id == preselectedProduct.product_id &&
                    product.bundle_key == preselectedProduct.bundle_key
            }
            .map { product -> product.toPlanProduct(current) },
        addOns = addons.map { addon -> addon.toPlanProduct(current) },
        billingClientReady = billing?.purchase_enabled == true,
        canManagePurchases = context?.can_manage_purchases == true,
        billingProvider = billing?.provider,
        billingMessage = billing?.message
    )
}

/**
 * Display name falls back from a non-blank plan_name to a non-blank plan_key, then to plan_code or
 * an empty string.
 */
private fun AndroidCurrentPlanResponse.toCurrentPlan(): CurrentAndroidPlan {
    return CurrentAndroidPlan(
        planKey = plan_key,
        planCode = plan_code,
        name = plan_name?.takeIf { it.isNotBlank() } ?: plan_key?.takeIf { it.isNotBlank() } ?: plan_code.orEmpty(),
        status = status.orEmpty(),
        billingSource = source,
        limits = limits.toLimitItems()
    )
}

private fun AndroidPlanLimitsResponse?.toLimitItems(): List<PlanLimitItem> {
    // A missing limits object yields no rows; otherwise four rows in fixed order (singers,
    // storage, choirs, assistants), with the code reused as the label.
    val limits = this ?: return emptyList()
    return listOf(
        PlanLimitItem(
            code = "singers",
            label = "singers",
            valueLabel = limits.singers.toLimitLabel()
        ),
        PlanLimitItem(
            code = "storage_mb",
            label = "storage_mb",
            valueLabel = limits.storage_mb.toStorageLabel()
        ),
        PlanLimitItem(
            code = "choirs",
            label = "choirs",
            valueLabel = limits.choirs.toLimitLabel()
        ),
        PlanLimitItem(
            code = "assistants",
            label = "assistants",
            valueLabel = limits.assistants.toLimitLabel()
        )
    )
}

private fun AndroidCurrentPlanResponse.toUsageItems(): List<PlanUsageItem> {
    // No usage data means no usage rows, even when limits exist. If only limits are null, each
    // limit label shows "0", or "0 MB" for storage.
    val usageStats = usage ?: return emptyList()
    val currentLimits = limits
    return listOf(
        PlanUsageItem(
            code = "singers",
            label = "singers",
            usedLabel = usageStats.singers.toUsageLabel(),
            limitLabel = currentLimits?.singers.toLimitLabel(),
            detail = "usage_singers",
            state = AndroidPlanProductState.CURRENT
        ),
        PlanUsageItem(
            code = "storage_mb",
            label = "storage_mb",
            usedLabel = usageStats.storage_mb.toStorageLabel(),
            limitLabel = currentLimits?.storage_mb.toStorageLabel(),
            detail = "usage_storage",
            state = AndroidPlanProductState.CURRENT
        ),
        PlanUsageItem(
            code = "choirs",
            label = "choirs",
            usedLabel = usageStats.choirs.toUsageLabel(),
            limitLabel = currentLimits?.choirs.toLimitLabel(),
            detail = "usage_choirs",
            state = AndroidPlanProductState.CURRENT
        ),
        PlanUsageItem(
            code = "assistants",
            label = "assistants",
            usedLabel = usageStats.assistants.toUsageLabel(),
            limitLabel = currentLimits?.assistants.toLimitLabel(),
            detail = "usage_assistants",
            state = AndroidPlanProductState.CURRENT
        )
    )
}

/**
 * Returns four items for a non-null object; a flag counts as included only when it is explicitly
 * true.
 */
private fun AndroidCapabilitiesResponse?.toCapabilityItems(): List<PlanCapabilityItem> {
    val caps = this ?: return emptyList()
    return listOf(
        PlanCapabilityItem(
            code = "agenda_base",
            label = "agenda_base",
            detail = "capability_detail",
            state = if (caps.agenda_base == true || caps.agenda == true) {
                AndroidPlanProductState.INCLUDED
            } else {
                AndroidPlanProductState.UPGRADE
            }
        ),
        PlanCapabilityItem(
            code = "attendance_qr",
            label = "attendance_qr",
            detail = "capability_detail",
            state = if (caps.attendance_qr == true) {
                AndroidPlanProductState.INCLUDED
            } else {
                AndroidPlanProductState.UPGRADE
            }
        ),
        PlanCapabilityItem(
            code = "agenda_plus",
            label = "agenda_plus",
            detail = "capability_detail",
            state = if (caps.agenda_plus == true) {
                AndroidPlanProductState.INCLUDED
            } else {
                AndroidPlanProductState.UPGRADE
            }
        ),
        PlanCapabilityItem(
            code = "notifications_push",
            label = "notifications_push",
            detail = "capability_detail",
            state = if (caps.notifications_push == true) {
                AndroidPlanProductState.INCLUDED
            } else {
                AndroidPlanProductState.UPGRADE
            }
        )
    )
}

private fun AndroidProductResponse.toPlanProduct(
    current: AndroidCurrentPlanResponse,
    forceRecommended: Boolean = false,
    recommendationReason: String? = null
): AndroidPlanProduct {
    // code prefers a non-blank bundle_key over product_id; a non-blank recommendation reason
    // replaces the description as subtitle.
    val visualState = resolveProductVisualState(current, forceRecommended)
    return AndroidPlanProduct(
        code = bundle_key?.takeIf { it.isNotBlank() } ?: product_id.orEmpty(),
        productId = product_id,
        title = name.orEmpty(),
        subtitle = recommendationReason?.takeIf { it.isNotBlank() } ?: description.orEmpty(),
        priceLabel = "",
        badgeLabel = badge,
        rawState = state,
        state = visualState,
        kind = kind,
        available = available,
        capabilities = buildProductCapabilityItems(capabilities, benefits),
        limits = limits.toLimitItems()
    )
}

/**
 * Benefits are numbered after blanks are removed and, unlike bundles, never fall back to
 * capability flags; add-ons carry no limit rows.
 */
private fun AndroidAddonResponse.toPlanProduct(current: AndroidCurrentPlanResponse): AndroidPlanProduct {
    val visualState = resolveAddonVisualState(current)
    return AndroidPlanProduct(
        code = addon_key?.takeIf { it.isNotBlank() } ?: product_id.orEmpty(),
        productId = product_id,
        title = name.orEmpty(),
        subtitle = description.orEmpty(),
        priceLabel = "",
        badgeLabel = badge,
        rawState = state,
        state = visualState,
        kind = kind,
        available = available,
        capabilities = benefits.filter { it.isNotBlank() }.mapIndexed { index, benefit ->
            PlanCapabilityItem(
                code = "benefit_$index",
                label = benefit,
                detail = "",
                state = AndroidPlanProductState.UPGRADE
            )
        },
        limits = emptyList()
    )
}

/**
 * A forced recommendation wins. Otherwise the server state is used unless it maps to UNAVAILABLE;
 * then the product's identifiers are compared with the current plan, and after that checked for
 * signs of being a real product.
 */
private fun AndroidProductResponse.resolveProductVisualState(
    current: AndroidCurrentPlanResponse,
    forceRecommended: Boolean
): AndroidPlanProductState {
    if (forceRecommended) {
        return AndroidPlanProductState.RECOMMENDED
    }
    val normalized = AndroidPlanProductState.fromApi(this.state)
    if (normalized != AndroidPlanProductState.UNAVAILABLE) {
        return normalized
    }
    val statuses = listOfNotNull(bundle_key, product_id, name, kind)
    // Matching is by substring in either direction after normalizing: a bundle_key of
    // "Plan-Premium" becomes "plan_premium", which contains a current plan_key of "premium", so
    // the product is marked CURRENT.
    if (statuses.any { token -> token.matchesCurrentPlan(current) }) {
        return AndroidPlanProductState.CURRENT
    }
    val hasClearProductData = listOf(product_id, bundle_key).any { !it.isNullOrBlank() }
    val looksLikeProduct = kind.containsAnyToken("subscription", "bundle", "plan", "product")
    // Any one hint is enough to offer it as an upgrade: an explicit available flag, a non-blank
    // id, or a kind mentioning subscription, bundle, plan or product.
    return if (available == true || hasClearProductData || looksLikeProduct) {
        AndroidPlanProductState.UPGRADE
    } else {
        AndroidPlanProductState.UNAVAILABLE
    }
}

/**
 * An add-on never comes out CURRENT or RECOMMENDED: a server CURRENT is shown as INCLUDED, and
 * ADDON, UPGRADE and RECOMMENDED all collapse into ADDON.
 */
private fun AndroidAddonResponse.resolveAddonVisualState(
    current: AndroidCurrentPlanResponse
): AndroidPlanProductState {
    val normalized = AndroidPlanProductState.fromApi(this.state)
    if (normalized in setOf(
            AndroidPlanProductState.INCLUDED,
            AndroidPlanProductState.CURRENT,
            AndroidPlanProductState.DOWNGRADE_NOT_AVAILABLE_IN_APP,
            AndroidPlanProductState.CONTACT_SUPPORT
        )
    ) {
        return if (normalized == AndroidPlanProductState.CURRENT) AndroidPlanProductState.INCLUDED else normalized
    }
    if (normalized in setOf(
            AndroidPlanProductState.ADDON,
            AndroidPlanProductState.UPGRADE,
            AndroidPlanProductState.RECOMMENDED
        )
    ) {
        return AndroidPlanProductState.ADDON
    }
    val probes = listOfNotNull(addon_key, product_id, name, kind)
    // Only active add-ons of the current plan count; a match against an inactive one falls through
    // to the checks below.
    if (current.addons.any { currentAddon ->
            currentAddon.active == true && probes.any { token -> token.matchesCurrentAddon(currentAddon) }
        }
    ) {
        return AndroidPlanProductState.INCLUDED
    }
    val hasClearAddonData = listOf(product_id, addon_key).any { !it.isNullOrBlank() }
    val looksLikeAddon = kind.containsAnyToken("addon", "extra", "storage", "assistant", "singer", "attendance", "agenda")
    // States other than UNAVAILABLE pass through unchanged. UNAVAILABLE becomes ADDON when
    // available is true, an id is present, or kind mentions a known add-on word such as storage or
    // agenda.
    return when {
        normalized == AndroidPlanProductState.UNAVAILABLE && (available == true || hasClearAddonData || looksLikeAddon) -> {
            AndroidPlanProductState.ADDON
        }
        else -> normalized
    }
}

private fun String?.containsAnyToken(vararg tokens: String): Boolean {
    // Null or blank text matches nothing. Tokens are plain substrings, so a kind of
    // "Storage-Extra" normalizes to "storage_extra" and matches both storage and extra.
    val normalized = normalizedPlanToken()
    if (normalized.isBlank()) return false
    return tokens.any { normalized.contains(it) }
}

private fun String.matchesCurrentPlan(current: AndroidCurrentPlanResponse): Boolean {
    val token = normalizedPlanToken()
    if (token.isBlank()) return false
    // Blank candidates are skipped because an empty string is contained in every token and would
    // match anything.
    return listOfNotNull(current.plan_key, current.plan_code, current.plan_name)
        .map { it.normalizedPlanToken() }
        .any { candidate ->
            candidate.isNotBlank() && (token == candidate || token.contains(candidate) || candidate.contains(token))
        }
}

private fun String.matchesCurrentAddon(addon: AndroidCurrentAddonResponse): Boolean {
    val token = normalizedPlanToken()
    if (token.isBlank()) return false
    // Compares against the current add-on's key and name in the same loose way as
    // matchesCurrentPlan.
    return listOfNotNull(addon.key, addon.name)
        .map { it.normalizedPlanToken() }
        .any { candidate ->
            candidate.isNotBlank() && (token == candidate || token.contains(candidate) || candidate.contains(token))
        }
}

// Lowercases and turns dashes and spaces into underscores so identifiers compare loosely.
private fun String?.normalizedPlanToken(): String {
    return orEmpty().trim().lowercase().replace('-', '_').replace(' ', '_')
}

private fun buildProductCapabilityItems(
    capabilities: AndroidCapabilitiesResponse?,
    benefits: List<String>
): List<PlanCapabilityItem> {
    // Codes are indexed after blanks are dropped, so benefits "A", " ", "B" give benefit_0 and
    // benefit_1.
    val explicitBenefits = benefits
        .filter { it.isNotBlank() }
        .mapIndexed { index, benefit ->
            PlanCapabilityItem(
                code = "benefit_$index",
                label = benefit,
                detail = "",
                state = AndroidPlanProductState.UPGRADE
            )
        }
    // Capability flags are used only when there is no benefit text, and then only the included
    // ones, so a product without either shows no items.
    return explicitBenefits.ifEmpty {
        capabilities
            .toCapabilityItems()
            .filter { it.state == AndroidPlanProductState.INCLUDED }
    }
}

private fun Int?.toUsageLabel(): String {
    // Null and negative counts both show as "0".
    return (this ?: 0).coerceAtLeast(0).toString()
}

private fun Int?.toLimitLabel(): String {
    return when {
        // A missing limit shows "0", while zero or a negative value means no limit.
        this == null -> "0"
        this <= 0 -> "unlimited"
        else -> toString()
    }
}

private fun Int?.toStorageLabel(): String {
    val value = this ?: return "0 MB"
    if (value <= 0) return "unlimited"
    if (value < 1024) return "$value MB"
    // Rounds up to one decimal: 1100 MB is 1.074 GB, and times ten that is 10.74, which ceils to
    // 11, giving "1.1 GB". 2048 MB gives 2.0, printed as "2 GB".
    val gb = ceil((value / 1024.0) * 10.0) / 10.0
    return if (gb % 1.0 == 0.0) {
        "${gb.toInt()} GB"
    } else {
        "$gb GB"
    }
}

/**
 * Prefers a non-blank message that ApiClient parses from the error. HTTP and I/O failures without
 * one yield null, and any other throwable falls back to its own non-blank message.
 */
internal fun Throwable.toUserMessage(): String? {
    val apiMessage = ApiClient.parseApiMessageError(this)?.message?.takeIf { it.isNotBlank() }
    if (!apiMessage.isNullOrBlank()) return apiMessage

    return when (this) {
        is HttpException -> null
        is IOException -> null
        else -> message?.takeIf { it.isNotBlank() }
    }
}

internal fun logPlanProductStates(snapshot: AndroidUpgradeOptionsSnapshot) {
}

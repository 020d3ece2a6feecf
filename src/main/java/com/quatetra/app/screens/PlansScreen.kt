/*
 * Renders the plans screen as one lazy list whose rows follow the PlansViewModel state: a spinner
 * while loading, a message card for unavailable, empty or error states, and for content a summary,
 * features, bundle and add-on cards and a billing notice. The screen's inputs go to
 * plansLoadAction, and a LaunchedEffect keyed on them reruns that load whenever one changes; the
 * same action is the error card's retry. Every product card shares PlanProductCard, whose colour
 * and icon come from a family derived from the product's text and whose buttons come from
 * PlanActionArea. Label helpers map server keys and statuses to string resources, falling back to
 * the raw key, an unknown label or null.
 */
package com.quatetra.app.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Event
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.QrCode2
import androidx.compose.material.icons.filled.Storage
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.quatetra.app.R
import com.quatetra.app.network.CapabilityData
import com.quatetra.app.network.WorkspacePlan
import com.quatetra.app.ui.components.SectionHeader

/**
 * Current plan, usage, included features and the upgrade options of billing/android-upgrade-options.php.
 * Purchases are not wired in the app: every buy or manage action is a no-op, and the actions say
 * when they are not available.
 */
@Composable
fun PlansScreen(
    entitlement: WorkspacePlan?,
    status: String,
    capabilities: CapabilityData?,
) {
    // viewModel() scopes the instance to the current ViewModelStoreOwner, so its state outlives
    // recomposition while the load action below is rebuilt each time.
    val viewModel: PlansViewModel = viewModel()
    val uiState by viewModel.uiState.collectAsState()
    // This lambda is rebuilt from the current inputs on every recomposition. It serves as both the
    // initial load and the retry handler, so both always use the latest entitlement, status and
    // capabilities.
    val onLoad = plansLoadAction(viewModel, entitlement, status, capabilities)
    // Keyed on the three inputs: when any of them changes, a running effect is cancelled and the
    // load runs again. Recompositions with equal inputs trigger no load.
    LaunchedEffect(entitlement, status, capabilities) {
        onLoad()
    }
    // Resolved once at screen level and handed to the billing item as a plain string.
    val billingPendingMessage = stringResource(R.string.plans_billing_pending_message)

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // The header is the first item in every state, so only the rows after it change with the
        // state.
        item {
            SectionHeader(
                stringResource(R.string.plans_header_title),
                stringResource(R.string.plans_header_subtitle),
            )
        }
        // Binding uiState to a local val lets the smart cast to each subtype reach state.message
        // and state.snapshot, which a delegated property would not allow.
        when (val state = uiState) {
            PlansUiState.Loading -> item {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 24.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterHorizontally),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp)
                    Text(stringResource(R.string.plans_loading))
                }
            }
            is PlansUiState.Unavailable -> item {
                // A null server message falls back to the resource text for this state. The Empty
                // and Error branches below follow the same pattern.
                PlansMessageCard(
                    title = stringResource(R.string.plans_unavailable_title),
                    message = state.message ?: stringResource(R.string.plans_director_only_message),
                )
            }
            is PlansUiState.Empty -> item {
                PlansMessageCard(
                    title = stringResource(R.string.plans_empty_title),
                    message = state.message ?: stringResource(R.string.plans_empty_message),
                )
            }
            is PlansUiState.Error -> item {
                // Only the error state passes onRetry, so only this card gets a retry button, and
                // it reruns the same load as the LaunchedEffect.
                PlansMessageCard(
                    title = stringResource(R.string.plans_error_title),
                    message = state.message ?: stringResource(R.string.plans_error_message),
                    onRetry = onLoad,
                )
            }
            is PlansUiState.Content -> {
                val snapshot = state.snapshot
                item { PlansContentSummary(snapshot) }
                item { PlansContentFeatures(snapshot) }
                // The main section and its header appear only when there is a recommendation or at
                // least one bundle. With neither, the list goes straight to add-ons or billing.
                if (snapshot.recommendation != null || snapshot.bundles.isNotEmpty()) {
                    item(content = plansMainSectionHeader)
                    // listOfNotNull turns the optional recommendation into a list of zero or one,
                    // so it goes through the same bundle path and is drawn before the other
                    // bundles.
                    planBundleItems(listOfNotNull(snapshot.recommendation), snapshot)
                    // The other-options caption needs both parts present. Without a
                    // recommendation, the bundles are the only options; without bundles, nothing
                    // would follow the caption.
                    if (snapshot.recommendation != null && snapshot.bundles.isNotEmpty()) {
                        item {
                            Text(
                                text = stringResource(R.string.plans_other_options_title),
                                style = MaterialTheme.typography.titleSmall,
                                fontWeight = FontWeight.SemiBold,
                            )
                        }
                    }
                    planBundleItems(snapshot.bundles, snapshot)
                }
                if (snapshot.addOns.isNotEmpty()) {
                    item(content = plansAddonsSectionHeader)
                    planAddonItems(snapshot.addOns, snapshot)
                }
                // The billing notice is always the last item of the content state, even when no
                // product cards were drawn.
                item { PlansContentBilling(snapshot, billingPendingMessage) }
            }
        }
    }
}

/**
 * A centred card for the non-content states, with a title, a message and an optional retry button.
 * The button is drawn only when onRetry is non-null.
 */
@Composable
private fun PlansMessageCard(
    title: String,
    message: String,
    onRetry: (() -> Unit)? = null,
) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            Text(message, style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center)
            if (onRetry != null) {
                Button(onClick = onRetry, content = plansRetryLabel)
            }
        }
    }
}

/**
 * Shows the current plan on a primary-container card: name, status chip, optional billing source
 * and limits. Usage and a recommendation line follow; each of these two is preceded by a divider
 * and appears only when present.
 */
@Composable
internal fun CurrentPlanSummaryCard(
    plan: CurrentAndroidPlan,
    usage: List<PlanUsageItem>,
    recommendation: AndroidPlanProduct?,
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer),
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                text = stringResource(R.string.plans_current_summary_title),
                style = MaterialTheme.typography.labelLarge,
            )
            Text(
                text = stringResource(R.string.plans_current_plan_template, plan.name),
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
            )
            // planStatusLabel trims and lowercases the status first, so " Trialing " reads as the
            // trial label and anything unmatched reads as unknown.
            AssistChip(onClick = noOpPlanAction, label = { Text(planStatusLabel(plan.status)) })
            // When the billing source is null or unrecognised, billingSourceLabel returns null and
            // no source line is drawn.
            billingSourceLabel(plan.billingSource)?.let { source ->
                Text(
                    text = stringResource(R.string.plans_billing_source_template, source),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            plan.limits.forEach { limit ->
                PlanValueRow(label = planMetricLabel(limit.label), value = planValueLabel(limit.valueLabel))
            }
            if (usage.isNotEmpty()) {
                HorizontalDivider()
                Text(
                    text = stringResource(R.string.plans_usage_title),
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.SemiBold,
                )
                // Each usage row fills the template with the used value as received and the limit
                // after planValueLabel. For example, used "12" with limit "unlimited" shows 12
                // against the localised unlimited text.
                usage.forEach { item ->
                    PlanValueRow(
                        label = planMetricLabel(item.label),
                        value = stringResource(
                            R.string.plans_usage_value_template,
                            item.usedLabel,
                            planValueLabel(item.limitLabel),
                        ),
                    )
                }
            }
            if (recommendation != null) {
                HorizontalDivider()
                Text(
                    text = stringResource(R.string.plans_recommendation_template, recommendation.title),
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}

/**
 * Lists every capability in the order given, each drawn by PlanCapabilityRow with an included or
 * locked icon. An empty list leaves only the title and subtitle.
 */
@Composable
internal fun IncludedFeaturesCard(capabilities: List<PlanCapabilityItem>) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(
                text = stringResource(R.string.plans_features_title),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                text = stringResource(R.string.plans_features_subtitle),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            capabilities.forEach { capability ->
                PlanCapabilityRow(capability)
            }
        }
    }
}

/**
 * Bundles and add-ons share PlanProductCard and differ only in isAddon, which matters only for the
 * disabled label of an UNAVAILABLE product.
 */
@Composable
internal fun PlanBundleCard(product: AndroidPlanProduct, billingClientReady: Boolean) {
    PlanProductCard(product = product, billingClientReady = billingClientReady, isAddon = false)
}

/**
 * With isAddon set, an UNAVAILABLE product reads with the add-on action label rather than the
 * general unavailable one.
 */
@Composable
internal fun AddonCard(product: AndroidPlanProduct, billingClientReady: Boolean) {
    PlanProductCard(product = product, billingClientReady = billingClientReady, isAddon = true)
}

/**
 * Draws an info icon beside the caller's message on a surface-variant card. The text is shown as
 * passed, without changes.
 */
@Composable
internal fun GlobalBillingNotice(message: String) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Filled.Info, contentDescription = null)
            Text(message, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

@Composable
private fun PlanProductCard(
    product: AndroidPlanProduct,
    billingClientReady: Boolean,
    isAddon: Boolean,
) {
    // Code, title and kind, with nulls skipped, are joined with spaces into one text for
    // ProductFamily.fromText. The family it returns picks the accent colour and icon.
    val style = planVisualStyle(ProductFamily.fromText(listOfNotNull(product.code, product.title, product.kind).joinToString(" ")))
    // Only RECOMMENDED products are highlighted. Being highlighted replaces the product's own
    // badge label with the fixed recommended badge.
    val highlighted = product.state == AndroidPlanProductState.RECOMMENDED
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = style.containerColor),
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(style.icon, contentDescription = null, tint = style.accent)
                Text(
                    text = product.title,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f),
                )
                // A null or blank badgeLabel falls back to the state label, so every card shows a
                // badge. For example, an UPGRADE product with badgeLabel " " shows the upgrade
                // state label.
                val badge = if (highlighted) {
                    stringResource(R.string.plans_recommended_badge)
                } else {
                    product.badgeLabel?.takeIf { it.isNotBlank() } ?: planStateLabel(product.state)
                }
                Text(badge, style = MaterialTheme.typography.labelMedium, color = style.accent)
            }
            if (product.subtitle.isNotBlank()) {
                Text(product.subtitle, style = MaterialTheme.typography.bodyMedium)
            }
            // A blank priceLabel is replaced by a placeholder resource, so the price line is
            // always present.
            Text(
                text = product.priceLabel.ifBlank { stringResource(R.string.plans_google_play_price_placeholder) },
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            product.capabilities.forEach { capability ->
                PlanCapabilityRow(capability)
            }
            product.limits.forEach { limit ->
                PlanValueRow(label = planMetricLabel(limit.label), value = planValueLabel(limit.valueLabel))
            }
            // The action area always comes last, below the capabilities and limits.
            PlanActionArea(product = product, billingClientReady = billingClientReady, isAddon = isAddon)
        }
    }
}

/**
 * Purchases are not wired: a buyable product shows the buy and Google Play actions as no-ops,
 * anything else shows a disabled button that tells its state.
 */
@Composable
private fun PlanActionArea(
    product: AndroidPlanProduct,
    billingClientReady: Boolean,
    isAddon: Boolean,
) {
    // Only these three states can be bought. CURRENT, INCLUDED and the other states always fall
    // through to the disabled button.
    val buyable = product.state in setOf(
        AndroidPlanProductState.RECOMMENDED,
        AndroidPlanProductState.UPGRADE,
        AndroidPlanProductState.ADDON,
    )
    // All three conditions must hold. Comparing available with true means only an explicit true
    // passes.
    if (buyable && billingClientReady && product.available == true) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = noOpPlanAction) {
                Text(stringResource(R.string.plans_details_buy_button))
            }
            OutlinedButton(onClick = noOpPlanSecondaryAction) {
                Text(stringResource(R.string.plans_action_manage_google_play))
            }
        }
        // The early return keeps the disabled button from also being drawn under the active ones.
        return
    }
    // The when is exhaustive over the enum, so a new state will not compile until it gets a label.
    // A buyable state reaches this point when the billing client is not ready or the product is
    // unavailable. For example, UPGRADE with available = false shows the upgrade-soon label.
    val label = when (product.state) {
        AndroidPlanProductState.CURRENT -> R.string.plans_action_current_plan
        AndroidPlanProductState.INCLUDED -> R.string.plans_action_included
        AndroidPlanProductState.RECOMMENDED, AndroidPlanProductState.UPGRADE -> R.string.plans_action_upgrade_soon
        AndroidPlanProductState.ADDON -> R.string.plans_action_addon_soon
        AndroidPlanProductState.DOWNGRADE_NOT_AVAILABLE_IN_APP -> R.string.plans_action_not_compatible
        AndroidPlanProductState.CONTACT_SUPPORT -> R.string.plans_action_contact_support
        // UNAVAILABLE is the only state whose label depends on isAddon.
        AndroidPlanProductState.UNAVAILABLE -> if (isAddon) R.string.plans_action_addon_soon else R.string.plans_action_unavailable
    }
    // The button is always disabled, so its onClick never fires. It serves as a full-width label
    // for the product's state.
    OutlinedButton(onClick = noOpPlanAction, enabled = false, modifier = Modifier.fillMaxWidth()) {
        Text(stringResource(label))
    }
}

@Composable
private fun PlanCapabilityRow(capability: PlanCapabilityItem) {
    // Any state other than INCLUDED, including CURRENT, draws the lock icon, the muted tint and
    // the upgrade wording.
    val included = capability.state == AndroidPlanProductState.INCLUDED
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Icon(
            imageVector = if (included) Icons.Filled.CheckCircle else Icons.Filled.Lock,
            contentDescription = null,
            tint = if (included) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.size(20.dp),
        )
        Column {
            Text(planCapabilityLabel(capability.label), style = MaterialTheme.typography.bodyMedium)
            // The detail text itself is not drawn. A non-blank detail only decides whether a fixed
            // line appears, and that line's wording depends only on included.
            if (capability.detail.isNotBlank()) {
                Text(
                    text = stringResource(
                        if (included) R.string.plans_capability_included_detail else R.string.plans_capability_upgrade_detail,
                    ),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

/**
 * The weighted label takes the remaining width, which pushes the bold value to the row's end.
 */
@Composable
private fun PlanValueRow(label: String, value: String) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
        Text(value, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Unknown keys pass through unchanged. For example, "members" is shown as the raw text "members".
 */
@Composable
private fun planMetricLabel(key: String): String = when (key) {
    "singers" -> stringResource(R.string.plans_metric_singers)
    "storage_mb" -> stringResource(R.string.plans_metric_storage)
    "choirs" -> stringResource(R.string.plans_metric_choirs)
    "assistants" -> stringResource(R.string.plans_metric_assistants)
    else -> key
}

/**
 * Only the exact lowercase "unlimited" is translated. Values such as "50" or "Unlimited" are shown
 * unchanged.
 */
@Composable
private fun planValueLabel(value: String): String =
    if (value == "unlimited") stringResource(R.string.plans_value_unlimited) else value

/**
 * Unknown capability keys pass through unchanged, as in planMetricLabel.
 */
@Composable
private fun planCapabilityLabel(key: String): String = when (key) {
    "agenda_base" -> stringResource(R.string.plans_capability_agenda_base)
    "attendance_qr" -> stringResource(R.string.plans_capability_attendance_qr)
    "agenda_plus" -> stringResource(R.string.plans_capability_agenda_plus)
    "notifications_push" -> stringResource(R.string.plans_capability_notifications_push)
    else -> key
}

/** A plan status as the user reads it; any status it does not know reads as unknown. */
@Composable
internal fun planStatusLabel(status: String): String = when (status.trim().lowercase()) {
    "active" -> stringResource(R.string.plans_status_active)
    "trial", "trialing" -> stringResource(R.string.plans_status_trial)
    "grace", "grace_period" -> stringResource(R.string.plans_status_grace)
    "expired" -> stringResource(R.string.plans_status_expired)
    else -> stringResource(R.string.plans_status_unknown)
}

/**
 * Trims and lowercases first, so "Stripe " maps to the web label. Null, blank or unknown sources
 * give null, which lets the caller omit the line.
 */
@Composable
private fun billingSourceLabel(source: String?): String? = when (source?.trim()?.lowercase()) {
    "google_play", "play" -> stringResource(R.string.plans_billing_google_play)
    "web", "stripe" -> stringResource(R.string.plans_billing_web)
    "manual" -> stringResource(R.string.plans_billing_manual)
    "external" -> stringResource(R.string.plans_billing_external)
    else -> null
}

/**
 * The when is exhaustive, so each state has its own text. This text is used as the badge when a
 * product has no badge label of its own.
 */
@Composable
private fun planStateLabel(state: AndroidPlanProductState): String = stringResource(
    when (state) {
        AndroidPlanProductState.CURRENT -> R.string.plans_state_current
        AndroidPlanProductState.RECOMMENDED -> R.string.plans_state_recommended
        AndroidPlanProductState.UPGRADE -> R.string.plans_state_upgrade
        AndroidPlanProductState.ADDON -> R.string.plans_state_addon
        AndroidPlanProductState.INCLUDED -> R.string.plans_state_included
        AndroidPlanProductState.UNAVAILABLE -> R.string.plans_state_unavailable
        AndroidPlanProductState.DOWNGRADE_NOT_AVAILABLE_IN_APP -> R.string.plans_state_downgrade_not_available
        AndroidPlanProductState.CONTACT_SUPPORT -> R.string.plans_state_contact_support
    },
)

/**
 * Every family uses surfaceVariant as the container, so cards differ only in accent and icon.
 * Simple, Billing and Generic take scheme colours that follow the theme; the others use fixed
 * colours that stay the same in every theme.
 */
@Composable
private fun planVisualStyle(family: ProductFamily): PlanVisualStyle {
    val scheme = MaterialTheme.colorScheme
    // The pair is destructured so that each family sets its accent and icon together in one
    // branch.
    val (accent, icon) = when (family) {
        ProductFamily.Simple -> scheme.primary to Icons.Filled.Star
        ProductFamily.Tresillo -> Color(0xFF2E7D32) to Icons.Filled.WorkspacePremium
        ProductFamily.Quinta -> Color(0xFF6A1B9A) to Icons.Filled.WorkspacePremium
        ProductFamily.Storage -> Color(0xFF00838F) to Icons.Filled.Storage
        ProductFamily.Singers -> Color(0xFFAD1457) to Icons.Filled.Groups
        ProductFamily.Assistants -> Color(0xFF4527A0) to Icons.Filled.Groups
        ProductFamily.Attendance -> Color(0xFFEF6C00) to Icons.Filled.QrCode2
        ProductFamily.Agenda -> Color(0xFF1565C0) to Icons.Filled.Event
        ProductFamily.Billing -> scheme.secondary to Icons.Filled.Payments
        ProductFamily.Generic -> scheme.primary to Icons.Filled.Add
    }
    return PlanVisualStyle(
        family = family,
        accent = accent,
        containerColor = scheme.surfaceVariant,
        icon = icon,
    )
}

/*
 * Loads and shows the metrics dashboard. MetricsScreen first decides, from the tile flag and the
 * capability gate, whether the screen is locked. A LaunchedEffect keyed on that lock and a reload
 * counter then either sets the Locked state or calls getMetrics and turns the answer into Content
 * or Error. The LazyColumn always starts with the section header. It then adds one message card
 * for Loading, Locked or Error, or the full dashboard through metricsContent for Content.
 * MetricsMessageState is the shared card for every state that is not content.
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
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.QueueMusic
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Event
import androidx.compose.material.icons.filled.EventBusy
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Insights
import androidx.compose.material.icons.filled.LibraryMusic
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.quatetra.app.R
import com.quatetra.app.network.ApiClient
import com.quatetra.app.network.CapabilityFeatureGate
import com.quatetra.app.network.MetricsData
import com.quatetra.app.ui.components.SectionHeader

/**
 * KPIs, recent events and choir activity of metrics/index.php. When the tile is off or the gate
 * is not enabled, the locked state is shown and nothing is requested.
 */
@Composable
fun MetricsScreen(
    tileEnabled: Boolean,
    capabilityGate: CapabilityFeatureGate,
    activeChoirName: String?,
    planName: String?,
    onBackToHome: () -> Unit,
) {
    val context = LocalContext.current
    // The screen is locked when any check fails: a disabled tile, an invisible gate, or enabled
    // being false or null. For example, tileEnabled = true, isVisible() = true and enabled = null
    // still locks it, because only enabled == true unlocks.
    val locked = !tileEnabled || !capabilityGate.isVisible() || capabilityGate.enabled != true
    // The gate's own message wins only when it has non-blank text; a null or blank one falls back
    // to the stock locked copy.
    val lockedMessage = capabilityGate.message?.takeIf { it.isNotBlank() }
        ?: stringResource(R.string.metrics_locked_copy)
    // The Retry button increments this counter, which is a key of the effect below, so the load
    // runs again.
    var reloadKey by remember { mutableIntStateOf(0) }
    // The state starts as Loading, so the first frame shows the spinner card before the effect has
    // run.
    var uiState by remember { mutableStateOf<MetricsUiState>(MetricsUiState.Loading) }

    // The effect restarts whenever the lock flips or reloadKey changes, and a locked screen never
    // reaches the request.
    LaunchedEffect(locked, reloadKey) {
        if (locked) {
            uiState = MetricsUiState.Locked(lockedMessage)
            return@LaunchedEffect
        }
        // Loading is set again here so that a retry from Error shows the loading card while the
        // request runs.
        uiState = MetricsUiState.Loading
        // The string is resolved through the context because stringResource is composable and
        // cannot be called inside the effect's coroutine.
        val loadError = context.getString(R.string.metrics_error_load)
        // Every outcome becomes a state: a thrown call goes through onFailure, and a returned
        // response is judged in onSuccess.
        uiState = runCatching { ApiClient.apiService.getMetrics() }.fold(
            onSuccess = { response ->
                val data = response.data
                if (response.isSuccessful() && data != null) {
                    // Content needs both a successful response and a non-null data payload; a
                    // success with no data is treated as an error.
                    MetricsUiState.Content(data)
                } else {
                    // The error text falls back in order: the response's message, then its error
                    // field, then the stock load error.
                    MetricsUiState.Error(response.message ?: response.error ?: loadError)
                }
            },
            onFailure = { error ->
                MetricsUiState.Error(ApiClient.parseApiMessageError(error)?.message ?: loadError)
            },
        )
    }

    // The list pads 16 dp on every side and spaces every item 16 dp apart, each KPI row included.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // The header comes first in every state. The eyebrow is dropped when the choir name is
        // null or blank, while the chip takes planName as it is.
        item {
            SectionHeader(
                title = stringResource(R.string.metrics_screen_title),
                subtitle = stringResource(R.string.metrics_screen_subtitle),
                eyebrow = activeChoirName?.takeIf { it.isNotBlank() },
                chipLabel = planName,
            )
        }
        // Each non-content state adds a single card item; only Content adds the many items of the
        // dashboard.
        when (val state = uiState) {
            MetricsUiState.Loading -> item {
                MetricsMessageState(
                    title = stringResource(R.string.metrics_loading_title),
                    message = stringResource(R.string.metrics_loading_subtitle),
                    loading = true,
                )
            }
            is MetricsUiState.Locked -> item {
                MetricsMessageState(
                    title = stringResource(R.string.metrics_locked_title),
                    message = state.message,
                    locked = true,
                    primaryLabel = stringResource(R.string.metrics_locked_action),
                    onPrimary = onBackToHome,
                )
            }
            is MetricsUiState.Error -> item {
                // Retry only bumps reloadKey. The outlined button leads home like the locked
                // action and reuses its label.
                MetricsMessageState(
                    title = stringResource(R.string.metrics_error_title),
                    message = state.message,
                    primaryLabel = stringResource(R.string.common_retry),
                    onPrimary = { reloadKey++ },
                    outlinedLabel = stringResource(R.string.metrics_locked_action),
                    onOutlined = onBackToHome,
                )
            }
            is MetricsUiState.Content -> metricsContent(state.data)
        }
    }
}

/**
 * Declared on LazyListScope so it can add items straight into the screen's LazyColumn; the
 * function itself is not composable, only the item bodies are.
 */
private fun androidx.compose.foundation.lazy.LazyListScope.metricsContent(data: MetricsData) {
    val counts = data.counts
    val attendance = data.attendance
    // Seven tiles in a fixed order, each tied to a code that toKpi turns into an icon and a label.
    // A missing counts or attendance object, or a null field, shows as 0. The rate gets a percent
    // sign, so a rate of 87 reads "87%" and a missing one reads "0%".
    val displayItems = listOf(
        MetricDisplayItem("choirs", (counts?.choirs ?: 0).toString()),
        MetricDisplayItem("repertoires", (counts?.repertoires ?: 0).toString()),
        MetricDisplayItem("scores", (counts?.scores ?: 0).toString()),
        MetricDisplayItem("events", (attendance?.totalEvents ?: 0).toString()),
        MetricDisplayItem("present", (attendance?.presents ?: 0).toString()),
        MetricDisplayItem("absent", (attendance?.absents ?: 0).toString()),
        MetricDisplayItem("rate", "${attendance?.rate ?: 0}%"),
    )
    // The empty card appears only when all four sources are missing or empty. A null message
    // becomes an empty string, which MetricsMessageState leaves out.
    if (counts == null && attendance == null && data.latestEvents.isEmpty() && data.choirsActivity.isEmpty()) {
        item {
            MetricsMessageState(
                title = stringResource(R.string.metrics_empty_title),
                message = data.message.orEmpty(),
            )
        }
        return
    }
    item {
        Text(
            text = stringResource(R.string.metrics_section_summary),
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold,
        )
    }
    // chunked(2) pairs the seven tiles into four rows: choirs and repertoires, scores and events,
    // present and absent, and rate alone. The key joins the row's codes with the default ", "
    // separator, giving keys such as "choirs, repertoires" and "rate".
    items(displayItems.chunked(2), key = { row -> row.joinToString { it.code } }) { row ->
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            row.forEach { item ->
                MetricsKpiCard(item.toKpi(), Modifier.weight(1f))
            }
            // A lone tile in the last row gets an empty column with the same weight, so it keeps
            // half the width instead of stretching across the row.
            if (row.size == 1) {
                Column(Modifier.weight(1f)) {}
            }
        }
    }
    item {
        Text(
            text = stringResource(R.string.metrics_section_recent_events),
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold,
        )
    }
    // With no events only this note shows, and the items call below then adds nothing.
    if (data.latestEvents.isEmpty()) {
        item { Text(stringResource(R.string.metrics_recent_events_empty), style = MaterialTheme.typography.bodyMedium) }
    }
    // Each row is keyed by id and start time together, for example "event_7_null" for an event
    // with id 7 and no start time.
    items(data.latestEvents, key = { "event_${it.id}_${it.startsAt}" }) { event ->
        val hasData = event.presents != null || event.absents != null
        // A blank or missing title uses the untitled string. The subtitle keeps the first 16
        // characters of startsAt, with a 'T' turned into a space, and adds the choir name only in
        // god view. Missing parts are dropped; if both are missing, MetricsRow hides the empty
        // subtitle.
        MetricsRow(
            title = event.title?.takeIf { it.isNotBlank() } ?: stringResource(R.string.metrics_event_untitled),
            subtitle = listOfNotNull(event.startsAt?.take(16)?.replace('T', ' '), event.choirName?.takeIf { data.isGodView })
                .joinToString(" · "),
            detail = if (hasData) {
                // The attendance detail shows when at least one of the two counts is present, and
                // the other then reads 0, so presents 5 with absents null shows 5 and 0.
                stringResource(R.string.metrics_event_attendance_detail, event.presents ?: 0, event.absents ?: 0)
            } else {
                stringResource(R.string.metrics_event_no_data_short)
            },
        )
    }
    // God view always gets this section, even with no activity, and then shows the empty note;
    // other views show it only when there is activity.
    if (data.isGodView || data.choirsActivity.isNotEmpty()) {
        item {
            Text(
                text = stringResource(R.string.metrics_section_choir_activity),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
            )
        }
        if (data.choirsActivity.isEmpty()) {
            item { Text(stringResource(R.string.metrics_choir_activity_empty), style = MaterialTheme.typography.bodyMedium) }
        }
        // An empty subtitle makes MetricsRow skip that line, and null repertoire or member counts
        // read 0.
        items(data.choirsActivity, key = { "choir_${it.id}" }) { choir ->
            MetricsRow(
                title = choir.name?.takeIf { it.isNotBlank() } ?: stringResource(R.string.metrics_choir_untitled),
                subtitle = "",
                detail = stringResource(
                    R.string.metrics_choir_activity_detail,
                    choir.repertoireCount ?: 0,
                    choir.memberCount ?: 0,
                ),
            )
        }
    }
}

/**
 * Composable only because it reads string resources. Any code not listed, such as "rate" from
 * metricsContent, falls to the attendance-rate icon and label.
 */
@Composable
private fun MetricDisplayItem.toKpi(): MetricsKpi = when (code) {
    "choirs" -> MetricsKpi(Icons.Filled.Groups, stringResource(R.string.metrics_kpi_choirs), value)
    "repertoires" -> MetricsKpi(Icons.AutoMirrored.Filled.QueueMusic, stringResource(R.string.metrics_kpi_repertoires), value)
    "scores" -> MetricsKpi(Icons.Filled.LibraryMusic, stringResource(R.string.metrics_kpi_scores), value)
    "events" -> MetricsKpi(Icons.Filled.Event, stringResource(R.string.metrics_kpi_events), value)
    "present" -> MetricsKpi(Icons.Filled.CheckCircle, stringResource(R.string.metrics_kpi_present), value)
    "absent" -> MetricsKpi(Icons.Filled.EventBusy, stringResource(R.string.metrics_kpi_absent), value)
    else -> MetricsKpi(Icons.Filled.Insights, stringResource(R.string.metrics_kpi_attendance_rate), value)
}

/**
 * A weighted tile: the caller's modifier gives it its share of the row, and the icon, value and
 * label stack inside.
 */
@Composable
private fun MetricsKpiCard(kpi: MetricsKpi, modifier: Modifier = Modifier) {
    Card(modifier = modifier) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Icon(kpi.icon, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
            Text(kpi.value, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
            Text(kpi.label, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/**
 * The card for one event or choir; the subtitle line is skipped when blank.
 */
@Composable
private fun MetricsRow(title: String, subtitle: String, detail: String) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text(title, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
            if (subtitle.isNotBlank()) {
                Text(subtitle, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            Text(detail, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

/**
 * The shared card for the loading, locked, error and empty states. Buttons appear only for the
 * labels that are given, and their default callbacks do nothing.
 */
@Composable
private fun MetricsMessageState(
    title: String,
    message: String,
    loading: Boolean = false,
    locked: Boolean = false,
    primaryLabel: String? = null,
    onPrimary: () -> Unit = {},
    outlinedLabel: String? = null,
    onOutlined: () -> Unit = {},
) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Loading wins if both flags are set; with neither set, no icon is drawn above the
            // title.
            when {
                loading -> CircularProgressIndicator(modifier = Modifier.size(28.dp), strokeWidth = 2.dp)
                locked -> Icon(Icons.Filled.Lock, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
            }
            Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
            // Blank messages, such as the empty state's missing message, are left out.
            if (message.isNotBlank()) {
                Text(message, style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center)
            }
            // Primary is a filled button and the outlined one is the secondary action: Error uses
            // both, Locked only the primary.
            if (primaryLabel != null) {
                Button(onClick = onPrimary, content = metricsMessageStatePrimaryLabel(primaryLabel))
            }
            if (outlinedLabel != null) {
                OutlinedButton(onClick = onOutlined, content = metricsMessageStateOutlinedLabel(outlinedLabel))
            }
        }
    }
}

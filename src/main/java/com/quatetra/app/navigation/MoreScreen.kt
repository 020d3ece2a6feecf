package com.quatetra.app.navigation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.quatetra.app.R

/**
 * Placeholder for the More screen (in navigation, beside MoreListEntry and MoreAboutDismissAction; AppDestinationContentLambda calls it without an import): shows its title and the log-out entry only, until the screen is written.
 */
@Composable
internal fun MoreScreen(
    canManageLibrary: Boolean,
    canOpenRepertoire: Boolean,
    showRepertoireOption: Boolean,
    canOpenTeam: Boolean,
    showMetricsOption: Boolean,
    metricsAccessEnabled: Boolean,
    choirAgendaAccessEnabled: Boolean,
    showPlansOption: Boolean,
    onOpenCoros: () -> Unit,
    onOpenRepertorio: () -> Unit,
    onOpenEventos: () -> Unit,
    onOpenScores: () -> Unit,
    onOpenMetricas: () -> Unit,
    onOpenNotifications: () -> Unit,
    onOpenPerfil: () -> Unit,
    onOpenSoporte: () -> Unit,
    onOpenPlans: () -> Unit,
    onOpenBiblioteca: () -> Unit,
    onLogout: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(stringResource(R.string.more_title), style = MaterialTheme.typography.titleLarge)
        TextButton(onClick = onLogout) { Text(stringResource(R.string.more_logout)) }
    }
}

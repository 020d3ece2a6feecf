package com.quatetra.app.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.quatetra.app.R
import com.quatetra.app.network.ChoirInviteResponse

// Placeholder with AppNavigation's parameters until the onboarding screen is written. It shows
// only the no-choir title.
@Composable
fun OnboardingRequiredScreen(
    userName: String,
    suggestedName: String,
    pendingInviteToken: String?,
    loading: Boolean,
    errorMessage: String?,
    onCreateChoir: (String) -> Unit,
    onValidateInvite: suspend (String) -> ChoirInviteResponse,
    onAcceptInvite: suspend (String, Int?) -> ChoirInviteResponse,
    onRejectInvite: suspend (String) -> ChoirInviteResponse,
    onClearInvite: () -> Unit,
    onRetry: () -> Unit,
    onSignOut: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = stringResource(R.string.choirs_empty_title),
            style = MaterialTheme.typography.titleLarge,
            textAlign = TextAlign.Center,
        )
    }
}

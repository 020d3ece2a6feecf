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

// Placeholders with AppNavigation's parameters until RegisterScreen.kt joins the build (issue [4]);
// that file replaces this one. Each shows only its screen's title.

@Composable
fun RegisterScreen(
    onRegister: (String, String, String, String, String, Boolean) -> Unit,
    onBackToLogin: () -> Unit,
    onGoogle: () -> Unit,
    onMicrosoft: () -> Unit,
    loading: Boolean,
    googleLoginInProgress: Boolean,
    microsoftLoginInProgress: Boolean,
    errorMessage: String?,
    registrationFieldErrors: Map<String, String>,
) {
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = stringResource(R.string.register_title),
            style = MaterialTheme.typography.titleLarge,
            textAlign = TextAlign.Center,
        )
    }
}

@Composable
fun RegistrationPendingScreen(
    email: String,
    windowHours: Int,
    message: String,
    onBack: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = stringResource(R.string.registration_pending_title),
            style = MaterialTheme.typography.titleLarge,
            textAlign = TextAlign.Center,
        )
    }
}

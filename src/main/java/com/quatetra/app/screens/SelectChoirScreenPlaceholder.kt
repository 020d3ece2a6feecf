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
import com.quatetra.app.network.Choir

// Placeholder with AppNavigation's parameters until SelectChoirScreen.kt joins the build (issue
// [4]); that file replaces this one. It shows only the screen's title.
@Composable
fun SelectChoirScreen(
    activeChoirId: Int,
    choirs: List<Choir>,
    pendingChoirId: Int,
    workspaceRefreshing: Boolean,
    errorMessage: String?,
    onRetry: () -> Unit,
    onSelect: (Int) -> Unit,
    onContinue: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = stringResource(R.string.choirs_title),
            style = MaterialTheme.typography.titleLarge,
            textAlign = TextAlign.Center,
        )
    }
}

/*
 * Composable search box for the library workspace that shows the query held in the UI state and
 * reports each edit through onQueryChange. The field keeps no text of its own, so typed characters
 * appear only after the caller updates uiState.query.
 */
package com.quatetra.app.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.quatetra.app.R
import com.quatetra.app.library.LibraryUiState

@Composable
internal fun LibraryWorkspaceSearchField(
    uiState: LibraryUiState,
    onQueryChange: (String) -> Unit,
) {
    // Single-line, full-width outlined field with a search icon, placeholder text and 9dp rounded
    // corners. The icon has a null content description, which marks it as decorative for
    // accessibility services.
    OutlinedTextField(
        value = uiState.query,
        onValueChange = onQueryChange,
        modifier = Modifier.fillMaxWidth(),
        placeholder = { Text(stringResource(R.string.repertoire_search_placeholder)) },
        leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
        singleLine = true,
        shape = RoundedCornerShape(9.dp),
    )
}

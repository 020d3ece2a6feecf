/*
 * Renders the content of the support ticket submit button. While a submission runs it shows a
 * small progress spinner in the theme's onPrimary color. Otherwise it shows the localized submit
 * label.
 */
package com.quatetra.app.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.quatetra.app.R

@Composable
internal fun RowScope.SupportTicketSubmitContent(isSubmitting: Boolean) {
    if (isSubmitting) {
        // The 18dp size and 2dp stroke keep the spinner small enough to sit where the label text
        // would be.
        CircularProgressIndicator(
            modifier = Modifier.size(18.dp),
            color = MaterialTheme.colorScheme.onPrimary,
            strokeWidth = 2.dp
        )
    } else {
        Text(stringResource(R.string.support_ticket_submit))
    }
}

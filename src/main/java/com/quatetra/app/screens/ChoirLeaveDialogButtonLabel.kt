/*
 * Labels the leave dialog's confirm button from string resources. It shows the submitting text
 * while isLeaving is true and the normal confirm text otherwise.
 */
package com.quatetra.app.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.quatetra.app.R

@Composable
internal fun RowScope.ChoirLeaveDialogButtonLabel(isLeaving: Boolean) {
    Text(
        if (isLeaving) stringResource(R.string.choirs_leave_submitting)
        else stringResource(R.string.choirs_leave_confirm_button)
    )
}

/*
 * Renders the library's manage sheet from a single LibraryManageSheet state and reports every user
 * action through callbacks. The composables keep no state of their own: the selected repertoire,
 * query, selected users, flags and error text all come from the state object, and each callback
 * expects the caller to produce the next state. Both sheets use the same helpers for the title,
 * the notification switch and the error line. RepertoirePickRow and ShareUserRow render the rows
 * that appear in the two lists.
 */
package com.quatetra.app.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quatetra.app.R
import com.quatetra.app.library.LibraryManageSheet
import com.quatetra.app.network.ChoirRepertoireItem
import com.quatetra.app.network.LibraryShareUser

/**
 * The library's two manage sheets over the list: assigning a work to a repertoire of the active
 * choir, and sharing it with users found by name. Hidden draws nothing.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LibraryManageSheetHost(
    state: LibraryManageSheet,
    onDismiss: () -> Unit,
    onAssignRepertoireChange: (Int?) -> Unit,
    onAssignSendNotificationChange: (Boolean) -> Unit,
    onAssignSubmit: () -> Unit,
    onShareQueryChange: (String) -> Unit,
    onToggleShareUser: (Int) -> Unit,
    onShareSendNotificationChange: (Boolean) -> Unit,
    onShareSubmit: () -> Unit,
) {
    // Each non-Hidden branch opens its own ModalBottomSheet, and it stays in composition while the
    // state is Assign or Share. Closing therefore only happens once onDismiss leads the caller to
    // set the state to Hidden.
    when (state) {
        LibraryManageSheet.Hidden -> Unit
        is LibraryManageSheet.Assign -> ModalBottomSheet(onDismissRequest = onDismiss) {
            LibraryAssignSheet(state, onAssignRepertoireChange, onAssignSendNotificationChange, onAssignSubmit)
        }
        is LibraryManageSheet.Share -> ModalBottomSheet(onDismissRequest = onDismiss) {
            LibraryShareSheet(state, onShareQueryChange, onToggleShareUser, onShareSendNotificationChange, onShareSubmit)
        }
    }
}

/**
 * The middle area shows one of three things: a spinner while repertoires load, a hint when none
 * exist, or a scrollable list. The notification switch, error line and confirm button are always
 * shown below it.
 */
@Composable
private fun LibraryAssignSheet(
    sheet: LibraryManageSheet.Assign,
    onRepertoireSelected: (Int?) -> Unit,
    onSendNotificationChange: (Boolean) -> Unit,
    onSubmit: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        LibrarySheetTitle(stringResource(R.string.library_assign_title), sheet.title)
        Text(stringResource(R.string.library_assign_pick_repertoire), style = MaterialTheme.typography.labelLarge)
        // Loading is checked before emptiness, so the still-empty list during a load shows the
        // spinner rather than the "no repertoires" hint.
        when {
            sheet.isLoadingRepertoires -> CircularProgressIndicator(modifier = Modifier.align(Alignment.CenterHorizontally))
            sheet.repertoires.isEmpty() -> Text(
                stringResource(R.string.library_assign_no_repertoires_hint),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            else -> LazyColumn(modifier = Modifier.heightIn(max = 280.dp)) {
                // Rows are addressed by index, with the key and content-type lookups built from
                // the same list. Compose requires item keys to be unique within the list, so two
                // repertoires producing the same key would fail at runtime.
                items(
                    count = sheet.repertoires.size,
                    key = LibraryAssignItemKey(LibraryAssignRepertoireKey, sheet.repertoires),
                    contentType = LibraryAssignItemContentType(LibraryAssignNullContentType, sheet.repertoires),
                ) { index ->
                    LibraryAssignItemContent(sheet.repertoires, sheet, onRepertoireSelected).invoke(this, index)
                }
            }
        }
        LibraryNotifySwitch(
            label = stringResource(R.string.library_assign_notify),
            hint = stringResource(R.string.library_assign_notify_hint),
            checked = sheet.sendNotification,
            onCheckedChange = onSendNotificationChange,
        )
        LibrarySheetError(sheet.error)
        // The button is enabled only when nothing is saving and repertoires are not loading. For
        // example, isSaving=false and isLoadingRepertoires=true gives a disabled button.
        Button(
            onClick = onSubmit,
            modifier = Modifier.fillMaxWidth(),
            enabled = !sheet.isSaving && !sheet.isLoadingRepertoires,
        ) {
            Text(stringResource(R.string.library_assign_confirm))
        }
    }
}

/**
 * Every text change goes straight to onQueryChange. The spinner and the result list are separate
 * conditions, and ticking a user goes through onToggleUser with an Int.
 */
@Composable
private fun LibraryShareSheet(
    sheet: LibraryManageSheet.Share,
    onQueryChange: (String) -> Unit,
    onToggleUser: (Int) -> Unit,
    onSendNotificationChange: (Boolean) -> Unit,
    onSubmit: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        LibrarySheetTitle(stringResource(R.string.library_share_title), sheet.title)
        OutlinedTextField(
            value = sheet.query,
            onValueChange = onQueryChange,
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.library_share_search_label)) },
            placeholder = { Text(stringResource(R.string.library_share_search_hint)) },
            singleLine = true,
        )
        // This check does not exclude the list below, so earlier results stay visible under the
        // spinner while a new search runs.
        if (sheet.isSearching) {
            CircularProgressIndicator(modifier = Modifier.align(Alignment.CenterHorizontally))
        }
        // With no users, neither a list nor an empty-state message appears, whether or not a
        // search has run.
        if (sheet.users.isNotEmpty()) {
            LazyColumn(modifier = Modifier.heightIn(max = 280.dp)) {
                items(
                    count = sheet.users.size,
                    key = LibraryShareItemKey(LibraryShareUserKey, sheet.users),
                    contentType = LibraryShareItemContentType(LibraryShareNullContentType, sheet.users),
                ) { index ->
                    LibraryShareItemContent(sheet.users, sheet, onToggleUser).invoke(this, index)
                }
            }
        }
        LibraryNotifySwitch(
            label = stringResource(R.string.library_share_notify),
            hint = stringResource(R.string.library_share_notify_hint),
            checked = sheet.sendNotification,
            onCheckedChange = onSendNotificationChange,
        )
        LibrarySheetError(sheet.error)
        // At least one selected id is required. An empty selectedIds keeps the button disabled
        // even when isSaving is false.
        Button(
            onClick = onSubmit,
            modifier = Modifier.fillMaxWidth(),
            enabled = !sheet.isSaving && sheet.selectedIds.isNotEmpty(),
        ) {
            Text(stringResource(R.string.library_share_submit))
        }
    }
}

/**
 * The fixed sheet heading sits above the title from the sheet state, which is shown in the primary
 * color.
 */
@Composable
private fun LibrarySheetTitle(title: String, workTitle: String) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
        Text(workTitle, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.primary)
    }
}

/**
 * The whole row is the toggle target, so tapping the label or hint flips the value just as the
 * switch does.
 */
@Composable
private fun LibraryNotifySwitch(label: String, hint: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .toggleable(value = checked, role = Role.Switch, onValueChange = onCheckedChange),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(label, style = MaterialTheme.typography.bodyMedium)
            Text(hint, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // A null handler leaves clicks to the row's toggleable. Without it, the row and the switch
        // would each handle the tap.
        Switch(checked = checked, onCheckedChange = null)
    }
}

/**
 * Null, empty and whitespace-only errors all render nothing, so the state can clear an error by
 * setting it to "" or null.
 */
@Composable
private fun LibrarySheetError(error: String?) {
    if (!error.isNullOrBlank()) {
        Text(error, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
    }
}

/** One repertoire the work can go to; the whole row selects it. */
@Composable
internal fun RepertoirePickRow(repertoire: ChoirRepertoireItem, selected: Boolean, onClick: () -> Unit) {
    // The full-width row carries the click and the radio-button role, so the whole row is one
    // selectable target.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .selectable(selected = selected, role = Role.RadioButton, onClick = onClick)
            .padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The onClick is null because the row's selectable already handles the tap.
        RadioButton(selected = selected, onClick = null)
        // A null or blank name falls back to the "unnamed" string rather than showing an empty
        // row.
        Text(
            repertoire.name?.takeIf { it.isNotBlank() } ?: stringResource(R.string.library_assign_repertoire_unnamed),
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/** One user found by the search; the whole row adds or removes them. */
@Composable
internal fun ShareUserRow(user: LibraryShareUser, selected: Boolean, onToggle: () -> Unit) {
    // The toggle's new value is ignored and onToggle is called with no argument, so the caller
    // decides the next selection from its own state.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .toggleable(value = selected, role = Role.Checkbox, onValueChange = { onToggle() })
            .padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The onCheckedChange is null for the same reason as the radio button: the row's
        // toggleable owns the click.
        Checkbox(checked = selected, onCheckedChange = null)
        Column {
            // A blank label is replaced by a fallback string so the row always shows some text.
            Text(
                user.displayLabel().ifBlank { stringResource(R.string.library_share_user_fallback) },
                style = MaterialTheme.typography.bodyMedium,
            )
            // The email line appears only when it is non-blank and differs from the label. If the
            // label already equals the email, it is not shown twice.
            user.email?.takeIf { it.isNotBlank() && it != user.displayLabel() }?.let { email ->
                Text(email, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}

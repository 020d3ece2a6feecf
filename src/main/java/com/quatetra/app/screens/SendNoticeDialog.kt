/*
 * Shows a dialog that builds a notice from form state and posts it through the API client for the
 * given choir. All fields live in remembered state inside SendNoticeDialog. The send button
 * launches a coroutine on the composition's scope, which sets isSending to lock every input and
 * calls createNotification. It then either closes the dialog or shows the error inline. isSending
 * is reset in a finally block, so the form unlocks after success, failure or cancellation.
 */
package com.quatetra.app.screens

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.quatetra.app.R
import com.quatetra.app.network.ApiClient
import com.quatetra.app.network.NotificationCreateRequest
import com.quatetra.app.ui.ROLE_ASSISTANT
import com.quatetra.app.ui.ROLE_CHORISTER
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * The categories a notice can go out under, as the notification types the inbox and the central
 * button know: general notices, rehearsals (reminders), performances (event notices) and the
 * library (repertoire).
 */
private val noticeCategories = listOf(
    "notice" to R.string.notice_category_general,
    "reminder" to R.string.notice_category_rehearsals,
    "event_notice" to R.string.notice_category_performances,
    "repertoire" to R.string.notice_category_library,
)

/**
 * The form that sends a notice to the active choir: title, body, audience (the whole choir or one
 * role) and category. It goes out through createNotification on the dashboard, the inbox and push,
 * not by e-mail. Send stays off until the title and the body are written.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun SendNoticeDialog(
    activeChoirId: Int,
    onDismiss: () -> Unit,
) {
    // Captured for the success toast, which is shown from inside the coroutine after the request
    // returns.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Built on every recomposition. A null role is sent as target_role and stands for the whole
    // choir, and the first entry is the default selection.
    val audiences = listOf(
        NoticeAudience(null, stringResource(R.string.send_notice_audience_all)),
        NoticeAudience(ROLE_CHORISTER, stringResource(R.string.team_invite_role_chorister)),
        NoticeAudience(ROLE_ASSISTANT, stringResource(R.string.team_invite_role_assistant)),
    )
    var title by remember { mutableStateOf("") }
    var body by remember { mutableStateOf("") }
    var audience by remember { mutableStateOf(audiences.first()) }
    // Holds the wire type string, not the label, and starts at the first pair, "notice".
    var category by remember { mutableStateOf(noticeCategories.first().first) }
    var isSending by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    // Sending needs a positive choir id and non-blank fields: with id 0, or a title of only
    // spaces, the button stays disabled. It is also disabled mid-request, so one tap sends one
    // notice.
    val canSend = activeChoirId > 0 && title.isNotBlank() && body.isNotBlank() && !isSending

    // Outside taps and back presses are ignored while a request runs, so the dialog stays open
    // until the result arrives.
    AlertDialog(
        onDismissRequest = { if (!isSending) onDismiss() },
        title = { Text(stringResource(R.string.send_notice_title)) },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Raw text is stored as typed; trimming happens only when the request is built.
                OutlinedTextField(
                    value = title,
                    onValueChange = { title = it },
                    label = { Text(stringResource(R.string.send_notice_field_title_label)) },
                    singleLine = true,
                    enabled = !isSending,
                    modifier = Modifier.fillMaxWidth(),
                )
                OutlinedTextField(
                    value = body,
                    onValueChange = { body = it },
                    label = { Text(stringResource(R.string.send_notice_field_body_label)) },
                    minLines = 3,
                    enabled = !isSending,
                    modifier = Modifier.fillMaxWidth(),
                )
                Text(
                    text = stringResource(R.string.send_notice_field_audience_label),
                    style = MaterialTheme.typography.labelLarge,
                )
                // Audience chips are single choice: tapping one replaces the remembered option,
                // and the highlighted chip is the one equal to it.
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    audiences.forEach { option ->
                        FilterChip(
                            selected = option == audience,
                            onClick = { audience = option },
                            label = { Text(option.label) },
                            enabled = !isSending,
                        )
                    }
                }
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The pair's first value goes into the request's type, and the second is only
                    // the chip's label resource.
                    noticeCategories.forEach { (type, labelRes) ->
                        FilterChip(
                            selected = type == category,
                            onClick = { category = type },
                            label = { Text(stringResource(labelRes)) },
                            enabled = !isSending,
                        )
                    }
                }
                // Set only by a failed send, and cleared when the next send starts.
                errorMessage?.let {
                    Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error)
                }
            }
        },
        confirmButton = {
            Button(
                enabled = canSend,
                onClick = {
                    isSending = true
                    errorMessage = null
                    scope.launch {
                        try {
                            // Title and body are trimmed here, so "  Ensayo " is sent as "Ensayo".
                            // The channel flags are constants that the form cannot change.
                            val response = ApiClient.apiService.createNotification(
                                NotificationCreateRequest(
                                    choir_id = activeChoirId,
                                    type = category,
                                    title = title.trim(),
                                    body = body.trim(),
                                    target_role = audience.role,
                                    show_on_dashboard = true,
                                    send_internal = true,
                                    send_push = true,
                                    send_email = false,
                                ),
                            )
                            // Only an explicit false counts as a failure and keeps the dialog open
                            // with the server's message, which may be null and then shows nothing.
                            if (response.success == false) {
                                errorMessage = response.message
                            } else {
                                // A blank or missing success message gives no toast, but the
                                // dialog still closes.
                                response.message?.takeIf { it.isNotBlank() }?.let {
                                    Toast.makeText(context, it, Toast.LENGTH_SHORT).show()
                                }
                                onDismiss()
                            }
                        } catch (e: CancellationException) {
                            // Cancellation is rethrown before the generic catch, which would
                            // otherwise treat it as an error and write it into errorMessage.
                            throw e
                        } catch (e: Exception) {
                            // Prefers a non-blank message parsed from the API error and falls back
                            // to the exception's own message, which may be null.
                            errorMessage = ApiClient.parseApiMessageError(e)?.message?.takeIf { it.isNotBlank() } ?: e.message
                        } finally {
                            // Runs on success, failure and cancellation, re-enabling the fields,
                            // chips and buttons.
                            isSending = false
                        }
                    }
                },
            ) {
                // The spinner replaces the label while sending, and the button stays disabled
                // through canSend.
                if (isSending) {
                    CircularProgressIndicator(strokeWidth = 2.dp, modifier = Modifier.size(16.dp))
                } else {
                    Text(stringResource(R.string.send_notice_send_button))
                }
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !isSending) {
                Text(stringResource(R.string.common_cancel))
            }
        },
    )
}

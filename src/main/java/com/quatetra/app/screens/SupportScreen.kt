/*
 * Builds the support screen from user, choir and plan values passed in by the caller, and keeps
 * all of its own state in remembered Compose states. One technical-info text is built per
 * composition and reused by the mail report body, the visible info card and the ticket composer.
 * The screen switches between two bodies on showTicketComposer: the action list with the info
 * card, or the ticket composer alone under the same header. SupportTicketComposer validates input
 * and calls back. SupportScreen then marks the ticket as submitting and launches
 * submitSupportTicket in its coroutine scope with every ticket state, so results flow back through
 * those states.
 */
package com.quatetra.app.screens

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.HelpOutline
import androidx.compose.material.icons.filled.BugReport
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Mail
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quatetra.app.BuildConfig
import com.quatetra.app.R
import kotlinx.coroutines.launch

/** The longest subject the ticket composer accepts. */
private const val SUPPORT_SUBJECT_MAX_LENGTH = 150

/**
 * Help links (FAQ, contact, plan help), a problem report by mail, the technical info with a copy
 * action, and a ticket composer that posts to support/create-ticket.php.
 */
@Composable
fun SupportScreen(
    userName: String,
    userEmail: String,
    userId: Int,
    activeChoirName: String?,
    activeChoirId: Int,
    planName: String?,
    entitlementStatus: String,
    onBackToProfile: () -> Unit,
) {
    val context = LocalContext.current
    val clipboardManager = LocalClipboardManager.current
    // The scope belongs to this composition, so a ticket submission launched from it is cancelled
    // if SupportScreen leaves the composition.
    val scope = rememberCoroutineScope()
    // supportTechnicalInfo is composable because it reads string resources, so it has to run here
    // during composition; the click lambdas below only capture the finished string.
    val technicalInfoText = supportTechnicalInfo(
        userName = userName,
        userEmail = userEmail,
        userId = userId,
        activeChoirName = activeChoirName,
        activeChoirId = activeChoirId,
        planName = planName,
        entitlementStatus = entitlementStatus,
    )
    // Resolved in composition because stringResource cannot be called inside the non-composable
    // click handlers that show the toast.
    val openError = stringResource(R.string.support_open_error)
    // These states use remember, so they survive recomposition but not a configuration change such
    // as rotation, which resets the composer and its drafts.
    val showTicketComposer = remember { mutableStateOf(false) }
    val ticketSubject = remember { mutableStateOf("") }
    val ticketMessage = remember { mutableStateOf("") }
    val ticketError = remember { mutableStateOf<String?>(null) }
    val isTicketSubmitting = remember { mutableStateOf(false) }
    val createdTicketId = remember { mutableStateOf<Int?>(null) }
    // Opening and closing both clear the error and the created ticket id, so a reopened composer
    // never shows the previous confirmation; the subject and message drafts are left untouched
    // here.
    val openTicketComposer: (Boolean) -> Unit = { open ->
        showTicketComposer.value = open
        ticketError.value = null
        createdTicketId.value = null
    }

    // Padding comes after verticalScroll, so the 16 dp inset belongs to the scrolled content and
    // scrolls with it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The back arrow's handler depends on the composer. While it shows, the arrow uses the
            // same openTicketComposer wrapper as the composer's own close action, and
            // onBackToProfile is used only from the action list.
            IconButton(onClick = if (showTicketComposer.value) CloseTicketComposerAction(openTicketComposer) else onBackToProfile) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.common_back))
            }
            Column {
                Text(stringResource(R.string.support_title), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                Text(
                    stringResource(R.string.support_subtitle),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        if (showTicketComposer.value) {
            // onSubmit sets isTicketSubmitting and clears the error synchronously, so the form and
            // its buttons are disabled on the next frame, before the launched coroutine does any
            // work.
            SupportTicketComposer(
                technicalInfoText = technicalInfoText,
                ticketSubject = ticketSubject,
                ticketMessage = ticketMessage,
                ticketError = ticketError,
                isTicketSubmitting = isTicketSubmitting,
                createdTicketId = createdTicketId,
                onSubmit = { cleanSubject, cleanMessage, ticketCreateError ->
                    isTicketSubmitting.value = true
                    ticketError.value = null
                    scope.launch {
                        // The states go in by reference, so whatever submitSupportTicket writes
                        // into them redraws the composer; cleanSubject and cleanMessage arrive
                        // already trimmed and validated.
                        submitSupportTicket(
                            cleanSubject = cleanSubject,
                            cleanMessage = cleanMessage,
                            technicalInfoText = technicalInfoText,
                            ticketCreateError = ticketCreateError,
                            createdTicketId = createdTicketId,
                            ticketSubject = ticketSubject,
                            ticketMessage = ticketMessage,
                            ticketError = ticketError,
                            isTicketSubmitting = isTicketSubmitting,
                        )
                    }
                },
                onClose = CloseTicketComposerAction(openTicketComposer),
            )
            // Leaving the Column here keeps the action rows and the technical-info card out of
            // composition while the composer is open, so only the header and the composer are
            // drawn.
            return@Column
        }

        // These strings are read only when the action list is shown, because the composer branch
        // above returns first.
        val faqUrl = stringResource(R.string.support_faq_url)
        val contactUrl = stringResource(R.string.support_contact_url)
        val billingUrl = stringResource(R.string.support_billing_url)
        val supportEmail = stringResource(R.string.support_email)
        val reportSubject = stringResource(R.string.support_report_subject)
        // The report body is the intro text, one empty line, then the same technical lines that
        // the card below shows.
        val reportBody = stringResource(R.string.support_report_body_intro) + "\n\n" + technicalInfoText
        val mailError = stringResource(R.string.support_mail_error)
        // This is the only row with a subtitle; the other four pass none, so SupportActionRow
        // shows just their titles.
        SupportActionRow(
            icon = Icons.Filled.Edit,
            title = stringResource(R.string.support_ticket_create_title),
            subtitle = stringResource(R.string.support_ticket_create_copy),
            onClick = OpenTicketComposerAction(openTicketComposer),
        )
        SupportActionRow(
            icon = Icons.AutoMirrored.Filled.HelpOutline,
            title = stringResource(R.string.support_action_faq),
            onClick = OpenFaqUrlAction(context, faqUrl, openError),
        )
        // Contact and plan help open their URL through openExternalUrl, which shows openError as a
        // toast when no app can handle the link.
        SupportActionRow(
            icon = Icons.Filled.Mail,
            title = stringResource(R.string.support_action_contact),
            onClick = { openExternalUrl(context, contactUrl, openError) },
        )
        SupportActionRow(
            icon = Icons.Filled.Payments,
            title = stringResource(R.string.support_action_plan_help),
            onClick = { openExternalUrl(context, billingUrl, openError) },
        )
        // The problem report goes out through openSupportMail as a prepared email whose body
        // already includes the technical info.
        SupportActionRow(
            icon = Icons.Filled.BugReport,
            title = stringResource(R.string.support_action_report_problem),
            onClick = { openSupportMail(context, supportEmail, reportSubject, reportBody, mailError) },
        )

        // Within one composition the card shows exactly the text that the mail report and the
        // composer use, so all three match.
        Card(modifier = Modifier.fillMaxWidth()) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(stringResource(R.string.support_technical_title), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                Text(technicalInfoText, style = MaterialTheme.typography.bodySmall)
                // The success text is resolved during composition and handed over together with
                // the clipboard manager, the text to copy and the context.
                OutlinedButton(
                    onClick = CopyTechnicalInfoAction(
                        clipboardManager,
                        technicalInfoText,
                        context,
                        stringResource(R.string.support_copy_success),
                    ),
                ) {
                    // No content description, because the button's text label already names the
                    // action for accessibility services.
                    Icon(Icons.Filled.ContentCopy, contentDescription = null, modifier = Modifier.padding(end = 8.dp))
                    Text(stringResource(R.string.support_copy_technical_info))
                }
            }
        }
    }
}

/**
 * Shows either the confirmation for a created ticket or the ticket form, and a non-null
 * createdTicketId always wins. The form trims subject and message and requires both to be
 * non-empty. It also requires the trimmed subject to be at most SUPPORT_SUBJECT_MAX_LENGTH
 * characters. Only then does it hand the trimmed values and the create-error text to onSubmit. All
 * fields and buttons are disabled while isTicketSubmitting is true, which keeps a second
 * submission from starting.
 */
@Composable
private fun SupportTicketComposer(
    technicalInfoText: String,
    ticketSubject: MutableState<String>,
    ticketMessage: MutableState<String>,
    ticketError: MutableState<String?>,
    isTicketSubmitting: MutableState<Boolean>,
    createdTicketId: MutableState<Int?>,
    onSubmit: (String, String, String) -> Unit,
    onClose: () -> Unit,
) {
    // Copied to a local so it can be smart-cast to Int; the value property of a MutableState
    // cannot be smart-cast.
    val ticketId = createdTicketId.value
    if (ticketId != null) {
        Card(modifier = Modifier.fillMaxWidth()) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(stringResource(R.string.support_ticket_created_title), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                // The ticket id is passed as a format argument into the confirmation text.
                Text(stringResource(R.string.support_ticket_created_copy, ticketId), style = MaterialTheme.typography.bodyMedium)
                Button(onClick = onClose) {
                    Text(stringResource(R.string.support_ticket_done))
                }
            }
        }
        // Returning here draws only the confirmation; the form below is composed again once
        // createdTicketId is null.
        return
    }
    // All three messages are resolved during composition because the submit click handler cannot
    // call stringResource; tooLongError already has the limit of 150 filled in.
    val requiredError = stringResource(R.string.support_ticket_required_error)
    val tooLongError = stringResource(R.string.support_ticket_subject_too_long, SUPPORT_SUBJECT_MAX_LENGTH)
    val createError = stringResource(R.string.support_ticket_create_error)
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(stringResource(R.string.support_ticket_create_title), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            Text(stringResource(R.string.support_ticket_create_copy), style = MaterialTheme.typography.bodyMedium)
            // Typing clears any shown error, so a validation or server message disappears as soon
            // as the user edits either field.
            OutlinedTextField(
                value = ticketSubject.value,
                onValueChange = {
                    ticketSubject.value = it
                    ticketError.value = null
                },
                label = { Text(stringResource(R.string.support_ticket_subject_label)) },
                singleLine = true,
                enabled = !isTicketSubmitting.value,
                modifier = Modifier.fillMaxWidth(),
            )
            // minLines of 4 keeps the message field at least four lines tall even when it is
            // empty.
            OutlinedTextField(
                value = ticketMessage.value,
                onValueChange = {
                    ticketMessage.value = it
                    ticketError.value = null
                },
                label = { Text(stringResource(R.string.support_ticket_message_label)) },
                minLines = 4,
                enabled = !isTicketSubmitting.value,
                modifier = Modifier.fillMaxWidth(),
            )
            // The error line takes space only while an error is set.
            ticketError.value?.let { error ->
                Text(error, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }
            Text(
                stringResource(R.string.support_technical_copy_title),
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // The same technicalInfoText is also handed to submitSupportTicket, so the user sees
            // exactly the lines passed along with the ticket.
            Text(technicalInfoText, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = onClose, enabled = !isTicketSubmitting.value) {
                    Text(stringResource(R.string.support_ticket_back))
                }
                // Checks run on trimmed text in a fixed order, and an empty field reports
                // requiredError before the length is looked at. For example, a subject of only
                // spaces gives requiredError, and a 151-character subject with a filled message
                // gives tooLongError. A 150-character subject passes.
                Button(
                    onClick = {
                        val cleanSubject = ticketSubject.value.trim()
                        val cleanMessage = ticketMessage.value.trim()
                        when {
                            cleanSubject.isEmpty() || cleanMessage.isEmpty() -> ticketError.value = requiredError
                            cleanSubject.length > SUPPORT_SUBJECT_MAX_LENGTH -> ticketError.value = tooLongError
                            else -> onSubmit(cleanSubject, cleanMessage, createError)
                        }
                    },
                    enabled = !isTicketSubmitting.value,
                ) {
                    // The button content takes the submitting flag, so it can change while a
                    // submission runs.
                    SupportTicketSubmitContent(isTicketSubmitting.value)
                }
            }
        }
    }
}

/**
 * The whole card is the click target. The subtitle line appears only when it is non-blank, so
 * null, an empty string and spaces all hide it. The icon is decorative and has no content
 * description, because the title labels the row.
 */
@Composable
private fun SupportActionRow(
    icon: ImageVector,
    title: String,
    onClick: () -> Unit,
    subtitle: String? = null,
) {
    Card(modifier = Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(icon, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
            Column {
                Text(title, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
                if (!subtitle.isNullOrBlank()) {
                    Text(subtitle, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }
    }
}

/**
 * The lines support needs to place a report: who, which choir, which plan, and the app and device.
 */
@Composable
private fun supportTechnicalInfo(
    userName: String,
    userEmail: String,
    userId: Int,
    activeChoirName: String?,
    activeChoirId: Int,
    planName: String?,
    entitlementStatus: String,
): String {
    // Every missing part falls back to this one placeholder text.
    val unavailable = stringResource(R.string.support_value_unavailable)
    // Blank parts are dropped before joining. A blank name with a set email gives just the email,
    // and both blank give the placeholder.
    val user = listOf(userName, userEmail).filter { it.isNotBlank() }.joinToString(" · ").ifBlank { unavailable }
    // A user id of zero or below counts as no id, so the User line then reads like "name · email
    // (placeholder)".
    val userIdText = if (userId > 0) stringResource(R.string.support_user_id_template, userId) else unavailable
    // A null or blank choir name gives the placeholder even when the id is positive; the id is
    // appended in parentheses only when it is above zero.
    val choir = activeChoirName?.takeIf { it.isNotBlank() }?.let { name ->
        if (activeChoirId > 0) "$name (${stringResource(R.string.support_choir_id_template, activeChoirId)})" else name
    } ?: unavailable
    // Same pattern as the choir: no plan name means the placeholder whatever entitlementStatus
    // holds, and a blank status leaves just the name.
    val plan = planName?.takeIf { it.isNotBlank() }?.let { name ->
        if (entitlementStatus.isNotBlank()) stringResource(R.string.support_plan_with_status_template, name, entitlementStatus) else name
    } ?: unavailable
    // Nine labelled lines in a fixed order, each "label: value", joined with newlines and no
    // trailing newline. Manufacturer and model are joined and trimmed, and both blank give the
    // placeholder.
    return listOf(
        stringResource(R.string.support_label_user) to "$user ($userIdText)",
        stringResource(R.string.support_label_active_choir) to choir,
        stringResource(R.string.support_label_plan) to plan,
        stringResource(R.string.support_label_app) to stringResource(R.string.support_app_value),
        stringResource(R.string.support_label_version) to BuildConfig.VERSION_NAME,
        stringResource(R.string.support_label_version_code) to BuildConfig.VERSION_CODE.toString(),
        stringResource(R.string.support_label_device) to "${Build.MANUFACTURER} ${Build.MODEL}".trim().ifBlank { unavailable },
        stringResource(R.string.support_label_android) to (Build.VERSION.RELEASE ?: unavailable),
        stringResource(R.string.support_label_sdk) to Build.VERSION.SDK_INT.toString(),
    ).joinToString("\n") { (label, value) -> "$label: $value" }
}

/**
 * Opens url in the browser (or whatever app handles it); shows openError when nothing can.
 */
internal fun openExternalUrl(context: Context, url: String, openError: String) {
    // FLAG_ACTIVITY_NEW_TASK is needed because context may be any Context, and starting an
    // activity from a non-Activity context requires that flag.
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    try {
        // Only ActivityNotFoundException is caught; any other exception from startActivity
        // propagates to the caller.
        context.startActivity(intent)
    } catch (error: ActivityNotFoundException) {
        Toast.makeText(context, openError, Toast.LENGTH_SHORT).show()
    }
}

/**
 * Uses ACTION_SENDTO with a mailto: URI, so only apps that handle mailto links match. The address
 * is set both in the URI and in EXTRA_EMAIL, and the subject and body go as extras. When no mail
 * app can take the intent, mailError is shown as a short toast instead.
 */
private fun openSupportMail(context: Context, email: String, subject: String, body: String, mailError: String) {
    val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$email"))
        .putExtra(Intent.EXTRA_EMAIL, arrayOf(email))
        .putExtra(Intent.EXTRA_SUBJECT, subject)
        .putExtra(Intent.EXTRA_TEXT, body)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    try {
        context.startActivity(intent)
    } catch (error: ActivityNotFoundException) {
        Toast.makeText(context, mailError, Toast.LENGTH_SHORT).show()
    }
}

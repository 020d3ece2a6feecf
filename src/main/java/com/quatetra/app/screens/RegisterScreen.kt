/*
 * Renders two Compose screens for account sign-up: a registration form that keeps its field values
 * in local state and hands them all to the caller on submit, and a confirmation screen that asks
 * the user to verify their email within a time window. Both wrap their content in AuthScreen and
 * AuthCard and reuse SocialLoginButton, AuthInputField, PrimaryActionButton and the shared colors
 * authText, authMuted and authViolet. The form does no checking of its own. The caller sends back
 * a general errorMessage and per-field messages keyed by snake_case names, and the private
 * FieldError helper shows each message under its input. The caller also owns the three loading
 * flags, which disable the other actions while any sign-up path runs.
 */
package com.quatetra.app.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quatetra.app.R

/**
 * Stateless toward the caller except for the typed values. onRegisterClick receives firstName,
 * lastName, email, password, confirmPassword and acceptTerms in that order. All five strings share
 * one type, so a caller that swaps two positions still compiles but gets the wrong values.
 */
@Composable
fun RegisterScreen(
    onRegisterClick: (String, String, String, String, String, Boolean) -> Unit,
    onGoToLogin: () -> Unit,
    onGoogleRegisterClick: () -> Unit = {},
    onMicrosoftRegisterClick: () -> Unit = {},
    isLoading: Boolean = false,
    isGoogleLoading: Boolean = false,
    isMicrosoftLoading: Boolean = false,
    errorMessage: String? = null,
    fieldErrors: Map<String, String> = emptyMap(),
) {
    // Each value lives in remember state, so it survives recompositions while this composable
    // stays in the composition. The caller never sees it until the submit button is pressed.
    var firstName by remember { mutableStateOf("") }
    var lastName by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var confirmPassword by remember { mutableStateOf("") }
    // Starts unchecked. Both the row click and the Checkbox write this same flag, so either one
    // flips it.
    var acceptTerms by remember { mutableStateOf(false) }

    AuthScreen {
        AuthCard {
            Image(
                painter = painterResource(R.drawable.mf),
                contentDescription = stringResource(R.string.login_logo_description),
                modifier = Modifier.size(58.dp),
            )
            Spacer(modifier = Modifier.height(12.dp))
            Text(
                text = stringResource(R.string.register_title),
                color = authText,
                fontSize = 26.sp,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center,
                lineHeight = 30.sp,
            )
            Spacer(modifier = Modifier.height(7.dp))
            Text(
                text = stringResource(R.string.register_copy),
                color = authMuted,
                fontSize = 14.sp,
                textAlign = TextAlign.Center,
                lineHeight = 20.sp,
            )
            Spacer(modifier = Modifier.height(18.dp))
            // Both social buttons and the submit button share one enabled rule. If any one of
            // isLoading, isGoogleLoading or isMicrosoftLoading is true, all three are disabled.
            // For example, while the Google flow runs, tapping Microsoft or Register does nothing.
            // Each social button receives only its own flag as isLoading.
            SocialLoginButton(
                providerName = stringResource(R.string.login_google),
                isLoading = isGoogleLoading,
                enabled = !isLoading && !isGoogleLoading && !isMicrosoftLoading,
                onClick = onGoogleRegisterClick,
            )
            Spacer(modifier = Modifier.height(10.dp))
            SocialLoginButton(
                providerName = stringResource(R.string.register_provider_microsoft),
                isLoading = isMicrosoftLoading,
                enabled = !isLoading && !isGoogleLoading && !isMicrosoftLoading,
                icon = R.drawable.ic_microsoft_windows,
                onClick = onMicrosoftRegisterClick,
            )
            DividerWithText(stringResource(R.string.login_separator_or))
            // spacedBy puts 12.dp only between children that emit layout. FieldError emits nothing
            // when it has no message, so a field without an error adds no extra gap.
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Each input is followed by a FieldError looked up by a fixed key: first_name,
                // last_name, email, password, confirm_password, then accept_terms below the terms
                // row. The caller's map must use these exact keys, and any other key is ignored.
                AuthInputField(
                    value = firstName,
                    onValueChange = { firstName = it },
                    label = stringResource(R.string.register_first_name_label),
                    placeholder = stringResource(R.string.register_first_name_placeholder),
                )
                // For example, fieldErrors = mapOf("email" to "Taken") leaves this lookup null, so
                // only the message under the email field appears.
                FieldError(fieldErrors["first_name"])
                AuthInputField(
                    value = lastName,
                    onValueChange = { lastName = it },
                    label = stringResource(R.string.register_last_name_label),
                    placeholder = stringResource(R.string.register_last_name_placeholder),
                )
                FieldError(fieldErrors["last_name"])
                AuthInputField(
                    value = email,
                    onValueChange = { email = it },
                    label = stringResource(R.string.login_email_label),
                    placeholder = stringResource(R.string.login_email_placeholder),
                )
                FieldError(fieldErrors["email"])
                AuthInputField(
                    value = password,
                    onValueChange = { password = it },
                    label = stringResource(R.string.login_password_label),
                    placeholder = stringResource(R.string.register_password_placeholder),
                    isPassword = true,
                )
                FieldError(fieldErrors["password"])
                AuthInputField(
                    value = confirmPassword,
                    onValueChange = { confirmPassword = it },
                    label = stringResource(R.string.register_confirm_password_label),
                    placeholder = stringResource(R.string.register_confirm_password_placeholder),
                    isPassword = true,
                )
                FieldError(fieldErrors["confirm_password"])
            }
            Spacer(modifier = Modifier.height(10.dp))
            // Making the whole row clickable lets a tap on the label text toggle the terms too.
            // The row and the Checkbox are disabled only by isLoading, not by the social loading
            // flags.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(enabled = !isLoading) { acceptTerms = !acceptTerms },
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // A tap on the box itself goes through onCheckedChange, which sets the new checked
                // value directly instead of negating the flag.
                Checkbox(
                    checked = acceptTerms,
                    onCheckedChange = { acceptTerms = it },
                    enabled = !isLoading,
                    colors = CheckboxDefaults.colors(
                        checkedColor = authViolet,
                        uncheckedColor = authMuted.copy(alpha = 0.72f),
                        checkmarkColor = Color.White,
                    ),
                )
                Text(
                    text = stringResource(R.string.register_terms_label),
                    modifier = Modifier.padding(top = 12.dp),
                    color = authMuted,
                    fontSize = 13.sp,
                    lineHeight = 18.sp,
                )
            }
            // This sits outside the spaced Column, so it gets no 12.dp gap and appears directly
            // under the terms row.
            FieldError(fieldErrors["accept_terms"])
            // isNullOrBlank hides both null and whitespace-only messages such as " ", spacer
            // included. It also smart-casts errorMessage to a non-null String for the Text below.
            if (!errorMessage.isNullOrBlank()) {
                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    text = errorMessage,
                    modifier = Modifier.fillMaxWidth(),
                    color = Color(0xFFFFB4BF),
                    fontSize = 13.sp,
                    lineHeight = 18.sp,
                )
            }
            Spacer(modifier = Modifier.height(12.dp))
            // The lambda reads the state values at click time, so the caller always gets what is
            // currently typed. Matching the two passwords and requiring acceptTerms are left to
            // the caller, which reports failures through errorMessage or fieldErrors.
            PrimaryActionButton(
                text = stringResource(R.string.register_submit),
                isLoading = isLoading,
                enabled = !isLoading && !isGoogleLoading && !isMicrosoftLoading,
                onClick = {
                    onRegisterClick(firstName, lastName, email, password, confirmPassword, acceptTerms)
                },
            )
            // The login link has no enabled condition, so it stays usable even while a request is
            // loading.
            TextButton(
                onClick = onGoToLogin,
                modifier = Modifier.align(Alignment.CenterHorizontally),
            ) {
                Text(
                    text = stringResource(R.string.register_login_link),
                    color = authMuted,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
        }
    }
}

/**
 * Shown after a successful registration. Everything it shows comes from its parameters, and it has
 * no state of its own.
 */
@Composable
fun RegistrationPendingScreen(
    email: String,
    verificationWindowHours: Int,
    message: String,
    onGoToLogin: () -> Unit,
) {
    AuthScreen {
        AuthCard {
            Icon(
                imageVector = Icons.Filled.CheckCircle,
                contentDescription = null,
                modifier = Modifier.size(52.dp),
                tint = Color(0xFFB9A7FF),
            )
            Spacer(modifier = Modifier.height(16.dp))
            Text(
                text = stringResource(R.string.registration_pending_title),
                color = authText,
                fontSize = 27.sp,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center,
            )
            Spacer(modifier = Modifier.height(10.dp))
            // A blank email, including one of only spaces, falls back to the generic sentence.
            // Otherwise the address is formatted into the string resource.
            Text(
                text = if (email.isNotBlank()) {
                    stringResource(R.string.registration_pending_email_sent_to, email)
                } else {
                    stringResource(R.string.registration_pending_email_sent)
                },
                color = authMuted,
                fontSize = 14.sp,
                lineHeight = 20.sp,
                textAlign = TextAlign.Center,
            )
            Spacer(modifier = Modifier.height(8.dp))
            // The hour count is passed as a format argument. For example, 24 is inserted into the
            // window sentence as the number 24, with no conversion here.
            Text(
                text = stringResource(R.string.registration_pending_window, verificationWindowHours),
                color = authMuted,
                fontSize = 14.sp,
                lineHeight = 20.sp,
                textAlign = TextAlign.Center,
            )
            // The extra server message is optional. A blank value drops both the text and its
            // 12.dp spacer, so the layout closes up.
            if (message.isNotBlank()) {
                Spacer(modifier = Modifier.height(12.dp))
                Text(
                    text = message,
                    color = authMuted.copy(alpha = 0.82f),
                    fontSize = 13.sp,
                    lineHeight = 18.sp,
                    textAlign = TextAlign.Center,
                )
            }
            Spacer(modifier = Modifier.height(18.dp))
            // Loading is fixed off and the button always enabled, since returning to login is the
            // only action on this screen.
            PrimaryActionButton(
                text = stringResource(R.string.registration_pending_back),
                isLoading = false,
                enabled = true,
                onClick = onGoToLogin,
            )
        }
    }
}

/**
 * Returns before emitting anything when the message is null or blank, which is what keeps absent
 * errors from taking up space. It uses the same pink as the form-level error but a smaller 12.sp
 * size.
 */
@Composable
private fun FieldError(message: String?) {
    if (message.isNullOrBlank()) return
    Text(
        text = message,
        modifier = Modifier.fillMaxWidth(),
        color = Color(0xFFFFB4BF),
        fontSize = 12.sp,
        lineHeight = 16.sp,
    )
}

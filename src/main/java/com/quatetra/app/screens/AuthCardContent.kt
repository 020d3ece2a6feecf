/*
 * Builds the login card's column content: branding, the Google and Microsoft buttons, the
 * email/password section with an optional error, a continue button, an optional biometric
 * shortcut, a register link and a version line. The caller owns all of the state. It passes in
 * loading flags, callbacks and the email and password MutableState holders, and the class only
 * reads them and forwards clicks. Because it is a composable function object, an instance can be
 * handed straight to a Column as its content.
 */
package com.quatetra.app.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quatetra.app.BuildConfig
import com.quatetra.app.R

/**
 * Every parameter is read inside invoke, so the card is drawn from whatever flags and errorMessage
 * the current instance holds.
 */
internal class AuthCardContent(
    private val isGoogleLoading: Boolean,
    private val isLoading: Boolean,
    private val isMicrosoftLoading: Boolean,
    private val onGoogleLoginClick: () -> Unit,
    private val onMicrosoftLoginClick: () -> Unit,
    private val email: MutableState<String>,
    private val errorMessage: String?,
    private val onLoginClick: (
        String,
        String
    ) -> Unit,
    private val hasSavedCredentials: Boolean,
    private val biometricAvailable: Boolean,
    private val onBiometricLogin: () -> Unit,
    private val onGoToRegister: () -> Unit,
    private val password: MutableState<String>
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) = with(scope) {
        Image(
            painter = painterResource(R.drawable.mf),
            contentDescription = stringResource(R.string.login_logo_description),
            modifier = Modifier.size(64.dp)
        )
        Spacer(modifier = Modifier.height(18.dp))

        val authTitle = stringResource(R.string.login_auth_title)
        Text(
            text = authTitle,
            color = authText,
            fontSize = 30.sp,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
            lineHeight = 34.sp
        )
        Spacer(modifier = Modifier.height(10.dp))

        val authSubtitle = stringResource(R.string.login_auth_subtitle)
        Text(
            text = authSubtitle,
            color = authMuted,
            fontSize = 15.sp,
            textAlign = TextAlign.Center,
            lineHeight = 21.sp
        )
        Spacer(modifier = Modifier.height(24.dp))

        val googleLabel = stringResource(R.string.login_google)
        // Social sign-in stays disabled while any login is in progress.
        val socialEnabled = !isLoading && !isGoogleLoading && !isMicrosoftLoading
        // isLoading here tracks only the Google flow, while enabled uses the shared check. For
        // example, isGoogleLoading = true makes socialEnabled and loginEnabled false, so Microsoft
        // and continue are disabled too.
        SocialLoginButton(
            providerName = googleLabel,
            isLoading = isGoogleLoading,
            enabled = socialEnabled,
            onClick = onGoogleLoginClick
        )
        Spacer(modifier = Modifier.height(10.dp))

        val microsoftLabel = stringResource(R.string.register_provider_microsoft)
        SocialLoginButton(
            providerName = microsoftLabel,
            isLoading = isMicrosoftLoading,
            enabled = socialEnabled,
            icon = R.drawable.ic_microsoft_windows,
            onClick = onMicrosoftLoginClick
        )
        DividerWithText(text = stringResource(R.string.login_separator_or))
        // The values shown and the edits both go through the loginEmail/setLoginEmail and
        // loginPassword/setLoginPassword helpers on the caller's holders, the same source the
        // continue button submits from.
        EmailLoginSection(
            email = loginEmail(email),
            onEmailChange = { value -> setLoginEmail(email = email,value = value) },
            password = loginPassword(password),
            onPasswordChange = { value -> setLoginPassword(password = password,value = value) }
        )
        // isNullOrBlank skips null, empty and whitespace-only messages, and its false branch
        // smart-casts errorMessage to String. The spacer sits inside the check, so no gap is left
        // when there is no error.
        if (!errorMessage.isNullOrBlank()) {
            Spacer(modifier = Modifier.height(10.dp))
            Text(
                text = errorMessage,
                color = Color(0xFFFFB4BF),
                fontSize = 13.sp,
                lineHeight = 18.sp
            )
        }

        Spacer(modifier = Modifier.height(14.dp))
        val continueLabel = stringResource(R.string.login_continue)
        // The continue button follows the same rule as socialEnabled: it is disabled while any of
        // the three flows runs but shows loading only for the email flow.
        val loginEnabled = !isLoading && !isGoogleLoading && !isMicrosoftLoading
        PrimaryActionButton(
            text = continueLabel,
            isLoading = isLoading,
            enabled = loginEnabled,
            onClick = {
                onLoginClick(
                    loginEmail(email),
                    loginPassword(password)
                )
            }
        )

        // Both saved credentials and available biometrics are required; if either is false,
        // neither the spacer nor the button is emitted.
        if (hasSavedCredentials && biometricAvailable) {
            Spacer(modifier = Modifier.height(6.dp))
            TextButton(
                onClick = onBiometricLogin,
                modifier = Modifier.align(Alignment.CenterHorizontally)
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        imageVector = Icons.Default.Fingerprint,
                        contentDescription = null,
                        tint = authText.copy(alpha = 0.84f),
                        modifier = Modifier.size(24.dp)
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    Text(
                        text = stringResource(R.string.login_biometric),
                        color = authText.copy(alpha = 0.84f),
                        fontWeight = FontWeight.Medium
                    )
                }
            }
        }

        // The register link ignores the loading flags, so it stays clickable during a login.
        TextButton(
            onClick = onGoToRegister,
            modifier = Modifier.align(Alignment.CenterHorizontally)
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = stringResource(R.string.login_no_account),
                    color = authText.copy(alpha = 0.68f),
                    fontWeight = FontWeight.Medium
                )
                Spacer(modifier = Modifier.width(4.dp))
                Text(
                    text = stringResource(R.string.login_register),
                    color = authText,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }

        // VERSION_NAME fills the format argument of about_quatetra_version, so the line tracks the
        // build's version name.
        val legalText = stringResource(R.string.about_quatetra_version, BuildConfig.VERSION_NAME)
        Text(
            text = legalText,
            color = authMuted.copy(alpha = 0.64f),
            fontSize = 12.sp,
            textAlign = TextAlign.Center,
            lineHeight = 16.sp
        )
    }
}

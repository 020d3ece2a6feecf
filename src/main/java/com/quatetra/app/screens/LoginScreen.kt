/*
 * Builds the login screen. LoginScreen keeps the typed email and password as remembered
 * MutableState. It passes that state, the loading and error values and every callback into
 * AuthCardContent, which is drawn inside AuthScreen and AuthCard. EmailLoginSection lays out the
 * two input fields from plain values and change callbacks. The four top-level helpers read and
 * write the value of a MutableState<String>, so whoever holds the form state can get or replace
 * its email and password.
 */
package com.quatetra.app.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.quatetra.app.R

/**
 * The login form does no validation of its own: whatever is typed goes to onLogin, and errors come
 * back through errorMessage. email prefills the email field (the address just registered, or
 * empty).
 */
@Composable
fun LoginScreen(
    email: String,
    onLogin: (String, String) -> Unit,
    onRegister: () -> Unit,
    onGoogle: () -> Unit,
    onMicrosoft: () -> Unit,
    hasSavedCredentials: Boolean,
    biometricAvailable: Boolean,
    onBiometric: () -> Unit,
    loading: Boolean,
    googleLoginInProgress: Boolean,
    microsoftLoginInProgress: Boolean,
    errorMessage: String?,
) {
    // A new prefilled email replaces what was typed; the password is kept while the screen stays.
    val loginEmailState = remember(email) { mutableStateOf(email) }
    val loginPasswordState = remember { mutableStateOf("") }

    // AuthCardContent is called through its invoke: the Compose compiler does not give a class that
    // implements a composable function type the entry point a composable lambda is called with.
    AuthScreen {
        AuthCard {
            AuthCardContent(
                isGoogleLoading = googleLoginInProgress,
                isLoading = loading,
                isMicrosoftLoading = microsoftLoginInProgress,
                onGoogleLoginClick = onGoogle,
                onMicrosoftLoginClick = onMicrosoft,
                email = loginEmailState,
                errorMessage = errorMessage,
                onLoginClick = onLogin,
                hasSavedCredentials = hasSavedCredentials,
                biometricAvailable = biometricAvailable,
                onBiometricLogin = onBiometric,
                onGoToRegister = onRegister,
                password = loginPasswordState,
            ).invoke(this)
        }
    }
}

/**
 * Email and password fields of the login card.
 */
@Composable
internal fun EmailLoginSection(
    email: String,
    onEmailChange: (String) -> Unit,
    password: String,
    onPasswordChange: (String) -> Unit,
) {
    // The two fields stack at full width, 12 dp apart, with the email field first and the password
    // field second.
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        AuthInputField(
            value = email,
            onValueChange = onEmailChange,
            label = stringResource(R.string.login_email_label),
            placeholder = stringResource(R.string.login_email_placeholder),
        )
        // The password field gets isPassword = true and no placeholder, unlike the email field.
        AuthInputField(
            value = password,
            onValueChange = onPasswordChange,
            label = stringResource(R.string.login_password_label),
            isPassword = true,
        )
    }
}

/**
 * Writing through setLoginEmail or setLoginPassword replaces the state's value, and any composable
 * that read that value recomposes with the new text.
 */
internal fun loginEmail(email: MutableState<String>): String = email.value

internal fun setLoginEmail(email: MutableState<String>, value: String) {
    email.value = value
}

/**
 * The password state follows the same pattern as the email, and the password is held as a plain
 * String for as long as the remembered state lives.
 */
internal fun loginPassword(password: MutableState<String>): String = password.value

internal fun setLoginPassword(password: MutableState<String>, value: String) {
    password.value = value
}

/*
 * Checks whether strong biometrics or the device credential can be used, and shows a system prompt
 * that accepts either. authenticate builds the prompt info from the shared authenticator mask and
 * wires a callback that sorts results into success, cancel and error handlers before showing the
 * prompt. Calling isAvailable first with the same mask avoids showing a prompt that cannot
 * succeed.
 */
package com.quatetra.app.session

import android.content.Context
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

object BiometricAuth {
    /**
     * Bit mask shared by isAvailable and the prompt, so the availability check matches what the
     * prompt accepts.
     */
    private val allowedAuthenticators =
        BiometricManager.Authenticators.BIOMETRIC_STRONG or
            BiometricManager.Authenticators.DEVICE_CREDENTIAL

    fun isAvailable(context: Context): Boolean {
        val biometricManager = BiometricManager.from(context)
        val canAuthenticate = biometricManager.canAuthenticate(allowedAuthenticators)
        // Any other status, such as no hardware or nothing enrolled, gives false.
        return canAuthenticate == BiometricManager.BIOMETRIC_SUCCESS
    }

    fun authenticate(
        activity: FragmentActivity,
        title: String,
        subtitle: String,
        cancelButtonText: String,
        authenticationFailedMessage: String,
        onSuccess: () -> Unit,
        onError: (String) -> Unit = {},
        onCancel: () -> Unit = {}
    ) {
        // Callbacks are dispatched on the main thread, so the handlers may touch UI directly.
        val executor = ContextCompat.getMainExecutor(activity)
        val promptInfoBuilder = BiometricPrompt.PromptInfo.Builder()
            .setTitle(title)
            .setSubtitle(subtitle)
            .setAllowedAuthenticators(allowedAuthenticators)

        // The prompt refuses a negative button while the device credential is allowed, on every
        // version: the credential option takes its place.
        if ((allowedAuthenticators and BiometricManager.Authenticators.DEVICE_CREDENTIAL) == 0) {
            promptInfoBuilder.setNegativeButtonText(cancelButtonText)
        }

        val promptInfo = promptInfoBuilder.build()

        val prompt = BiometricPrompt(
            activity,
            executor,
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    onSuccess()
                }

                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    // Dismissals by the user or the system go to onCancel rather than onError, so
                    // callers can ignore them quietly.
                    if (
                        errorCode == BiometricPrompt.ERROR_CANCELED ||
                        errorCode == BiometricPrompt.ERROR_USER_CANCELED ||
                        errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON
                    ) {
                        onCancel()
                    } else {
                        onError(errString.toString())
                    }
                }

                override fun onAuthenticationFailed() {
                    // The library calls this for each rejected attempt while the prompt stays
                    // open, so onError may fire several times before a final result.
                    onError(authenticationFailedMessage)
                }
            }
        )

        prompt.authenticate(promptInfo)
    }
}

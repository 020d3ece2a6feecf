/*
 * Shows the onboarding web page full screen through AppPageWebView, with a close action and its
 * own handling of system back.
 */
package com.quatetra.app.screens

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.quatetra.app.R
import com.quatetra.app.network.AppUrlResolver

/** The app's web page that walks a new user through getting started. */
internal const val ONBOARDING_PAGE = "pages/onboarding.php"

/**
 * The onboarding guide, the app's page in a WebView signed in through the session cookies, over
 * whatever gate is showing. The close button closes it (onClose); system back dismisses it
 * (onDismiss). A failed load offers a retry that reloads the page.
 */
@Composable
fun OnboardingWebScreen(
    onClose: () -> Unit,
    onDismiss: () -> Unit,
) {
    // While this screen is composed, system back is caught and sent to onDismiss instead of the
    // default back behaviour.
    BackHandler(onBack = onDismiss)
    AppPageWebView(
        url = AppUrlResolver.buildAppUrl(ONBOARDING_PAGE),
        actionLabel = stringResource(R.string.common_close),
        onAction = onClose,
        onRetry = {},
    )
}

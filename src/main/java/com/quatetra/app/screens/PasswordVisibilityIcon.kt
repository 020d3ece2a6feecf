/*
 * Draws the eye icon for a password field from a caller-owned MutableState<Boolean>, read through
 * authPasswordVisible. The icon and its accessibility text are picked by the same check. It only
 * displays the state; flipping it is done by PasswordVisibilityToggle through
 * setAuthPasswordVisible.
 */
package com.quatetra.app.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.quatetra.app.R

internal class PasswordVisibilityIcon(
    private val passwordVisible: MutableState<Boolean>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The icon shows the action a tap would take: visible text gets VisibilityOff, masked text
        // gets Visibility.
        val passwordVisibilityIcon = if (authPasswordVisible(passwordVisible = passwordVisible)) {
            Icons.Filled.VisibilityOff
        } else {
            Icons.Filled.Visibility
        }
        // The description is chosen by the same check, so screen readers announce hide or show to
        // match the icon.
        val passwordVisibilityDescription = stringResource(
            if (authPasswordVisible(passwordVisible = passwordVisible)) {
                R.string.register_password_hide
            } else {
                R.string.register_password_show
            }
        )

        Icon(
            imageVector = passwordVisibilityIcon,
            contentDescription = passwordVisibilityDescription,
            tint = Color.White.copy(alpha = 0.72f)
        )
    }
}

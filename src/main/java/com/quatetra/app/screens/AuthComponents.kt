package com.quatetra.app.screens

import androidx.annotation.DrawableRes
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quatetra.app.R

// Shared look of the login, register and registration-pending screens: light text on a dark
// violet background, whatever the app theme is.
internal val authText = Color(0xFFF7F9FF)
internal val authMuted = Color(0xFFC0C8D8)
internal val authViolet = Color(0xFF8E6CFF)

private val authBackgroundTop = Color(0xFF1B1030)
private val authBackgroundBottom = Color(0xFF070910)
private val authCardColor = Color(0xFF151126)

internal fun authPasswordVisible(passwordVisible: MutableState<Boolean>): Boolean = passwordVisible.value

internal fun setAuthPasswordVisible(passwordVisible: MutableState<Boolean>, value: Boolean) {
    passwordVisible.value = value
}

/**
 * Full-screen background of the auth screens. The content scrolls and stays clear of the system
 * bars and the keyboard.
 */
@Composable
internal fun AuthScreen(content: @Composable ColumnScope.() -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(authBackgroundTop, authBackgroundBottom))),
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .systemBarsPadding()
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
            content = content,
        )
    }
}

@Composable
internal fun AuthCard(content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier = Modifier
            .widthIn(max = 460.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(28.dp))
            .background(authCardColor.copy(alpha = 0.92f))
            .border(1.dp, Color.White.copy(alpha = 0.08f), RoundedCornerShape(28.dp))
            .padding(horizontal = 22.dp, vertical = 28.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        content = content,
    )
}

/**
 * A password field masks its text until the eye icon is tapped; the visible flag is kept per
 * field.
 */
@Composable
internal fun AuthInputField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    placeholder: String? = null,
    isPassword: Boolean = false,
) {
    val passwordVisible = remember { mutableStateOf(false) }
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        placeholder = placeholder?.let { { Text(it) } },
        singleLine = true,
        shape = RoundedCornerShape(16.dp),
        visualTransformation = if (isPassword && !authPasswordVisible(passwordVisible)) {
            PasswordVisualTransformation()
        } else {
            VisualTransformation.None
        },
        keyboardOptions = if (isPassword) {
            KeyboardOptions(keyboardType = KeyboardType.Password)
        } else {
            KeyboardOptions.Default
        },
        trailingIcon = if (isPassword) {
            {
                // The icon is called through its invoke, as AuthCardContent is in LoginScreen.
                IconButton(onClick = PasswordVisibilityToggle(passwordVisible)) {
                    PasswordVisibilityIcon(passwordVisible).invoke()
                }
            }
        } else {
            null
        },
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = authText,
            unfocusedTextColor = authText,
            focusedBorderColor = authViolet,
            unfocusedBorderColor = authMuted.copy(alpha = 0.36f),
            focusedLabelColor = authViolet,
            unfocusedLabelColor = authMuted,
            focusedPlaceholderColor = authMuted.copy(alpha = 0.64f),
            unfocusedPlaceholderColor = authMuted.copy(alpha = 0.64f),
            cursorColor = authViolet,
        ),
    )
}

/**
 * While isLoading the label gives way to a spinner; enabled alone decides whether taps count.
 */
@Composable
internal fun PrimaryActionButton(
    text: String,
    isLoading: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    Button(
        onClick = onClick,
        enabled = enabled,
        modifier = Modifier
            .fillMaxWidth()
            .height(52.dp),
        shape = RoundedCornerShape(16.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = authViolet,
            contentColor = Color.White,
            disabledContainerColor = authViolet.copy(alpha = 0.38f),
            disabledContentColor = Color.White.copy(alpha = 0.72f),
        ),
    ) {
        if (isLoading) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = Color.White,
                strokeWidth = 2.dp,
            )
        } else {
            Text(text = text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

/**
 * Sign-in with an outside provider. Without an icon it shows the Google mark.
 */
@Composable
internal fun SocialLoginButton(
    providerName: String,
    isLoading: Boolean,
    enabled: Boolean,
    @DrawableRes icon: Int = R.drawable.ic_google_g,
    onClick: () -> Unit,
) {
    OutlinedButton(
        onClick = onClick,
        enabled = enabled,
        modifier = Modifier
            .fillMaxWidth()
            .height(52.dp),
        shape = RoundedCornerShape(16.dp),
        border = BorderStroke(1.dp, Color.White.copy(alpha = 0.16f)),
        colors = ButtonDefaults.outlinedButtonColors(
            containerColor = Color.White.copy(alpha = 0.06f),
            contentColor = authText,
            disabledContainerColor = Color.White.copy(alpha = 0.03f),
            disabledContentColor = authText.copy(alpha = 0.48f),
        ),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (isLoading) {
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    color = authText,
                    strokeWidth = 2.dp,
                )
            } else {
                Image(
                    painter = painterResource(icon),
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                )
            }
            Spacer(modifier = Modifier.width(10.dp))
            Text(text = providerName, fontSize = 15.sp, fontWeight = FontWeight.Medium)
        }
    }
}

@Composable
internal fun DividerWithText(text: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        HorizontalDivider(modifier = Modifier.weight(1f), color = authMuted.copy(alpha = 0.24f))
        Text(
            text = text,
            modifier = Modifier.padding(horizontal = 12.dp),
            color = authMuted,
            fontSize = 13.sp,
        )
        HorizontalDivider(modifier = Modifier.weight(1f), color = authMuted.copy(alpha = 0.24f))
    }
}

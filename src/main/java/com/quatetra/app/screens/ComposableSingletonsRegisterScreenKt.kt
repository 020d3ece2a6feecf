package com.quatetra.app.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.quatetra.app.R

// Cached composable lambdas used by the register screen.
internal object `ComposableSingletons$RegisterScreenKt` {
  // Label of the link back to the login screen.
  internal var `lambda-1`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      898028530, false, @Composable { _: RowScope ->
        Text(
            stringResource(R.string.register_login_link),
            color = AuthMuted,
            fontWeight = FontWeight.Medium
        )
      }
  ) as Function3<RowScope, Composer, Int, Unit>
}

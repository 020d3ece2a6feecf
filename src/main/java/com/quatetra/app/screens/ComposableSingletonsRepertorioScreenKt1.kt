package com.quatetra.app.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Groups
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.res.stringResource
import com.quatetra.app.R
import com.quatetra.app.ui.components.EmptyStateCard

// Empty state shown when the user has no choir.
internal object `ComposableSingletons$RepertorioScreenKt$1` {
  /**
   * This lambda captures nothing, so it is held as one untracked instance under a fixed key.
   * Editing the key makes the runtime see a new group and reset remembered state below it.
   */
  internal var `lambda-1`: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(
      184486586, false, @Composable { _: LazyItemScope ->
        EmptyStateCard(
            stringResource(R.string.repertoire_no_choir_title),
            stringResource(R.string.repertoire_no_choir_subtitle),
            icon = Icons.Filled.Groups
        )
      }
  ) as Function3<LazyItemScope, Composer, Int, Unit>
}

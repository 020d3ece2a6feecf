package com.quatetra.app.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.res.stringResource
import com.quatetra.app.R
import com.quatetra.app.ui.components.LoadingStateCard

// Loading state shown while the repertoire is fetched.
internal object `ComposableSingletons$RepertorioScreenKt$2` {
  /**
   * stringResource resolves the strings on each composition, so they follow the current locale and
   * configuration instead of being fixed when the instance is built.
   */
  internal var `lambda-2`: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(
      -1459462183, false, @Composable { _: LazyItemScope ->
        LoadingStateCard(
            stringResource(R.string.repertoire_loading_title),
            stringResource(R.string.repertoire_loading_subtitle)
        )
      }
  ) as Function3<LazyItemScope, Composer, Int, Unit>
}

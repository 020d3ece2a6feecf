package com.quatetra.app.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.res.stringResource
import com.quatetra.app.R

// Cached composable lambdas used by the plans screen.
internal object `ComposableSingletons$PlansScreenKt` {
  // Header of the main plans section.
  internal var `lambda-1`: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(
      153919339, false, @Composable { _: LazyItemScope ->
        SectionHeader(
            stringResource(R.string.plans_main_section_title),
            stringResource(R.string.plans_main_section_subtitle)
        )
      }
  ) as Function3<LazyItemScope, Composer, Int, Unit>

  // Header of the add-ons section.
  internal var `lambda-2`: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(
      -829074038, false, @Composable { _: LazyItemScope ->
        SectionHeader(
            stringResource(R.string.plans_addons_section_title),
            stringResource(R.string.plans_addons_section_subtitle)
        )
      }
  ) as Function3<LazyItemScope, Composer, Int, Unit>

  // Label of the retry button.
  internal var `lambda-3`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      -257802016, false, @Composable { _: RowScope ->
        Text(stringResource(R.string.plans_retry_action))
      }
  ) as Function3<RowScope, Composer, Int, Unit>
}

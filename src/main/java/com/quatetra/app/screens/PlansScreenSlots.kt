package com.quatetra.app.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.quatetra.app.R
import com.quatetra.app.ui.components.SectionHeader

// Composable lambdas of the plans screen that capture nothing.

// Header of the main plans section.
internal val plansMainSectionHeader: @Composable LazyItemScope.() -> Unit = {
    SectionHeader(
        stringResource(R.string.plans_main_section_title),
        stringResource(R.string.plans_main_section_subtitle)
    )
}

// Header of the add-ons section.
internal val plansAddonsSectionHeader: @Composable LazyItemScope.() -> Unit = {
    SectionHeader(
        stringResource(R.string.plans_addons_section_title),
        stringResource(R.string.plans_addons_section_subtitle)
    )
}

// Label of the retry button.
internal val plansRetryLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.plans_retry_action))
}

package com.quatetra.app.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Brush
import androidx.compose.material.icons.filled.Comment
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.quatetra.app.R

/**
 * Each lambda captures nothing, so one shared instance serves every call site and keeps a stable
 * identity across recompositions.
 */
object ComposableSingletonsScoreViewerScreenKt {

    internal val lambda_1: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource(R.string.common_back),
        )
    }

    /**
     * With a null description, accessibility services skip this icon, so the surrounding control
     * must supply its own label.
     */
    internal val lambda_2: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
    }

    /**
     * Literal text, not a string resource, so it stays Spanish whatever the device locale.
     */
    internal val lambda_3: @Composable () -> Unit = {
        Text("Salir")
    }

    internal val lambda_4: @Composable RowScope.() -> Unit = { }

    internal val lambda_5: @Composable RowScope.() -> Unit = { }

    internal val lambda_6: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.PictureAsPdf,
            contentDescription = stringResource(R.string.score_viewer_export_pdf_cd),
        )
    }

    internal val lambda_7: @Composable () -> Unit = {
        Icon(Icons.Filled.Comment, contentDescription = null)
    }

    internal val lambda_8: @Composable RowScope.() -> Unit = {
        Text("Anotaciones")
    }

    internal val lambda_9: @Composable RowScope.() -> Unit = {
        Text("Anotaciones")
    }

    internal val lambda_10: @Composable () -> Unit = {
        Icon(Icons.Filled.Brush, contentDescription = null)
    }

    internal val lambda_11: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Edit,
            contentDescription = stringResource(R.string.score_viewer_edit_cd),
        )
    }

    /**
     * RowScope receivers fit Row-based slots such as button content; plain lambdas fit unscoped
     * slots like icons and dialog titles.
     */
    internal val lambda_12: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.score_viewer_save))
    }

    internal val lambda_13: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.score_viewer_done))
    }

    internal val lambda_14: @Composable () -> Unit = {
        Text("Cambios sin guardar")
    }

    internal val lambda_15: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.score_viewer_save_and_exit))
    }

    internal val lambda_16: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.common_discard))
    }

    internal val lambda_17: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.score_viewer_continue_editing))
    }

    internal val lambda_18: @Composable () -> Unit = {
        Text(stringResource(R.string.score_viewer_save_manual_copy_title))
    }

    internal val lambda_19: @Composable () -> Unit = {
        Text(stringResource(R.string.common_close))
    }

    internal val lambda_20: @Composable () -> Unit = {
        Text(stringResource(R.string.score_viewer_save_manual_copy_body))
    }

    internal val lambda_21: @Composable () -> Unit = {
        Text(stringResource(R.string.score_viewer_save_manual_copy_action))
    }

    /**
     * Same resource as lambda_16 but without a RowScope receiver, so it fits unscoped slots.
     */
    internal val lambda_22: @Composable () -> Unit = {
        Text(stringResource(R.string.common_discard))
    }
}

/*
 * Holds the fixed composable slot contents for the score viewer: icons, button labels and dialog
 * texts that callers pass into Material slots. Each value is a lambda created once with the
 * object, so callers reuse the same instance instead of allocating a new lambda per composition.
 * Entries that read string resources follow the device locale at composition time, while literal
 * texts do not. Receiver types decide where each entry can go, since RowScope entries only fit
 * Row-scoped slots.
 */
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
object ScoreViewerSlots {

    /**
     * The back arrow is auto-mirrored, so it flips in right-to-left layouts, and it carries a
     * localised description for accessibility.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource(R.string.common_back),
        )
    }

    /**
     * With a null description, accessibility services skip this icon, so the surrounding control
     * must supply its own label.
     */
    internal val undescribedBackIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
    }

    /**
     * Literal text, not a string resource, so it stays Spanish whatever the device locale.
     */
    internal val exitLabel: @Composable () -> Unit = {
        Text("Salir")
    }

    /**
     * An empty RowScope slot that draws nothing, for slots that require content but should stay
     * blank.
     */
    internal val emptyRowContent: @Composable RowScope.() -> Unit = { }

    /**
     * Behaves exactly like emptyRowContent: a separate instance with the same empty body.
     */
    internal val emptyRowContentAlt: @Composable RowScope.() -> Unit = { }

    internal val exportPdfIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.PictureAsPdf,
            contentDescription = stringResource(R.string.score_viewer_export_pdf_cd),
        )
    }

    /**
     * With a null description, the control holding this icon must carry the label.
     */
    internal val commentIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.Comment, contentDescription = null)
    }

    internal val annotationsLabel: @Composable RowScope.() -> Unit = {
        Text("Anotaciones")
    }

    /**
     * Same literal text as annotationsLabel, kept as a second RowScope instance; neither follows
     * the device locale.
     */
    internal val annotationsLabelAlt: @Composable RowScope.() -> Unit = {
        Text("Anotaciones")
    }

    internal val brushIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.Brush, contentDescription = null)
    }

    internal val editIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Edit,
            contentDescription = stringResource(R.string.score_viewer_edit_cd),
        )
    }

    /**
     * RowScope receivers fit Row-based slots such as button content; plain lambdas fit unscoped
     * slots like icons and dialog titles.
     */
    internal val saveLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.score_viewer_save))
    }

    internal val doneLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.score_viewer_done))
    }

    /**
     * A literal dialog title, so unlike the save and discard labels it is not localised.
     */
    internal val unsavedChangesTitle: @Composable () -> Unit = {
        Text("Cambios sin guardar")
    }

    internal val saveAndExitLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.score_viewer_save_and_exit))
    }

    internal val discardLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.common_discard))
    }

    internal val continueEditingLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.score_viewer_continue_editing))
    }

    /**
     * The manual-copy title, body and action below all read resources, so they follow the device
     * locale.
     */
    internal val manualCopyTitle: @Composable () -> Unit = {
        Text(stringResource(R.string.score_viewer_save_manual_copy_title))
    }

    /**
     * A close label without a receiver, for unscoped slots.
     */
    internal val closeLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.common_close))
    }

    internal val manualCopyBody: @Composable () -> Unit = {
        Text(stringResource(R.string.score_viewer_save_manual_copy_body))
    }

    internal val manualCopyAction: @Composable () -> Unit = {
        Text(stringResource(R.string.score_viewer_save_manual_copy_action))
    }

    /**
     * Same resource as discardLabel but without a RowScope receiver, so it fits unscoped slots.
     */
    internal val discardText: @Composable () -> Unit = {
        Text(stringResource(R.string.common_discard))
    }
}

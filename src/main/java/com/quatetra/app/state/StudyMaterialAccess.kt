/*
 * Bundles three boolean flags about repertoire and library access; nothing here derives one flag
 * from another.
 */
package com.quatetra.app.state

data class StudyMaterialAccess(
    val canViewRepertoire: Boolean,
    val canManageLibrary: Boolean,
    val canShowRepertoire: Boolean
)

/*
 * Nullable per-module switches, read through show checks that treat null differently.
 */
package com.quatetra.app.network

data class WorkspaceModules(
    val home: Boolean? = null,
    val choirs: Boolean? = null,
    val agenda: Boolean? = null,
    val repertoire: Boolean? = null,
    val scores: Boolean? = null,
    val attendance: Boolean? = null,
    val profile: Boolean? = null
) {
    /**
     * Shown unless explicitly false, so a null value still shows choirs.
     */
    fun canShowChoirs(): Boolean = choirs != false

    fun canShowAgenda(): Boolean = agenda == true

    /**
     * Either repertoire or scores being true is enough.
     */
    fun canShowRepertoire(): Boolean {
        return repertoire == true || scores == true
    }

    fun canShowAttendance(): Boolean = attendance == true

    fun canShowProfile(): Boolean = profile != false
}

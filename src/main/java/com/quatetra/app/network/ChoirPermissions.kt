/*
 * Holds three nullable permission flags and exposes each as a plain Boolean check.
 */
package com.quatetra.app.network

data class ChoirPermissions(
    val manage_scores: Boolean? = null,
    val invite_coristas: Boolean? = null,
    val take_attendance: Boolean? = null,
) {
    /**
     * Null and false both deny.
     */
    fun canManageScores(): Boolean = manage_scores == true
    fun canInviteMembers(): Boolean = invite_coristas == true
    fun canTakeAttendance(): Boolean = take_attendance == true
}

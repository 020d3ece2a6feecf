/*
 * Holds one nullable permission flag per workspace action, with a can-method for each flag except
 * change_active_choir. Each method returns true only when its flag is exactly true, so null and
 * false both deny.
 */
package com.quatetra.app.network

/**
 * Every field defaults to null, so a payload that leaves out an action keeps it denied.
 */
data class WorkspaceActions(
    val change_active_choir: Boolean? = null,
    val create_event: Boolean? = null,
    val edit_event: Boolean? = null,
    val generate_attendance_qr: Boolean? = null,
    val scan_attendance_qr: Boolean? = null,
    val view_attendance_sheet: Boolean? = null,
    val view_materials: Boolean? = null,
    val create_choir: Boolean? = null,
    val edit_choir: Boolean? = null,
    val manage_scores: Boolean? = null,
    val manage_team: Boolean? = null,
    val invite_members: Boolean? = null,
) {
    fun canCreateEvent(): Boolean = create_event == true

    fun canEditEvent(): Boolean = edit_event == true

    /**
     * Generating and scanning QR codes use separate flags, so granting one does not grant the
     * other.
     */
    fun canGenerateQr(): Boolean = generate_attendance_qr == true

    fun canScanQr(): Boolean = scan_attendance_qr == true

    fun canViewAttendanceSheet(): Boolean = view_attendance_sheet == true

    fun canViewMaterials(): Boolean = view_materials == true

    fun canCreateChoir(): Boolean = create_choir == true

    fun canEditChoir(): Boolean = edit_choir == true

    fun canManageScores(): Boolean = manage_scores == true

    fun canManageTeam(): Boolean = manage_team == true

    fun canInviteMembers(): Boolean = invite_members == true
}

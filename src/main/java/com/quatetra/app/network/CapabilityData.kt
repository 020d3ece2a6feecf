/*
 * Answers permission questions from two maps: actions maps keys to flags, and features maps codes
 * to gate objects. Gate lookups return the gate or null, and the any-variants try several codes or
 * keys in the order given. Most boolean helpers treat a missing key and a false value the same
 * way, so they return false unless a true flag is present.
 */
package com.quatetra.app.network

data class CapabilityData(
    val active_choir_id: Int? = null,
    val role: String? = null,
    val is_god: Boolean? = null,
    val actions: Map<String, Boolean> = emptyMap(),
    val features: Map<String, CapabilityFeatureGate> = emptyMap(),
    val subscription: CapabilitySubscription? = null
) {
    fun featureGate(code: String): CapabilityFeatureGate? = features[code]

    /**
     * The lazy sequence stops at the first code that has a gate, so later codes are never looked
     * up.
     */
    fun featureGateAny(vararg codes: String): CapabilityFeatureGate? {
        return codes.asSequence().mapNotNull { featureGate(it) }.firstOrNull()
    }

    /**
     * Order sets priority: when both "agenda_base" and "agenda" exist, this returns the
     * "agenda_base" gate.
     */
    fun agendaGate(): CapabilityFeatureGate? = featureGateAny("agenda_base", "agenda")

    fun attendanceQrGate(): CapabilityFeatureGate? = featureGate("attendance_qr")

    fun agendaPlusGate(): CapabilityFeatureGate? = featureGate("agenda_plus")

    fun notificationsInboxGate(): CapabilityFeatureGate? = featureGate("notifications_inbox")

    fun notificationsEmailGate(): CapabilityFeatureGate? = featureGate("notifications_email")

    fun notificationsPushGate(): CapabilityFeatureGate? = featureGate("notifications_push")

    fun repertoireGate(): CapabilityFeatureGate? = featureGate("repertoire")

    /**
     * A null flag counts as false.
     */
    fun isGod(): Boolean = is_god == true

    /**
     * Returns false when the push gate is absent, not only when it reports disabled.
     */
    fun canUsePushNotifications(): Boolean = notificationsPushGate()?.isEnabled() == true

    /**
     * Comparing to true turns both a missing key and a false value into false.
     */
    fun action(key: String): Boolean = actions[key] == true

    fun actionAny(vararg keys: String): Boolean = keys.any { action(it) }

    fun canGenerateAttendanceQr(): Boolean = action("generate_attendance_qr")

    fun canScanAttendanceQr(): Boolean = actionAny("attendance.take_qr", "scan_attendance_qr")

    fun canViewAttendanceSheet(): Boolean {
        return actionAny("attendance.view", "view_attendance_sheet", "view_attendance_reports")
    }

    /**
     * Viewing the sheet alone is enough; the QR action is not required.
     */
    fun canManageAttendance(): Boolean {
        return canGenerateAttendanceQr() || canViewAttendanceSheet()
    }

    fun canViewRepertoire(): Boolean {
        return actionAny("repertoire.view", "scores.view_library", "view_materials")
    }

    fun canManageScores(): Boolean {
        return actionAny("scores.upload", "repertoire.assign", "repertoire.create", "repertoire.share", "manage_scores")
    }

    // Checks only that the action key is present, whatever its value.
    fun hasSendNoticesCapability(): Boolean {
        return "send_notices" in actions.keys || "notifications.create" in actions.keys
    }

    /**
     * Unlike hasSendNoticesCapability, this needs a true value: with send_notices mapped to false,
     * this returns false while that one returns true.
     */
    fun canSendNotices(): Boolean = actionAny("notifications.create", "send_notices")

    fun canCreateEvent(): Boolean = action("events.create")

    fun canEditEvent(): Boolean = action("events.edit")
}

/*
 * Lists the outcome categories attendance feedback reports, from success through rejection reasons
 * to generic error.
 */
package com.quatetra.app.screens

internal enum class AttendanceFeedbackKind {
    Success,
    Caution,
    Duplicate,
    DeviceMismatch,
    InvalidQr,
    Expired,
    Forbidden,
    Error,
}

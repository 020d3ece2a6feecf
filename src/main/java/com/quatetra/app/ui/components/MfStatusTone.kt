/*
 * Closed set of five status tones, ordered Neutral through Error.
 */
package com.quatetra.app.ui.components

enum class MfStatusTone {
    Neutral,
    Primary,
    Success,
    Warning,
    Error
}

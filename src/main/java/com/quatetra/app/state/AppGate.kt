/*
 * Enumerates the seven states the app gate can take.
 */
package com.quatetra.app.state

enum class AppGate {
    Login,
    Loading,
    Onboarding,
    CompleteProfile,
    Error,
    SelectChoir,
    Ready,
}

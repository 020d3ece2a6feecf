/*
 * Names the three screens of the sign-in and registration flow.
 */
package com.quatetra.app.state

enum class AuthScreen {
    Login,
    Register,
    RegistrationPending,
}

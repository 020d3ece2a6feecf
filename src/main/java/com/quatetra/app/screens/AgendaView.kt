/*
 * Defines the three fixed agenda view modes, in declaration order.
 */
package com.quatetra.app.screens

internal enum class AgendaView {
    DIA,
    SEMANA,
    MES
}

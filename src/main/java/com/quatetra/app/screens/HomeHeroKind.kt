/*
 * Names the six kinds a HomeHeroState can carry in its kind field.
 */
package com.quatetra.app.screens

internal enum class HomeHeroKind { Notice, Repertoire, Event, Attendance, AllClear, Invitation }

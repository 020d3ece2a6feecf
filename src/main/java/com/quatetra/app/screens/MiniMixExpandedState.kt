/*
 * Creates a new expanded flag that starts collapsed (false).
 */
package com.quatetra.app.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal fun miniMixExpandedState(): MutableState<Boolean> = mutableStateOf(false)

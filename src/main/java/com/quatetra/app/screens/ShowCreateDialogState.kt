/*
 * Returns a boolean state that starts false and is remembered, so it keeps its value across
 * recompositions but resets when the caller leaves the composition.
 */
package com.quatetra.app.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember

@Composable
fun ShowCreateDialogState() = remember { mutableStateOf(false) }

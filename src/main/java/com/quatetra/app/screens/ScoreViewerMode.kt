/*
 * Lists the three display modes a score viewer can be in.
 */
package com.quatetra.app.screens

enum class ScoreViewerMode { PARTITURA, DAW, LIVE_SCORE }

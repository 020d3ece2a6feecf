package com.quatetra.app.screens

// Page count supplied to the agenda pager state.
internal fun agendaPagerPageCount(): Int = 37

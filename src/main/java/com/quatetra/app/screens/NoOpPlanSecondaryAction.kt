package com.quatetra.app.screens

// Click handler for a second plan action that has nothing to do.
internal val noOpPlanSecondaryAction: () -> Unit = {}

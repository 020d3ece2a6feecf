package com.quatetra.app.screens

// Click handler for a plan action that has nothing to do.
internal val noOpPlanAction: () -> Unit = {}

package com.quatetra.app.screens

// Lazy list key for a bundle; includes the state so a state change yields a new item.
internal val bundleItemKey: (AndroidPlanProduct) -> Any = { "bundle_${it.code}_${it.state}" }

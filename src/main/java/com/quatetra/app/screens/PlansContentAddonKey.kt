/*
 * Keys an addon list item by its code, prefixed with addon_.
 */
package com.quatetra.app.screens

internal val addonItemKey: (AndroidPlanProduct) -> Any = { "addon_${it.code}" }

/*
 * Holds one feature's visibility and enablement flags, read with null-tolerant defaults.
 */
package com.quatetra.app.network

data class CapabilityFeatureGate(
    val visible: Boolean? = null,
    val enabled: Boolean? = null,
    val reason: String? = null,
    val message: String? = null,
    val upgrade_plan: String? = null,
) {
    fun isVisible(): Boolean = visible != false
    fun isEnabled(): Boolean = enabled == true
    /**
     * A null visible flag counts as shown, so null or false enabled means locked.
     */
    fun isPremiumLocked(): Boolean = isVisible() && !isEnabled()
}

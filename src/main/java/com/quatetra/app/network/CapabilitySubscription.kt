/*
 * Describes a subscription's plan, status flags and limits, and derives access modes from those
 * flags.
 */
package com.quatetra.app.network

data class CapabilitySubscription(
    val plan_code: String? = null,
    val plan_name: String? = null,
    val status: String? = null,
    val trial: Boolean? = null,
    val grace_period: Boolean? = null,
    val expired: Boolean? = null,
    val limits: CapabilityLimits? = null,
    val provider: String? = null,
) {
    fun isBlocked(): Boolean = expired == true
    /**
     * A grace period gives read-only access only while not expired, so blocked takes precedence.
     */
    fun isReadOnly(): Boolean = grace_period == true && expired != true
}

/*
 * Wraps capability data; success needs ok exactly true and non-null data.
 */
package com.quatetra.app.network

data class CapabilityResponse(
    val ok: Boolean? = null,
    val data: CapabilityData? = null,
) {
    fun isSuccessful(): Boolean = ok == true && data != null
}

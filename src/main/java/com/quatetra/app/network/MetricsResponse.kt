/*
 * Models a metrics reply read through Gson, where each property maps to the JSON key named in its
 * annotation and every field may be absent.
 */
package com.quatetra.app.network

import com.google.gson.annotations.SerializedName

data class MetricsResponse(
    @SerializedName("success")
    val success: Boolean? = null,

    @SerializedName("ok")
    val ok: Boolean? = null,

    @SerializedName("data")
    val data: MetricsData? = null,

    @SerializedName("message")
    val message: String? = null,

    @SerializedName("error")
    val error: String? = null
) {

    fun isSuccessful(): Boolean {
        // Either flag set to true counts as success, so a reply with only "ok": true passes; if
        // both are null or false, this returns false.
        return success == true || ok == true
    }
}

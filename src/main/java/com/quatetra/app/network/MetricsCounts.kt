/*
 * Carries a metrics response's three totals, which Gson reads from the keys coros, repertorios and
 * partituras.
 */
package com.quatetra.app.network

import com.google.gson.annotations.SerializedName

data class MetricsCounts(
    @SerializedName("coros")
    val choirs: Int? = null,
    @SerializedName("repertorios")
    val repertoires: Int? = null,
    @SerializedName("partituras")
    val scores: Int? = null,
)

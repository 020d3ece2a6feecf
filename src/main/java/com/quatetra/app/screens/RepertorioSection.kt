/*
 * Lists the repertoire filter sections; each one carries the string resource id that is resolved
 * for its label, not the label text itself.
 */
package com.quatetra.app.screens

import androidx.annotation.StringRes
import com.quatetra.app.R

enum class RepertorioSection(@param:StringRes val labelRes: Int) {
    TODAS(R.string.repertoire_filter_all),
    PARTITURAS(R.string.repertoire_filter_scores),
    AUDIO(R.string.repertoire_filter_audio),
    MUSICXML(R.string.repertoire_filter_musicxml),
    MEZCLA(R.string.repertoire_filter_audio),
}

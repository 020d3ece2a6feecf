/*
 * Two-way sort order; toggled() flips between ASC and DESC.
 */
package com.quatetra.app.network

enum class RepertoireSortDirection {
    ASC,
    DESC;

    fun toggled(): RepertoireSortDirection = if (this == ASC) DESC else ASC
}

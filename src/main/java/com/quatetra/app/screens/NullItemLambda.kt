package com.quatetra.app.screens

// Default content type for lazy items: always null.
object NullItemLambda : Function1<Any?, Nothing?> {
    /**
     * A null content type puts every item in the same content-type group.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}

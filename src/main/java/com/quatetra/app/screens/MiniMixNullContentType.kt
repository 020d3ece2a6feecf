package com.quatetra.app.screens

/** Content type for the mini mixer items: always none. */
internal object MiniMixNullContentType : (Any) -> Nothing? {

    /** Returns no content type. */
    public override operator fun invoke(item: Any): Nothing? {
        // Every row gets the same null content type, so all rows share one reuse pool.
        return null
    }
}

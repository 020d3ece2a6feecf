package com.quatetra.app.screens

/** Maps an item index of the mini mixer list to its content type. */
internal class MiniMixItemContentType(
    private val contentType: (ScoreMixTrackPlaybackState) -> Any?,
    private val items: List<ScoreMixTrackPlaybackState>
) : (Int) -> Any? {

    /** Content type of the item at the given index. */
    public override operator fun invoke(index: Int) : Any? {
        // This reads the same list as the key mapper, so keys and content types refer to the same
        // rows.
        return contentType(items[index])
    }
}

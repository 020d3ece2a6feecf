package com.quatetra.app.screens

/** Maps an item index of the mini mixer list to its key. */
internal class MiniMixItemKey(
    private val key: (ScoreMixTrackPlaybackState) -> Any,
    private val items: List<ScoreMixTrackPlaybackState>
) : (Int) -> Any {

    /** Key of the item at the given index. */
    public override operator fun invoke(index: Int) : Any {
        // The index must be within items; an index out of range throws IndexOutOfBoundsException.
        return key(items[index])
    }
}

package com.quatetra.app.navigation

// Old content leaves by a fourteenth of the width to the left.
internal object AppDestinationContentSlideOutOffset : (Int) -> Int {
    /**
     * Unary minus applies first: a 1080-pixel width gives -77, since division truncates.
     */
    override fun invoke(fullWidth: Int): Int = -fullWidth / 14
}

package com.quatetra.app.navigation

// New content enters from a tenth of the width to the right.
internal object AppDestinationContentSlideInOffset : (Int) -> Int {
    /**
     * Integer division: a 1080-pixel width gives an offset of 108.
     */
    override fun invoke(fullWidth: Int): Int = fullWidth / 10
}

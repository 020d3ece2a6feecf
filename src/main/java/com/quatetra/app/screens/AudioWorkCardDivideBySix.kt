package com.quatetra.app.screens

/**
 * Integer division truncates toward zero: 13 gives 2, -13 gives -2.
 */
internal object AudioWorkCardDivideBySix : (Int) -> Int {
    override fun invoke(item: Int): Int {
        return item / 6
    }
}

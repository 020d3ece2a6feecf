package com.quatetra.app.screens

/**
 * Integer division truncates: 7 gives 0, 15 gives 1, 16 gives 2.
 */
internal object AudioWorkCardDivideByEight : (Int) -> Int {
    override fun invoke(item: Int): Int {
        return item / 8
    }
}

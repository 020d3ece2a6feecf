package com.quatetra.app.screens

/**
 * Integer division truncates: 7 gives 0, 15 gives 1, 16 gives 2.
 */
internal object AudioWorkCardEnterOffset : (Int) -> Int {
    override fun invoke(fullHeight: Int): Int {
        return fullHeight / 8
    }
}

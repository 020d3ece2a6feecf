package com.quatetra.app.screens

/**
 * Integer division truncates toward zero: 13 gives 2, -13 gives -2.
 */
internal object AudioWorkCardExitOffset : (Int) -> Int {
    override fun invoke(fullHeight: Int): Int {
        return fullHeight / 6
    }
}

/*
 * Returns one sixth of its input, truncated, as an integer function object.
 */
package com.quatetra.app.screens

internal object ScoreWorkCardExitOffset : (Int) -> Int {
    /**
     * Int division truncates toward zero: 13 gives 2, -13 gives -2.
     */
    override fun invoke(value: Int): Int = value / 6
}

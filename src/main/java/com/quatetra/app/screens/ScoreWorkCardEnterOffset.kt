/*
 * Returns one eighth of its input, truncated, as an integer function object.
 */
package com.quatetra.app.screens

internal object ScoreWorkCardEnterOffset : (Int) -> Int {
    /**
     * Int division truncates toward zero: 15 gives 1, -15 gives -1.
     */
    override fun invoke(value: Int): Int = value / 8
}

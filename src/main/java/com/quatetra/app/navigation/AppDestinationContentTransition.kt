/*
 * Builds the animation used when the shown AppDestination changes: new content slides in from a
 * tenth of the width to the right while fading in, and old content slides a fourteenth of the
 * width to the left while fading out.
 */
package com.quatetra.app.navigation

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween

internal object AppDestinationContentTransition : (AnimatedContentTransitionScope<AppDestination>) -> ContentTransform {
    /**
     * The scope is never read, so every change gets the same transform; with a width of 1080 the
     * new content starts at 108 and the old content ends at -77, with integer division truncating
     * toward zero.
     */
    override fun invoke(scope: AnimatedContentTransitionScope<AppDestination>): ContentTransform =
        slideInHorizontally(
            animationSpec = tween(durationMillis = 220),
            initialOffsetX = AppDestinationContentSlideInOffset,
        ) +
            fadeIn(animationSpec = tween(durationMillis = 180)) togetherWith
            slideOutHorizontally(
                animationSpec = tween(durationMillis = 180),
                targetOffsetX = AppDestinationContentSlideOutOffset,
            ) +
            fadeOut(animationSpec = tween(durationMillis = 140))
}

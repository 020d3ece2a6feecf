/*
 * Opens a notification target through the caller's handler, or records it locally when there is no
 * handler.
 */
package com.quatetra.app.screens

import androidx.compose.runtime.MutableState
import com.quatetra.app.push.PushNotificationTarget

internal class OpenNotificationTarget(
    private val onOpenNotificationDetail: ((PushNotificationTarget) -> Unit)?,
    private val target: PushNotificationTarget,
    private val openedTarget: MutableState<PushNotificationTarget?>,
) : () -> Unit {
    /**
     * invoke returns Unit, which is never null, so the run block runs only when the handler is
     * null.
     */
    override fun invoke() { onOpenNotificationDetail?.invoke(target) ?: run { openedTarget.value = target } }
}

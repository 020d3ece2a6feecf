package com.quatetra.app.screens

import androidx.compose.runtime.MutableState
import com.quatetra.app.push.NotificationItem
import com.quatetra.app.push.PushNotificationTarget
import kotlinx.coroutines.CoroutineScope

/**
 * Carries all pin state and messages so one object can stand in for a lambda. invoke hands them
 * to the detail screen's togglePin, asking for the opposite of the current pin. The message
 * strings are fixed when the object is constructed.
 */
private class TogglePinAction(
    private val target: PushNotificationTarget,
    private val coroutineScope: CoroutineScope,
    private val isUpdatingPin: MutableState<Boolean>,
    private val isPinned: MutableState<Boolean>,
    private val pinMessage: MutableState<String>,
    private val pinError: MutableState<String>,
    private val pinnedMessage: String,
    private val unpinnedMessage: String,
    private val detailItem: MutableState<NotificationItem?>,
    private val pinLimitMessage: String,
    private val pinGenericError: String
) : () -> Unit {
    override fun invoke() {
        togglePin(
            target = target,
            scope = coroutineScope,
            requestedPinned = !isPinned.value,
            isUpdatingPin = isUpdatingPin.value,
            setUpdating = { isUpdatingPin.value = it },
            setPinned = { isPinned.value = it },
            setPinMessage = { pinMessage.value = it.orEmpty() },
            setPinError = { pinError.value = it.orEmpty() },
            pinnedUpdatedText = pinnedMessage,
            unpinnedUpdatedText = unpinnedMessage,
            pinLimitReachedText = pinLimitMessage,
            pinGenericText = pinGenericError,
            setDetailItem = { detailItem.value = it },
            getDetailItem = { detailItem.value }
        )
    }
}

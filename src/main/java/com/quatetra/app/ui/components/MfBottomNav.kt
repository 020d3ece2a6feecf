/*
 * Builds the phone bottom navigation bar and its round central action button. MfBottomNavBar walks
 * the items in order and, when a central action is given, inserts MfCentralNavButton before the
 * middle item as an extra weighted slot. Ordinary item taps go through MfBottomNavSelectAction
 * with the item; central taps go straight to onCentralClick. MfCentralNavButton derives its label,
 * icon, lock and colour from the action variant and draws an optional halo driven by an infinite
 * transition.
 */
package com.quatetra.app.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Event
import androidx.compose.material.icons.filled.LibraryMusic
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material.icons.filled.QrCode2
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.quatetra.app.R

/**
 * One bottom-bar entry. The id is what MfBottomNavSelectAction reports when the entry is tapped.
 */
internal data class MfBottomNavItem(
    val id: String,
    val label: String,
    val icon: ImageVector,
    val badgeCount: Int = 0,
)

/**
 * The phone bottom bar: the items, with the central button in the middle slot when an action is
 * given.
 */
@Composable
internal fun MfBottomNavBar(
    items: List<MfBottomNavItem>,
    selectedItemId: String?,
    onItemSelected: (String) -> Unit,
    centralAction: MfCentralNavAction?,
    centralHalo: FabHaloKind,
    onCentralClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    /**
     * Integer halving picks the slot. With 4 items the button goes before index 2, leaving two
     * items on each side; with 5 it also goes before index 2, leaving two left and three right.
     * With no items the loop never runs, so the central button is not shown.
     */
    val centralIndex = items.size / 2
    NavigationBar(modifier = modifier) {
        items.forEachIndexed { index, item ->
            if (index == centralIndex && centralAction != null) {
                // Modifier.weight is available because NavigationBar's content is a RowScope.
                // weight(1f) gives the button its own share of the bar's width beside the items.
                MfCentralNavButton(
                    action = centralAction,
                    halo = centralHalo,
                    onClick = onCentralClick,
                    modifier = Modifier.weight(1f),
                )
            }
            // selected compares ids, so a null selectedItemId, or one matching no item, leaves
            // every entry unselected.
            NavigationBarItem(
                selected = item.id == selectedItemId,
                onClick = MfBottomNavSelectAction(item, onItemSelected),
                icon = {
                    if (item.badgeCount > 0) {
                        // Counts above 99 are capped in the text, so 150 shows "99+" and 42 shows
                        // "42". Zero or negative counts skip the badge entirely.
                        BadgedBox(badge = { Badge { Text(if (item.badgeCount > 99) "99+" else item.badgeCount.toString()) } }) {
                            // Icons carry no description because the label Text below already
                            // names the entry.
                            Icon(item.icon, contentDescription = null)
                        }
                    } else {
                        Icon(item.icon, contentDescription = null)
                    }
                },
                label = { Text(item.label, maxLines = 1, overflow = TextOverflow.Ellipsis) },
            )
        }
    }
}

/**
 * The round central button. Highlighted pulses a halo around it, SoftAccent keeps a faint still
 * halo, None draws none; a locked action carries a small lock.
 */
@Composable
internal fun MfCentralNavButton(
    action: MfCentralNavAction,
    halo: FabHaloKind,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The when covers every MfCentralNavAction variant. ToAgenda and ToAttendance are matched with
    // is because they carry data; the other two are matched as single objects. The string becomes
    // only the button's semantics description, never visible text.
    val label = stringResource(
        when (action) {
            is MfCentralNavAction.ToAgenda -> R.string.nav_central_agenda
            is MfCentralNavAction.ToAttendance -> R.string.nav_central_attendance
            MfCentralNavAction.ToRepertoire -> R.string.nav_central_repertoire
            MfCentralNavAction.ToNotifications -> R.string.nav_central_notices
        },
    )
    // Variant flags choose between two icons. A rehearsal agenda shows the month calendar, any
    // other agenda the event icon. A direct-scan attendance shows the scanner, otherwise the plain
    // QR code.
    val icon = when (action) {
        is MfCentralNavAction.ToAgenda -> if (action.isRehearsal) Icons.Filled.CalendarMonth else Icons.Filled.Event
        is MfCentralNavAction.ToAttendance -> if (action.directScan) Icons.Filled.QrCodeScanner else Icons.Filled.QrCode2
        MfCentralNavAction.ToRepertoire -> Icons.Filled.LibraryMusic
        MfCentralNavAction.ToNotifications -> Icons.Filled.NotificationsActive
    }
    // Only the agenda and attendance variants can be locked or carry an accent colour. Repertoire
    // and notifications are never locked and always use the theme primary.
    val isLocked = when (action) {
        is MfCentralNavAction.ToAgenda -> action.isLocked
        is MfCentralNavAction.ToAttendance -> action.isLocked
        else -> false
    }
    val accentColor = when (action) {
        is MfCentralNavAction.ToAgenda -> action.accentColor
        is MfCentralNavAction.ToAttendance -> action.accentColor
        else -> null
    }
    val containerColor = accentColor ?: MaterialTheme.colorScheme.primary
    // With a custom accent the icon is white in both themes. Without one it pairs primary with
    // onPrimary, which in dark mode means BrandPrimaryDark on BrandPrimaryLight.
    val contentColor = if (accentColor == null) MaterialTheme.colorScheme.onPrimary else Color.White

    // Only a highlighted halo runs the pulse; the others stay still.
    val pulseProgress = if (halo == FabHaloKind.Highlighted) {
        // The transition is created only in this branch, so it exists only while the halo is
        // Highlighted. Progress runs linearly from 0 to 1 over 1400 ms, then restarts at 0.
        rememberInfiniteTransition(label = "centralHalo").animateFloat(
            initialValue = 0f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(tween(durationMillis = 1400, easing = LinearEasing), RepeatMode.Restart),
            label = "centralHaloProgress",
        )
    } else {
        null
    }

    // Everything is centred in a 72.dp-high box. The Box does not clip, so at full pulse the halo,
    // 56 * 1.4 = 78.4 dp, draws slightly beyond it.
    Box(modifier = modifier.height(72.dp), contentAlignment = Alignment.Center) {
        if (halo != FabHaloKind.None) {
            Box(
                Modifier
                    .size(56.dp)
                    .graphicsLayer {
                        // Progress is read inside graphicsLayer, so each frame updates only the
                        // layer instead of recomposing the button. Highlighted example: progress
                        // 0.5 gives scale 1.1 + 0.15 = 1.25 and alpha 0.45 * 0.5 = 0.225. At 0 the
                        // values are 1.1 and 0.45, fading to alpha 0 as the halo grows to 1.4. Any
                        // other non-None halo stays at scale 1.1 and alpha 0.22.
                        val progress = pulseProgress?.value ?: 0f
                        val scale = 1.1f + 0.3f * progress
                        scaleX = scale
                        scaleY = scale
                        alpha = if (pulseProgress != null) 0.45f * (1f - progress) else 0.22f
                    }
                    .background(containerColor, CircleShape),
            )
        }
        // The Surface's onClick makes the whole 52.dp circle the touch target. The semantics
        // modifier gives it the label as its spoken description, while both icons stay unlabelled.
        Surface(
            onClick = onClick,
            shape = CircleShape,
            color = containerColor,
            contentColor = contentColor,
            shadowElevation = 6.dp,
            modifier = Modifier
                .size(52.dp)
                .semantics { contentDescription = label },
        ) {
            Box(contentAlignment = Alignment.Center) {
                Icon(icon, contentDescription = null)
                // The lock is drawn over the action icon in the bottom-end corner. It is only a
                // marker: onClick is still wired and fires when locked.
                if (isLocked) {
                    Icon(
                        Icons.Filled.Lock,
                        contentDescription = null,
                        modifier = Modifier
                            .align(Alignment.BottomEnd)
                            .size(14.dp),
                    )
                }
            }
        }
    }
}

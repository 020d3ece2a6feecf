/*
 * Shows the attendance QR for one event. It fetches the QR and attendance-window data through
 * ApiClient, keyed by eventId, and then draws exactly one of several states. Four remembered state
 * values feed a when-chain that picks one of these: the plan lock, loading, an error, a missing
 * event, or the event card with the QR image. A non-positive eventId skips the request and shows a
 * card plus a blocking dialog. The system back handler, the top-bar arrow and both dialog actions
 * all call the same onBack.
 */
package com.quatetra.app.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.quatetra.app.network.ApiClient
import com.quatetra.app.network.AttendanceQrGenerateResponse
import com.quatetra.app.network.CapabilityFeatureGate
import com.quatetra.app.network.Choir
import com.quatetra.app.ui.components.ChoirPhotoBadge
import com.quatetra.app.ui.components.EmptyStateCard
import com.quatetra.app.ui.components.InteractiveSurfaceCard
import com.quatetra.app.ui.components.LoadingStateCard
import com.quatetra.app.ui.components.SectionHeader
import com.quatetra.app.ui.components.ToneBadge

/**
 * activeChoir only supplies the badge photo and a fallback subtitle. When qrGate reports a premium
 * lock, both the fetch and the normal content are skipped.
 */
@Composable
fun EventQrScreen(
    eventId: Int,
    activeChoir: Choir? = null,
    qrGate: CapabilityFeatureGate? = null,
    onBack: () -> Unit
) {
    // Intercepts system back so it runs onBack instead of the default back behaviour, keeping
    // every exit on the same path.
    BackHandler(onBack = onBack)

    // Keying remember on eventId resets all four values when the id changes, so a QR from the
    // previous event is never drawn before the new effect runs.
    var qrResponse by remember(eventId) { mutableStateOf<AttendanceQrGenerateResponse?>(null) }
    var qrErrorMessage by remember(eventId) { mutableStateOf<String?>(null) }
    // Starts true for a positive id so the first frame shows the loading card. Otherwise the else
    // branch would briefly draw "QR no disponible". For example, eventId 5 gives loading true and
    // no notice, while eventId 0 gives loading false and the notice shown.
    var isLoadingQr by remember(eventId) { mutableStateOf(eventId > 0) }
    // Starts true for ids of zero or below, so the dialog appears on the first frame without
    // waiting for the effect.
    var showMissingEventNotice by remember(eventId) { mutableStateOf(eventId <= 0) }

    // Restarts whenever eventId changes, cancelling any request still running for the old id.
    LaunchedEffect(eventId) {
        // An id of zero or below has no event to ask for, so the state is forced to the
        // missing-event case and no request is made.
        if (eventId <= 0) {
            qrResponse = null
            qrErrorMessage = null
            isLoadingQr = false
            showMissingEventNotice = true
            return@LaunchedEffect
        }
        // Checked before the request so a locked plan makes no network call. The message stored
        // here is never displayed, because the UI tests the gate first.
        if (qrGate?.isPremiumLocked() == true) {
            qrResponse = null
            qrErrorMessage = qrGate.message ?: "El QR de asistencia esta bloqueado para tu plan actual."
            isLoadingQr = false
            showMissingEventNotice = false
            return@LaunchedEffect
        }
        // Clears any earlier error and the missing notice before the request, so the loading
        // branch is the one selected.
        isLoadingQr = true
        qrErrorMessage = null
        showMissingEventNotice = false
        try {
            // On success the error stays null, so the when-chain falls through to the event
            // content.
            qrResponse = ApiClient.apiService.getAttendanceQr(eventId)
        } catch (e: Exception) {
            qrResponse = null
            // Picks a message in this order: the parsed API message if it is not blank, then the
            // exception's own message, then a fixed fallback text.
            qrErrorMessage = ApiClient.parseApiMessageError(e)?.message?.takeIf { it.isNotBlank() }
                ?: e.message
                ?: "No pudimos cargar el QR del evento."
        } finally {
            // Runs on both success and failure, so the loading card never stays up after the
            // request ends.
            isLoadingQr = false
        }
    }

    // Stays null until a response arrives; every use below has a fallback for that case.
    val currentEvent = qrResponse?.event

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 18.dp, vertical = 22.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp)
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            IconButton(onClick = onBack) {
                Icon(Icons.Filled.ArrowBack, contentDescription = "Volver")
            }
            SectionHeader(
                title = "QR de asistencia",
                subtitle = "Este QR vive dentro del flujo real del evento y responde a su ventana activa.",
                modifier = Modifier.weight(1f),
                eyebrow = "Evento"
            )
        }

        when {
            // Branch order matters: lock, then loading, then error, then missing event. A locked
            // gate therefore hides even a loaded QR.
            qrGate?.isPremiumLocked() == true -> {
                EmptyStateCard(
                    title = "QR bloqueado",
                    body = qrGate.message ?: "Tu plan actual no incluye esta accion.",
                    icon = Icons.Filled.Info
                )
            }
            // Only reachable for positive ids, because loading is never set true otherwise.
            isLoadingQr -> {
                LoadingStateCard(
                    title = "Generando QR",
                    body = "Estamos leyendo la ventana de asistencia del evento."
                )
            }
            qrErrorMessage != null -> {
                EmptyStateCard(
                    title = "No pudimos mostrar el QR",
                    body = qrErrorMessage.orEmpty(),
                    icon = Icons.Filled.Info
                )
            }
            // Reached only when eventId is zero or below; the dialog further down is shown at the
            // same time.
            showMissingEventNotice -> {
                EmptyStateCard(
                    title = "Sin evento",
                    body = "No hay evento creado para escanear asistencia",
                    icon = Icons.Filled.Info
                )
            }
            else -> {
                // Header card with the choir photo, the event title, the moment label and the
                // window status.
                InteractiveSurfaceCard(
                    modifier = Modifier.fillMaxWidth(),
                    brush = Brush.linearGradient(
                        colors = listOf(
                            MaterialTheme.colorScheme.primary.copy(alpha = 0.18f),
                            MaterialTheme.colorScheme.surface
                        )
                    )
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(14.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        ChoirPhotoBadge(choir = activeChoir, size = 58.dp)
                        Column(
                            modifier = Modifier.weight(1f),
                            verticalArrangement = Arrangement.spacedBy(6.dp)
                        ) {
                            // A null event or a blank title both fall back to "Evento".
                            Text(
                                text = currentEvent?.displayTitle()?.ifBlank { null } ?: "Evento",
                                color = MaterialTheme.colorScheme.onSurface,
                                style = MaterialTheme.typography.titleMedium,
                                fontWeight = FontWeight.SemiBold
                            )
                            // Falls back first to the trimmed choir name, ignoring it if blank,
                            // and then to a fixed label.
                            Text(
                                text = currentEvent?.secondaryMomentLabel()
                                    ?: activeChoir?.name?.trim()?.ifBlank { null }
                                    ?: "Coro activo",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodyMedium
                            )
                            // The label falls back when the window or its label is missing or
                            // blank.
                            ToneBadge(
                                text = qrResponse?.attendance_window?.label?.ifBlank { null }
                                    ?: "Estado no disponible",
                                color = if (currentEvent?.hasOpenAttendance() == true) {
                                    // Tertiary marks open attendance. Every other case uses
                                    // primary, including a missing event.
                                    MaterialTheme.colorScheme.tertiary
                                } else {
                                    MaterialTheme.colorScheme.primary
                                }
                            )
                        }
                    }
                }

                // A null response gives a null URL here, which leads to the unavailable card.
                val qrImageUrl = qrResponse?.qr_image_url
                // The image card is drawn only for a URL that is not blank. Otherwise the empty
                // card explains that registration is closed or disabled.
                if (!qrImageUrl.isNullOrBlank()) {
                    InteractiveSurfaceCard(
                        modifier = Modifier.fillMaxWidth(),
                        brush = Brush.linearGradient(
                            colors = listOf(
                                MaterialTheme.colorScheme.tertiary.copy(alpha = 0.08f),
                                MaterialTheme.colorScheme.surface
                            )
                        )
                    ) {
                        Column(
                            modifier = Modifier.fillMaxWidth(),
                            verticalArrangement = Arrangement.spacedBy(16.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            // A fixed white backdrop keeps the QR on a light ground whatever the
                            // theme colours are.
                            Surface(
                                shape = MaterialTheme.shapes.extraLarge,
                                color = Color.White
                            ) {
                                // Gets the whole response rather than just the URL checked above.
                                QrImageContent(response = qrResponse)
                            }
                            Text(
                                text = "Comparte este QR solo mientras la ventana de asistencia siga abierta.",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodyMedium
                            )
                        }
                    }
                } else {
                    // Also shown when the request succeeded but returned no usable image URL.
                    EmptyStateCard(
                        title = "QR no disponible",
                        body = "La asistencia no esta habilitada o la ventana del evento ya no permite registro.",
                        icon = Icons.Filled.CheckCircle
                    )
                }
            }
        }

        // Nothing here clears the flag, so the dialog stays until onBack navigates away or eventId
        // changes. Dismissing it and pressing its button both call onBack.
        if (showMissingEventNotice) {
            AlertDialog(
                onDismissRequest = onBack,
                confirmButton = {
                    TextButton(onClick = onBack) {
                        Text("Volver")
                    }
                },
                icon = {
                    Icon(
                        imageVector = Icons.Filled.Info,
                        contentDescription = null
                    )
                },
                title = { Text("Sin evento") },
                text = { Text("No hay evento creado para escanear asistencia") }
            )
        }
    }
}

/*
 * Draws a full-width, 54 dp tall clickable bar with a gradient fill and a centred label, and calls
 * onClick on each tap.
 */
package com.quatetra.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.unit.dp
import com.quatetra.app.ui.theme.BrandPrimary
import com.quatetra.app.ui.theme.BrandPrimaryLight
import com.quatetra.app.ui.theme.BrandTeal

@Composable
fun PrimaryButton(text: String, onClick: () -> Unit) {
    // The colours blend in list order, and with no start or end given the gradient spans the box
    // diagonally from top-left to bottom-right.
    val brush = Brush.linearGradient(listOf(BrandPrimaryLight, BrandPrimary, BrandTeal))
    // Clip comes before background and clickable, so both the gradient and the press ripple stay
    // inside the rounded theme shape.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(54.dp)
            .clip(MaterialTheme.shapes.medium)
            .background(brush)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The label takes onPrimary from the theme rather than from the gradient, so changing
        // these brand colours can leave it with weak contrast.
        Text(text, color = MaterialTheme.colorScheme.onPrimary, style = MaterialTheme.typography.labelLarge)
    }
}

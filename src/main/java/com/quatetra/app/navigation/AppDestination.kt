/*
 * Lists the app's navigable screens, pairing each with a Material icon and a flag for whether it
 * appears in the bottom bar; five entries set that flag to true: Home, Agenda, Repertorio,
 * Notifications and More.
 */
package com.quatetra.app.navigation

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material.icons.filled.AutoStories
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.LibraryMusic
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.Person
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Icons repeat across entries (CheckCircle for Attendance and EventQr, AutoStories for Repertorio
 * and ScoreViewer), so the constant itself, not its icon, tells screens apart.
 */
enum class AppDestination(
    val icon: ImageVector,
    val showInBottomBar: Boolean,
) {
    /**
     * Declaration order fixes each constant's ordinal and its position in entries, so inserting or
     * moving a constant shifts both for every later one.
     */
    Home(Icons.Filled.Dashboard, showInBottomBar = true),
    Modules(Icons.Filled.Menu, showInBottomBar = false),
    Choirs(Icons.Filled.Group, showInBottomBar = false),
    Agenda(Icons.Filled.CalendarMonth, showInBottomBar = true),
    Attendance(Icons.Filled.CheckCircle, showInBottomBar = false),
    Repertorio(Icons.Filled.AutoStories, showInBottomBar = true),
    Biblioteca(Icons.Filled.LibraryMusic, showInBottomBar = false),
    Notifications(Icons.Filled.NotificationsActive, showInBottomBar = true),
    EventQr(Icons.Filled.CheckCircle, showInBottomBar = false),
    ScoreViewer(Icons.Filled.AutoStories, showInBottomBar = false),
    Profile(Icons.Filled.Person, showInBottomBar = false),
    Plans(Icons.Filled.Payments, showInBottomBar = false),
    Metrics(Icons.Filled.GridView, showInBottomBar = false),
    Support(Icons.Filled.Info, showInBottomBar = false),
    More(Icons.Filled.Apps, showInBottomBar = true),
}

package com.quatetra.app.network

data class LibraryWorkspaceResponse(
    val success: Boolean? = null,
    val carpetas: List<LibraryFolder>? = null,
    val folders: List<LibraryFolder>? = null,
    val sin_carpeta: List<RepertoireItem>? = null,
    val without_folder: List<RepertoireItem>? = null,
    val message: String? = null,
) {
    // The server may send either the Spanish or the English key; the Spanish one wins.
    fun folderItems(): List<LibraryFolder> = carpetas ?: folders ?: emptyList()

    /**
     * Same precedence as folderItems: sin_carpeta wins over without_folder, and both absent gives
     * an empty list, never null.
     */
    fun unassignedFolderItems(): List<RepertoireItem> = sin_carpeta ?: without_folder ?: emptyList()
}

package com.quatetra.app.screens

import java.io.File

// PDF model

data class PdfPageUi(
    val pageNumber: Int,
    val file: File
)

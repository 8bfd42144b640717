package com.galverex.mobile.network

/** Asks where a file of this name, type and size goes. */
data class UploadIntentRequest(
    val name: String,
    val mimeType: String,
    val sizeBytes: Long,
)

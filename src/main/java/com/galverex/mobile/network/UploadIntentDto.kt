package com.galverex.mobile.network

/** Where to PUT the file (see MediaUploadHelper.putToStorage), and the id that names it after. */
data class UploadIntentDto(
    val uploadId: String,
    val url: String,
    val headers: Map<String, String> = emptyMap(),
)

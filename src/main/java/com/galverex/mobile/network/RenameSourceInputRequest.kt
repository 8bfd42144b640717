package com.galverex.mobile.network

/**
 * Body for renameSourceInput; inputId selects the input on the device given in the path.
 */
data class RenameSourceInputRequest(
    val inputId: String,
    val name: String
)

package com.galverex.mobile.network

/**
 * Body for renameSourceInput; inputId selects the input on the device given in the path. A null
 * name gives the input back the display's own name.
 */
data class RenameSourceInputRequest(
    val inputId: String,
    val name: String?
)

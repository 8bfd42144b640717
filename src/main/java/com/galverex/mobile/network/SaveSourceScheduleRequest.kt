/*
 * Body for saving a source schedule: slots are required, and enabled defaults to true.
 */
package com.galverex.mobile.network

data class SaveSourceScheduleRequest(
    val slots: List<SourceSlotDto>,
    val enabled: Boolean = true
)

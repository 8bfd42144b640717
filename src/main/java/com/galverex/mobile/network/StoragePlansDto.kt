package com.galverex.mobile.network

// ── Storage ─────────────────────────────────────────────────────────────────

data class StoragePlansDto(
    val blockGb: Int,
    val pricePerBlock: Double,
    val sizes: List<StorageSizeDto>,
    val months: List<Int>,
    val maxCustomGb: Int,
    val freeGbPerDisplay: FreeGbPerDisplayDto,
    val maxFileBytes: Long
)

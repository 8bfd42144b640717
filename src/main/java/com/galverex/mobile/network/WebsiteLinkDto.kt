package com.galverex.mobile.network

/** A sign-in link to the website, opened in a browser tab. */
data class WebsiteLinkDto(
    val url: String,
)

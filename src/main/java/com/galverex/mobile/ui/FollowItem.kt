/*
 * Pairs a media id with a length in milliseconds; either may be null.
 */
package com.galverex.mobile.ui

data class FollowItem(val mediaId: String?, val lengthMs: Long?)

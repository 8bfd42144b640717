/*
 * Holds an index and elapsed milliseconds; the ad media id defaults to null.
 */
package com.galverex.mobile.ui

data class FollowPosition(val index: Int, val elapsedMs: Long, val adMediaId: String? = null)

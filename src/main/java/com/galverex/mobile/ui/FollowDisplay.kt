package com.galverex.mobile.ui

import kotlin.math.abs

/**
 * Playlist-follow decision logic — pure functions, no Android dependency.
 *
 * [position] extrapolates where a follower should be from the last [NowPlayingAnchor];
 * [needsJump] decides whether the currently shown state is far enough off to jump.
 */
internal object FollowDisplay {

    /** Allowed difference between the predicted and the shown elapsed time before a follower
     *  is jumped. */
    const val DRIFT_MS = 2500L

    /**
     * Index of [mediaId] for a device currently holding [index]; -1 if it isn't on this
     * playlist. On duplicates (same id at several positions) the occurrence closest to the
     * device's [index] wins.
     */
    fun matchIndex(items: List<FollowItem>, index: Int, mediaId: String): Int {
        // An exact hit at the device's own index wins before any scan.
        if (items.getOrNull(index)?.mediaId == mediaId) return index
        var best = -1
        items.forEachIndexed { i, it ->
            if (it.mediaId == mediaId && (best < 0 || abs(i - index) < abs(best - index))) best = i
        }
        return best
    }

    /**
     * Where a follower should be right now, for [playlistId] after the device last emitted
     * [anchor]. Returns null if the anchor can't be applied (different playlist, item no longer
     * on the playlist) or the position can't be extrapolated.
     */
    fun position(
        items: List<FollowItem>,
        playlistId: String?,
        loop: Boolean,
        anchor: NowPlayingAnchor?,
        nowMs: Long,
        // Length of an ad by its media id; null = unknown, the ad is then treated as finished.
        adLengthMs: (mediaId: String) -> Long? = { null },
    ): FollowPosition? {
        if (anchor == null || items.isEmpty()) return null
        // A null playlist id on either side skips this check.
        if (anchor.playlistId != null && playlistId != null && anchor.playlistId != playlistId) return null

        // An anchor timestamped after nowMs is treated as just started.
        var elapsed = (nowMs - anchor.startedAtMs).coerceAtLeast(0)
        var i: Int
        if (anchor.ad) {
            // An index beyond the list falls back to the start.
            i = anchor.index.takeIf { it < items.size } ?: 0
            val adLength = adLengthMs(anchor.mediaId)
            if (adLength != null) {
                if (elapsed < adLength) return FollowPosition(i, elapsed, anchor.mediaId)
                elapsed -= adLength // ad played out — continue into the playlist
            }
        } else {
            i = matchIndex(items, anchor.index, anchor.mediaId)
            if (i < 0) return null
        }
        val lengths = items.map { it.lengthMs }
        // Full loops are only folded away when every length is known and positive. For example,
        // lengths 10 000 and 20 000 with 65 000 elapsed become 5 000.
        if (loop && lengths.all { (it ?: 0L) > 0L }) {
            val cycle = lengths.sumOf { it ?: 0L }
            if (cycle > 0L && elapsed >= cycle) elapsed %= cycle
        }

        // items.size + 1 steps are enough to wrap once after folding.
        for (step in 0..items.size) {
            // Unknown length: only the starting item can still be placed.
            val len = lengths[i] ?: return if (step == 0) FollowPosition(i, elapsed) else null
            if (elapsed < len) return FollowPosition(i, elapsed)
            elapsed -= len
            val next = i + 1
            if (next >= items.size) {
                // Past the end of a non-looping playlist, the follower holds the last item at its
                // full length.
                if (!loop) return FollowPosition(i, len) // reached the end of a non-looping playlist
                i = 0
            } else i = next
        }
        // This is reached when the step budget runs out, for example on a looping list with a
        // zero-length item that was not folded.
        return null
    }

    /**
     * Whether a follower should be jumped to [target], given the shown [shownIndex],
     * [shownElapsedMs] and whether an ad is shown ([shownAd]). A playing↔ad flip or a differing
     * index always jumps; otherwise only an elapsed difference beyond [DRIFT_MS] does.
     */
    fun needsJump(
        target: FollowPosition?,
        shownIndex: Int,
        shownElapsedMs: Long,
        shownAd: Boolean,
    ): Boolean {
        if (target == null) return false
        // Only whether an ad is present is compared, not which ad.
        if ((target.adMediaId != null) != shownAd) return true
        if (target.index != shownIndex) return true
        // Strict >, so a difference of exactly DRIFT_MS does not jump.
        return abs(target.elapsedMs - shownElapsedMs) > DRIFT_MS
    }
}

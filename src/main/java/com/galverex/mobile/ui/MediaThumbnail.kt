package com.galverex.mobile.ui

import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Thumbnail for a picked local image/video or a remote media URL (or GIF).
 *
 * The bitmap is looked up in [ThumbnailStore] first and otherwise loaded
 * through [ThumbnailStore.load] on the IO dispatcher. Until it arrives, a
 * kind glyph (movie or image) is shown. A video with a thumbnail gets a
 * play badge; otherwise a GIF gets a bottom-end "GIF" tag.
 */
@Composable
fun MediaThumbnail(
    uri: Uri?,
    url: String?,
    isVideo: Boolean,
    gif: Boolean,
    modifier: Modifier = Modifier,
    // Edge length of the square frame.
    size: Dp = 48.dp,
) {
    val context = LocalContext.current
    // The picked uri wins over the remote url. With neither, key is null, nothing is loaded and
    // the kind glyph stays.
    val key = uri?.toString() ?: url?.let { ThumbnailStore.stableKey(it) }
    val initial = key?.let { ThumbnailStore.get(it) }
    // Restarts when key or url changes and starts from the cached bitmap, so a cache hit shows on
    // the first frame with no glyph flicker, and another item's bitmap is never kept.
    val thumb by produceState(initial, key, url) {
        value = initial
        // Loads only on a cache miss with a known source. If load yields null, the glyph stays and
        // no play badge is drawn.
        if (value == null && key != null) {
            // Loading is kept off the main thread so composition never blocks on it.
            value = withContext(Dispatchers.IO) {
                ThumbnailStore.load(context, key, uri, url, isVideo)
            }
        }
    }
    Box(
        contentAlignment = Alignment.Center,
        modifier = modifier
            .size(size)
            .clip(RoundedCornerShape(8.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant),
    ) {
        // A local copy is needed because a delegated property cannot be smart-cast after the null
        // check.
        val bmp = thumb
        if (bmp != null) {
            // Crop fills the square frame without distortion, trimming any overflow.
            Image(bmp, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        } else {
            Icon(
                if (isVideo) Icons.Filled.Movie else Icons.Filled.Image,
                null,
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // A video is never marked GIF: the play badge wins over the GIF tag.
        if (isVideo && thumb != null) {
            // Play badge: white arrow on a translucent dark circle.
            Icon(
                Icons.Filled.PlayArrow,
                null,
                modifier = Modifier
                    .size(20.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(Color(0x99000000)),
                tint = Color.White,
            )
        } else if (gif) {
            // "GIF" tag in the bottom-end corner.
            Text(
                "GIF",
                Modifier
                    .align(Alignment.BottomEnd)
                    .padding(3.dp)
                    .clip(RoundedCornerShape(3.dp))
                    .background(Color(0x99000000))
                    .padding(horizontal = 3.dp),
                color = Color.White,
                fontSize = 9.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

/*
 * Each property is a composable getter that calls stringResource on every read, so it can only be
 * read during composition and returns text for the current locale. Nothing is cached in the
 * objects.
 */
package com.galverex.mobile.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.galverex.mobile.R

/** Texts of a display's playlist list, read from the string resources. */
object T {
    /**
     * Holds the playlist list texts. Each getter maps to one R.string id with the t_s_ prefix.
     */
    object S {
        val back: String @Composable get() = stringResource(R.string.t_s_back)
        val addPlaylist: String @Composable get() = stringResource(R.string.t_s_add_playlist)
        val playlistName: String @Composable get() = stringResource(R.string.t_s_playlist_name)
        val creating: String @Composable get() = stringResource(R.string.t_s_creating)
        val create: String @Composable get() = stringResource(R.string.t_s_create)
        val cancel: String @Composable get() = stringResource(R.string.t_s_cancel)
        val rename: String @Composable get() = stringResource(R.string.t_s_rename)
        val save: String @Composable get() = stringResource(R.string.t_s_save)
        val deletePlaylist: String @Composable get() = stringResource(R.string.t_s_delete_playlist)
        val delete: String @Composable get() = stringResource(R.string.t_s_delete)
        val loadingList: String @Composable get() = stringResource(R.string.t_s_loading_list)
    }
}

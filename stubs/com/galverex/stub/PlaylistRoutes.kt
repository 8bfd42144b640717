package com.galverex.stub

/** Playlists. */
fun StubServer.playlistRoutes() {
}

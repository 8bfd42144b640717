package com.galverex.stub

/** The playlist editor. */
fun StubServer.editorRoutes() {
}

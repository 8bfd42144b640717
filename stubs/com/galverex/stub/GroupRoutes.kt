package com.galverex.stub

/** Groups. */
fun StubServer.groupRoutes() {
}
